package com.evmerix.reporter;

@SuppressWarnings("unused")
public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_launcher_background = 0x7f04001c;
        public static int ic_launcher_foreground = 0x7f04001d;

        private drawable() {
        }

    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }

    }

    public static final class style {

        public static int Theme_Reporter = 0x7f0b000a;

        private style() {
        }

    }

    public static final class string {

        public static int app_name = 0x7f0a0001;
        public static int gcm_defaultSenderId = 0x7f0a0021;
        public static int google_api_key = 0x7f0a0022;
        public static int google_app_id = 0x7f0a0023;
        public static int google_crash_reporting_api_key = 0x7f0a0024;
        public static int google_storage_bucket = 0x7f0a0025;
        public static int project_id = 0x7f0a0063;

        private string() {
        }

    }

    public static final class xml {

        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }

    public static final class color {

        public static int accent = 0x7f020000;
        public static int background = 0x7f020003;
        public static int foreground = 0x7f020011;

        private color() {
        }
    }
}
