package ro.priretro.pravila;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_cross_outline = 2130968582;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int psalm_footer_ornament = 2130968598;
        public static int psalm_ornament = 2130968599;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {
        }
    }
}
