package com.nordenia.network;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099712;
        public static int sanity_logo_cloud = 2131099738;
        public static int sanity_logo_mark = 2131099739;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_pi = 2131230897;
        public static int ic_logo = 2131230896;
        public static int ic_launcher_foreground = 2131230894;
        public static int ic_launcher_monochrome = 2131230895;
        public static int ic_sanity_logo = 2131230898;
        public static int ic_sanity_logo_cloud = 2131230899;
        public static int ic_sanity_logo_mark = 2131230900;
        private drawable() {
        }
    }

    public static final class font {
        public static int geist_regular = 2131296258;
        public static int geist_medium = 2131296257;
        public static int geist_semibold = 2131296259;
        public static int geist_bold = 2131296256;
        private font() {
        }
    }

    public static final class layout {
        public static int sanity_player = 2131558458;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_Nordenia = 2131820852;
        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131951617;
        private xml() {
        }
    }
}
