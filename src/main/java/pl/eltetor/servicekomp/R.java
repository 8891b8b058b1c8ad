package pl.eltetor.servicekomp;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 0x7f020002;
        private color() {}
    }

    public static final class drawable {
        public static int brand = 0x7f040000;
        public static int ic_box = 0x7f040001;
        public static int ic_clear_search = 0x7f040008;
        public static int ic_equipment_label = 0x7f040009;
        public static int ic_intake = 0x7f04000a;
        public static int ic_jobs = 0x7f04000b;
        public static int ic_pps = 0x7f04000c;
        public static int ic_pws = 0x7f04000d;
        public static int ic_scan = 0x7f04000e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int shared = 0x7f0d0000;
        private xml() {}
    }
}
