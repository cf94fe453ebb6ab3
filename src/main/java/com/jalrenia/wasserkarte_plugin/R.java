package com.jalrenia.wasserkarte_plugin;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int ambientEnabled = 2130968626;
        public static final int buttonSize = 2130968686;
        public static final int cameraBearing = 2130968691;
        public static final int cameraMaxZoomPreference = 2130968692;
        public static final int cameraMinZoomPreference = 2130968693;
        public static final int cameraTargetLat = 2130968694;
        public static final int cameraTargetLng = 2130968695;
        public static final int cameraTilt = 2130968696;
        public static final int cameraZoom = 2130968697;
        public static final int circleCrop = 2130968744;
        public static final int colorScheme = 2130968775;
        public static final int imageAspectRatio = 2130968994;
        public static final int imageAspectRatioAdjust = 2130968995;
        public static final int latLngBoundsNorthEastLatitude = 2130969025;
        public static final int latLngBoundsNorthEastLongitude = 2130969026;
        public static final int latLngBoundsSouthWestLatitude = 2130969027;
        public static final int latLngBoundsSouthWestLongitude = 2130969028;
        public static final int liteMode = 2130969122;
        public static final int mapType = 2130969126;
        public static final int scopeUris = 2130969290;
        public static final int uiCompass = 2130969474;
        public static final int uiMapToolbar = 2130969475;
        public static final int uiRotateGestures = 2130969476;
        public static final int uiScrollGestures = 2130969477;
        public static final int uiTiltGestures = 2130969479;
        public static final int uiZoomControls = 2130969480;
        public static final int uiZoomGestures = 2130969481;
        public static final int useViewLifecycle = 2130969486;
        public static final int zOrderOnTop = 2130969512;

        private attr() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099713;
        public static final int common_google_signin_btn_text_dark_default = 2131099714;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099715;
        public static final int common_google_signin_btn_text_dark_focused = 2131099716;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099717;
        public static final int common_google_signin_btn_text_light = 2131099718;
        public static final int common_google_signin_btn_text_light_default = 2131099719;
        public static final int common_google_signin_btn_text_light_disabled = 2131099720;
        public static final int common_google_signin_btn_text_light_focused = 2131099721;
        public static final int common_google_signin_btn_text_light_pressed = 2131099722;

        private color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230853;
        public static final int common_google_signin_btn_icon_dark = 2131230854;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230855;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230856;
        public static final int common_google_signin_btn_icon_light = 2131230859;
        public static final int common_google_signin_btn_icon_light_focused = 2131230860;
        public static final int common_google_signin_btn_icon_light_normal = 2131230861;
        public static final int common_google_signin_btn_text_dark = 2131230863;
        public static final int common_google_signin_btn_text_dark_focused = 2131230864;
        public static final int common_google_signin_btn_text_dark_normal = 2131230865;
        public static final int common_google_signin_btn_text_light = 2131230868;
        public static final int common_google_signin_btn_text_light_focused = 2131230869;
        public static final int common_google_signin_btn_text_light_normal = 2131230870;
        public static final int lake = 2131231026;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131361895;
        public static final int adjust_width = 2131361896;
        public static final int auto = 2131361934;
        public static final int dark = 2131362070;
        public static final int hybrid = 2131362198;
        public static final int icon_only = 2131362202;
        public static final int light = 2131362246;
        public static final int none = 2131362331;
        public static final int normal = 2131362332;
        public static final int satellite = 2131362387;
        public static final int standard = 2131362462;
        public static final int terrain = 2131362510;
        public static final int wide = 2131362652;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427336;

        private integer() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820702;
        public static final int common_google_play_services_enable_button = 2131820792;
        public static final int common_google_play_services_enable_text = 2131820793;
        public static final int common_google_play_services_enable_title = 2131820794;
        public static final int common_google_play_services_install_button = 2131820795;
        public static final int common_google_play_services_install_text = 2131820796;
        public static final int common_google_play_services_install_title = 2131820797;
        public static final int common_google_play_services_notification_ticker = 2131820799;
        public static final int common_google_play_services_unknown_issue = 2131820800;
        public static final int common_google_play_services_unsupported_text = 2131820801;
        public static final int common_google_play_services_update_button = 2131820802;
        public static final int common_google_play_services_update_text = 2131820803;
        public static final int common_google_play_services_update_title = 2131820804;
        public static final int common_google_play_services_updating_text = 2131820805;
        public static final int common_google_play_services_wear_update_text = 2131820806;
        public static final int common_open_on_phone = 2131820807;
        public static final int common_signin_button_text = 2131820808;
        public static final int common_signin_button_text_long = 2131820809;
        public static final int system_internet = 2131821544;
        public static final int system_no_internet = 2131821545;
        public static final int wasserkarte_invalid_token = 2131821622;
        public static final int wasserkarte_marker_not_set = 2131821623;
        public static final int wasserkarte_markers_load = 2131821624;
        public static final int wasserkarte_markers_not_loaded = 2131821625;
        public static final int wasserkarte_markers_set = 2131821626;
        public static final int wasserkarte_no_image_for_marker_found = 2131821627;
        public static final int wasserkarte_no_image_for_marker_found_default = 2131821628;
        public static final int wasserkarte_no_token = 2131821629;
        public static final int wasserkarte_start_fetch = 2131821630;
        public static final int wasserkarte_wrong_tokentype = 2131821631;

        private string() {
        }
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapId = 14;
        public static final int MapAttrs_mapType = 15;
        public static final int MapAttrs_uiCompass = 16;
        public static final int MapAttrs_uiMapToolbar = 17;
        public static final int MapAttrs_uiRotateGestures = 18;
        public static final int MapAttrs_uiScrollGestures = 19;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static final int MapAttrs_uiTiltGestures = 21;
        public static final int MapAttrs_uiZoomControls = 22;
        public static final int MapAttrs_uiZoomGestures = 23;
        public static final int MapAttrs_useViewLifecycle = 24;
        public static final int MapAttrs_zOrderOnTop = 25;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] LoadingImageView = {R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust};
        public static final int[] MapAttrs = {R.attr.ambientEnabled, 2130968643, R.attr.cameraBearing, R.attr.cameraMaxZoomPreference, R.attr.cameraMinZoomPreference, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.latLngBoundsNorthEastLatitude, R.attr.latLngBoundsNorthEastLongitude, R.attr.latLngBoundsSouthWestLatitude, R.attr.latLngBoundsSouthWestLongitude, R.attr.liteMode, 2130969125, R.attr.mapType, R.attr.uiCompass, R.attr.uiMapToolbar, R.attr.uiRotateGestures, R.attr.uiScrollGestures, 2130969478, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop};
        public static final int[] SignInButton = {R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris};

        private styleable() {
        }
    }
}
