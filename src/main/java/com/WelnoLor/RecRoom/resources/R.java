package com.WelnoLor.RecRoom.resources;

/**
 * Wrapper class for android resources
 */
public final class R {

    private R() {
    }

    public static final class drawable {

        public static final int ic_stat_ic_notification = 2130968604;

        private drawable() {
        }

    }
}
