package ru.vellalor.krug;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 2131034219;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 2131165320;
        public static int krug_logo = 2131165321;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131689539;
        public static int google_api_key = 2131689540;
        public static int google_app_id = 2131689541;
        public static int google_crash_reporting_api_key = 2131689542;
        public static int google_storage_bucket = 2131689543;
        public static int project_id = 2131689624;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755016;

        private style() {
        }
    }
}
