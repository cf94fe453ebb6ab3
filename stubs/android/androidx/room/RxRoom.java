// Stand-in for Room's RxJava 2 support (androidx.room:room-rxjava2; no version that fits the
// committed Room 2.4.2 code is served): the one factory the generated DAOs call.
package androidx.room;

import java.util.concurrent.Callable;

import io.reactivex.Single;

public class RxRoom {

    /** The query runs on each subscription; an exception it throws becomes the Single's error. */
    public static <T> Single<T> createSingle(Callable<? extends T> callable) {
        return Single.fromCallable(callable);
    }
}
