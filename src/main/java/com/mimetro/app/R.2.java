package com.mimetro.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int brand_emblem = 2131034112;
        public static int brand_logo = 2131034113;
        public static int ic_launcher = 2131034222;
        public static int ic_study_notification = 2131034223;
        public static int merakli_logo = 2131034224;
        public static int notification_brand = 2131034232;
        public static int study_editorial = 2131034239;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class color {
        public static int study_notification_background = 2130903064;
        public static int study_notification_secondary = 2130903065;
        public static int study_notification_text = 2130903066;

        private color() {
        }
    }

    public static final class layout {
        public static int notification_study_compact = 2131296271;
        public static int notification_study_expanded = 2131296272;

        private layout() {
        }
    }

    public static final class id {
        public static int notification_body = 2131165311;
        public static int notification_brand = 2131165312;
        public static int notification_title = 2131165315;

        private id() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623936;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;

        private string() {
        }
    }

    public static final class xml {
        public static int merakli_admin = 2131755008;

        private xml() {
        }
    }
}
