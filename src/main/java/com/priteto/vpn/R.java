package com.priteto.vpn;

public final class R {

    private R() {}

    /** Drawable resource IDs. */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2130771968;
    }
}
