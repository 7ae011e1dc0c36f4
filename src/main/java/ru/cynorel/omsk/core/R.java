package ru.cynorel.omsk.core;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_2gis = 0x7f070086;
        public static int ic_arrow_right = 0x7f070088;
        public static int ic_calendar = 0x7f070089;
        public static int ic_call = 0x7f07008a;
        public static int ic_chart = 0x7f070091;
        public static int ic_chat = 0x7f070092;
        public static int ic_check_circle = 0x7f070093;
        public static int ic_chevron_right = 0x7f070094;
        public static int ic_chip_all = 0x7f070095;
        public static int ic_chip_box = 0x7f070096;
        public static int ic_chip_home = 0x7f070097;
        public static int ic_chip_person = 0x7f070098;
        public static int ic_clock = 0x7f07009a;
        public static int ic_doc = 0x7f07009c;
        public static int ic_menu_addr = 0x7f0700a2;
        public static int ic_menu_bell = 0x7f0700a3;
        public static int ic_menu_fav = 0x7f0700a4;
        public static int ic_menu_gear = 0x7f0700a5;
        public static int ic_menu_help = 0x7f0700a6;
        public static int ic_menu_home = 0x7f0700a7;
        public static int ic_menu_open = 0x7f0700a8;
        public static int ic_menu_orders = 0x7f0700a9;
        public static int ic_menu_pay = 0x7f0700aa;
        public static int ic_mover_box = 0x7f0700ab;
        public static int ic_nav_map = 0x7f0700b1;
        public static int ic_nav_orders_list = 0x7f0700b3;
        public static int ic_order_cta = 0x7f0700b5;
        public static int ic_search = 0x7f0700b6;
        public static int ic_swap_vert = 0x7f0700b8;
        public static int ic_truck = 0x7f0700b9;
        public static int ic_wallet = 0x7f0700ba;
        public static int svc_hero = 0x7f070107;
    }

    public static final class style {
        private style() {
        }

        public static int MoverTheme = 0x7f100136;
    }
}
