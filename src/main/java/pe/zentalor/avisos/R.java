package pe.zentalor.avisos;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icono_fondo = 0x7f05006a;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_ajustes = 0x7f07009b;
        public static int ic_campana = 0x7f0700a3;
        public static int ic_chat = 0x7f0700a4;
        public static int ic_mic = 0x7f0700ab;
        public static int ic_resumen = 0x7f0700b0;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f100024;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_app_id = 0x7f100049;
        public static int google_crash_reporting_api_key = 0x7f10004a;
        public static int google_storage_bucket = 0x7f10004b;
        public static int project_id = 0x7f1000b8;
        private string() {
        }
    }

    public static final class style {
        public static int Tema = 0x7f110193;
        private style() {
        }
    }
}
