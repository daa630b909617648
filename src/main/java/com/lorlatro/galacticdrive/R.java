package com.lorlatro.galacticdrive;

public final class R {
    private R() {}
    public static final class color {
        public static int background_gradient_end = 2131034114;

        public static int background_gradient_start = 2131034115;

        public static int default_background = 2131034116;

        public static int fastlane_background = 2131034125;

        public static int logo_background = 2131034179;

        public static int search_opaque = 2131034184;

        public static int selected_background = 2131034186;

        private color() {
        }
    }

    public static final class drawable {
        public static int default_background = 2131165184;

        public static int logo = 2131165314;

        public static int movie = 2131165315;

        private drawable() {
        }
    }

    public static final class id {
        public static int details_fragment = 2131361887;

        public static int main_browse_fragment = 2131362043;

        public static int main_webview = 2131362046;

        public static int password = 2131362073;

        public static int player_view = 2131362080;

        public static int username = 2131362126;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_details = 2131492864;

        public static int activity_main = 2131492865;

        public static int dialog_login = 2131492867;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        public static int logo = 2131558401;

        public static int logo_background = 2131558402;

        public static int logo_foreground = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755008;

        public static int browse_title = 2131755009;

        public static int buy_1 = 2131755010;

        public static int buy_2 = 2131755011;

        public static int cancel = 2131755012;

        public static int dismiss_error = 2131755013;

        public static int error_fragment = 2131755014;

        public static int error_fragment_message = 2131755015;

        public static int grid_view = 2131755069;

        public static int login = 2131755108;

        public static int movie = 2131755109;

        public static int password_hint = 2131755111;

        public static int personal_settings = 2131755112;

        public static int related_movies = 2131755113;

        public static int rent_1 = 2131755114;

        public static int rent_2 = 2131755115;

        public static int username_hint = 2131755117;

        public static int watch_trailer_1 = 2131755118;

        public static int watch_trailer_2 = 2131755119;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_galacticdrive = 2131820621;

        private style() {
        }
    }
}
