package ru.welvinia.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int root = 0x7f08014f;
        public static int webView = 0x7f0801c7;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0022;
        public static int action_previous = 0x7f0f001f;
        public static int action_play     = 0x7f0f001e;
        public static int action_pause    = 0x7f0f001d;
        public static int action_next     = 0x7f0f001c;
        public static int action_favorite   = 0x7f0f001b;
        public static int action_unfavorite = 0x7f0f0020;
        public static int notification_channel_name = 0x7f0f00a2;
        public static int notification_channel_desc = 0x7f0f00a1;
        public static int now_playing = 0x7f0f00a3;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05005f;
        public static int lumi_accent = 0x7f050060;
        public static int lumi_black  = 0x7f050061;
        public static int lumi_dark   = 0x7f050062;
        public static int lumi_white  = 0x7f050063;
    }

    public static final class style {
        private style() {}
        public static int Theme_Lumi = 0x7f10022c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f07009b;
        public static int ic_launcher = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;
        public static int ic_heart = 0x7f07008f;
        public static int ic_heart_filled = 0x7f070090;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120000;
    }
}
