package dev.sytavex.player.shell;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int action_open_app = 0x7f090000;

        public static int nothing_title = 0x7f09001b;

        public static int code_title = 0x7f09000d;
        public static int code_give = 0x7f09000b;
        public static int code_then = 0x7f09000c;

        public static int guard_missing_title = 0x7f09000f;
        public static int guard_missing_line = 0x7f09000e;
        public static int guard_starting_title = 0x7f090014;
        public static int guard_starting_line = 0x7f090012;
        public static int guard_starting_stays = 0x7f090013;
        public static int guard_wrong_title = 0x7f090016;
        public static int guard_wrong_line = 0x7f090015;
        public static int guard_needs_ok_title = 0x7f090011;
        public static int guard_needs_ok_line = 0x7f090010;
        public static int problem_code = 0x7f09001c;
        public static int stopped_title = 0x7f09001f;
        public static int stopped_line = 0x7f09001e;
        public static int cannot_start_title = 0x7f09000a;
        public static int cannot_start_line = 0x7f090009;

        public static int nothing_managed = 0x7f090019;
        public static int nothing_not_connected = 0x7f09001a;
        public static int nothing_install_connect = 0x7f090018;
        public static int nothing_connected = 0x7f090017;

        private string() {}
    }

    public static final class style {
        public static int Theme_SytaVex_Shell = 0x7f0a0005;

        private style() {}
    }
}
