package com.belnelia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ink = 2131099868;
        public static int lime = 2131099869;
        public static int paper = 2131099885;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230918;
        public static int ic_stat_belnelia = 2131230923;
        public static int map_dot = 2131230924;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Belnelia = 2131886387;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017153;
        public static int network_security_config = 2132017154;
        public static int usb_camera_filter = 2132017155;

        private xml() {}
    }
}
