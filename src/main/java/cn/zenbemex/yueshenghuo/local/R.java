package cn.zenbemex.yueshenghuo.local;

public final class R {
    private R() { }

    public static final class drawable {
        public static int splash = 0x7f070070;
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;

        private drawable() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d0026;
        public static int title_activity_main = 0x7f0d0029;
        public static int wechat_app_id = 0x7f0d002a;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

        private style() { }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050038;

        private color() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f100001;
        public static int network_security_config = 0x7f100002;
        public static int config = 0x7f100000;

        private xml() { }
    }
}
