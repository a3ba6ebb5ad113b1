package com.selbezo.util;

public final class R {
    public static final class drawable {
        public static final int one_pixel = 2130838589;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131165283;

        private string() {
        }
    }
}
