package dev.sytavex.player.shared;

public final class R {
    private R() {}

    public static final class color {
        public static int usher_icon_agent = 0x7f020006;
        public static int usher_icon_fence = 0x7f020007;
        public static int usher_icon_shell = 0x7f020008;
        private color() {}
    }

    public static final class string {
        public static int usher_app_agent = 0x7f090020;
        public static int usher_app_fence = 0x7f090021;
        public static int usher_app_shell = 0x7f090022;
        private string() {}
    }
}
