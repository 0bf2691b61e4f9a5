package com.beltalor.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int btn = 2130837506;
        public static int coral = 2130837509;
        public static int cream = 2130837510;
        public static int ink = 2130837511;
        public static int ink2 = 2130837512;
        public static int ink_dark = 2130837513;
        public static int line = 2130837514;
        public static int muted = 2130837515;
        public static int paper = 2130837518;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_outline = 2130968576;
        public static int btn_primary = 2130968577;
        public static int card = 2130968578;
        public static int input = 2130968588;
        public static int logo = 2130968589;
        public static int logo_bg = 2130968590;
        public static int ic_launcher_monochrome = 2130968587;
        public static int ic_launcher_foreground = 2130968586;
        public static int ic_launcher_background = 2130968585;
    }

    public static final class id {
        private id() {}
        public static int address = 2131034150;
        public static int addressLabel = 2131034151;
        public static int body = 2131034154;
        public static int change = 2131034156;
        public static int computerPanel = 2131034158;
        public static int connect = 2131034159;
        public static int connectRoot = 2131034160;
        public static int errorPanel = 2131034163;
        public static int errorText = 2131034164;
        public static int market = 2131034175;
        public static int marketAddress = 2131034176;
        public static int marketButton = 2131034177;
        public static int marketFrame = 2131034178;
        public static int marketStatus = 2131034179;
        public static int models = 2131034180;
        public static int optComputer = 2131034185;
        public static int optOnline = 2131034186;
        public static int others = 2131034187;
        public static int primary = 2131034188;
        public static int progress = 2131034189;
        public static int retry = 2131034190;
        public static int root = 2131034193;
        public static int scan = 2131034194;
        public static int scroll = 2131034195;
        public static int secondary = 2131034196;
        public static int specs = 2131034197;
        public static int specsText = 2131034198;
        public static int status = 2131034199;
        public static int title = 2131034216;
        public static int web = 2131034218;
        public static int wifiOnly = 2131034219;
    }

    public static final class layout {
        private layout() {}
        public static int activity_ai_setup = 2131165184;
        public static int activity_connect = 2131165185;
        public static int activity_main = 2131165186;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {}
        public static int Theme_Beltalor = 2131427333;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131558400;
        public static int file_paths = 2131558401;
        public static int network_security_config = 2131558402;
    }
}
