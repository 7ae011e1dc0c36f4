package ru.cynorel.omsk.client;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_bg = 0x7f07009e;
        public static int ic_nav_catalog = 0x7f0700b0;
        public static int ic_nav_orders = 0x7f0700b2;
        public static int ic_nav_profile = 0x7f0700b4;
        public static int svc_dachny = 0x7f070104;
        public static int svc_gazelle = 0x7f070105;
        public static int svc_gruzchiki = 0x7f070106;
        public static int svc_hero = 0x7f070107;
        public static int svc_kvartirny = 0x7f070108;
        public static int svc_magazin = 0x7f070109;
        public static int svc_ofisny = 0x7f07010a;
        public static int svc_pihon = 0x7f07010b;
        public static int svc_takelazh = 0x7f07010c;
        public static int svc_veddin = 0x7f07010d;
        public static int veh_gazelle_bort = 0x7f070111;
        public static int veh_gazelle_farmer = 0x7f070112;
        public static int veh_gazelle_long = 0x7f070113;
        public static int veh_gazelle_std = 0x7f070114;
        public static int veh_truck_3t = 0x7f070115;
        public static int veh_truck_5t = 0x7f070116;
        public static int veh_truck_bort = 0x7f070117;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f120000;
    }
}
