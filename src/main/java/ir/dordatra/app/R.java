package ir.dordatra.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165298;
        public static int ic_notification = 2131165299;
        private drawable() {}
    }

    public static final class color {
        public static int namavar_green = 2131034188;
        public static int white = 2131034213;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131558428;

        public static int gcm_defaultSenderId = 2131558455;
        public static int google_api_key = 2131558456;
        public static int google_app_id = 2131558457;
        public static int google_crash_reporting_api_key = 2131558458;
        public static int google_storage_bucket = 2131558459;
        public static int project_id = 2131558460;
        private string() {}
    }

    public static final class style {
        public static int Theme_NamAvar = 2131624202;
        private style() {}
    }
}
