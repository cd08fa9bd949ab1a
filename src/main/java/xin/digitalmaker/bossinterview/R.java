package xin.digitalmaker.bossinterview;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2130968583;
        public static int ic_brand_mark = 2130968576;

        private drawable() {}
    }
    public static final class raw {
        public static int bossinterview_relay = 2131230720;

        private raw() {}
    }
    public static final class string {
        public static int default_device_name = 2131296265;

        private string() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int network_security_config = 2131492865;
        public static int update_paths = 2131492866;

        private xml() {}
    }
    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }
}
