package com.brivivik.dpp;

public final class R {
    private R() {}
    public static final class color {
        public static int dpp_amber = 0x7f020004;
        public static int dpp_orange = 0x7f020005;
        public static int dpp_stone = 0x7f020006;
        public static int ic_launcher_background = 0x7f020007;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int splash_bg = 0x7f040014;
        public static int splash_wordmark = 0x7f040015;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }
    public static final class style {
        public static int Theme_DppMachine = 0x7f0a000a;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        private xml() {}
    }
}
