package com.mimetro.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int study_notification_background = 0x7f030018;
        public static int study_notification_secondary = 0x7f030019;
        public static int study_notification_text = 0x7f03001a;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_emblem = 0x7f050000;
        public static int brand_logo = 0x7f050001;
        public static int ic_launcher = 0x7f05006e;
        public static int ic_study_notification = 0x7f05006f;
        public static int merakli_logo = 0x7f050070;
        public static int notification_brand = 0x7f050078;
        public static int premium_computer = 0x7f05007f;
        public static int premium_family = 0x7f050080;
        public static int premium_learning = 0x7f050081;
        public static int study_editorial = 0x7f050082;
    }

    public static final class id {
        private id() {}

        public static int notification_body = 0x7f07007f;
        public static int notification_brand = 0x7f070080;
        public static int notification_title = 0x7f070083;
    }

    public static final class layout {
        private layout() {}

        public static int notification_study_compact = 0x7f09000f;
        public static int notification_study_expanded = 0x7f090010;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d0001;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0e0000;
    }

    public static final class xml {
        private xml() {}

        public static int merakli_admin = 0x7f100000;
    }
}
