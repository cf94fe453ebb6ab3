package ru.noties.markwon.image.okhttp;

@SuppressWarnings("ALL")
public final class R {

    private R(){}

    public static final class id {

        @SuppressWarnings("SpellCheckingInspection")
        public static final int markwon_drawables_scheduler = 0x7f0a01fa;

        private id() {}
    }
}
