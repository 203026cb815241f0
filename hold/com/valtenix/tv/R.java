package com.valtenix.tv;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2130903051;
        public static int splash_canvas = 2130903057;
        public static int tv_overscan_canvas = 2130903058;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int balkans_start_screen = 2131034113;
        public static int bodle_startup_hero = 2131034115;
        public static int ic_launcher_foreground = 2131034205;
        public static int splash_brand = 2131034220;
        public static int splash_brand_background = 2131034221;
        public static int splash_icon_transparent = 2131034222;
        public static int splash_logo_balkans = 2131034223;
        public static int tv_banner = 2131034224;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;
        public static int ic_tv_banner = 2131361795;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492865;
        public static int boot_accessibility_service_desc = 2131492866;
        public static int boot_accessibility_service_label = 2131492867;
        public static int boot_autostart_setup_toast = 2131492868;
        public static int boot_service_channel_desc = 2131492869;
        public static int boot_service_channel_name = 2131492870;
        public static int boot_service_notification_text = 2131492871;
        public static int boot_service_notification_title = 2131492872;
        public static int livePortal = 2131492939;
        public static int livePortals = 2131492940;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Bodle_Tv = 2131558454;
        public static int Theme_Bodle_Tv_BootStartup = 2131558455;
        public static int Theme_Bodle_Tv_Splash = 2131558456;
    }

    public static final class xml {
        private xml() {
        }

        public static int boot_accessibility_service = 2131689472;
    }
}
