package com.selbezo.netapi;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130838130;
        public static final int one_pixel = 2130838589;
        public static final int relationship = 2130838721;
        private drawable() {
        }
    }
    public static final class string {
        public static final int app_name = 2131165283;
        private string() {
        }
    }
    public static final class style {
        public static final int AppBaseTheme = 2131296267;
        public static final int AppTheme = 2131296433;
        private style() {
        }
    }
}
