package com.example.lhalipo_mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130968580;
        public static int lhalipo_launch_bg = 2130968581;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099654;
        public static int launch_background = 2131099655;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131492864;
        public static int NormalTheme = 2131492865;
        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131623936;
        public static int network_security_config = 2131623937;
        private xml() {
        }
    }
}
