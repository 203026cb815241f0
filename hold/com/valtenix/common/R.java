package com.valtenix.common;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bodle_logo_header = 2131034114;
        public static int bodle_startup_hero = 2131034115;
    }
}
