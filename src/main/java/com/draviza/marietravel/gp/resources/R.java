package com.draviza.marietravel.gp.resources;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {}

        /** notification icon color **/
        public static final int ic_stat_color = 0x7f0600a2;
    }
}
