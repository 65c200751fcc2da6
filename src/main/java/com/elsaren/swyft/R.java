package com.elsaren.swyft;

public final class R {

    private R() { }

    public static final class id {
        private id() { }
        public static int urlBar = 2131231181;
        public static int progress = 2131231059;
        public static int btnBack = 2131230818;
        public static int btnForward = 2131230819;
        public static int btnReload = 2131230821;
        public static int btnMenu = 2131230820;
        public static int webView = 2131231190;
        public static int findBar = 2131230899;
        public static int findInput = 2131230902;
        public static int findClose = 2131230900;
        public static int findCount = 2131230901;
        public static int findNext = 2131230903;
        public static int findPrev = 2131230904;
        public static int action_add_bookmark = 2131230768;
        public static int action_bookmarks = 2131230776;
        public static int action_history = 2131230784;
        public static int action_find = 2131230783;
        public static int action_desktop = 2131230781;
        public static int action_share = 2131230793;
        public static int action_copy = 2131230780;
        public static int action_new_tab = 2131230792;
        public static int action_home = 2131230785;
        public static int action_clear = 2131230777;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
    }

    public static final class menu {
        private menu() { }
        public static int menu_main = 2131558400;
    }

    public static final class string {
        private string() { }
        public static int hint_url = 2131755067;
        public static int menu = 2131755108;
        public static int back = 2131755038;
        public static int forward = 2131755065;
        public static int reload = 2131755176;
        public static int app_name = 2131755036;
        public static int find_hint = 2131755062;
        public static int close = 2131755056;
        public static int find_prev = 2131755064;
        public static int find_next = 2131755063;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_close = 2131165328;
        public static int url_bg = 2131165420;
        public static int ic_down = 2131165329;
        public static int ic_forward = 2131165330;
        public static int ic_home = 2131165331;
        public static int ic_more = 2131165336;
        public static int ic_reload = 2131165341;
        public static int ic_up = 2131165343;
        public static int ic_back = 2131165319;
    }

    public static final class color {
        private color() { }
        public static int bg = 2131034146;
        public static int bar = 2131034145;
        public static int forest = 2131034207;
        public static int line = 2131034211;
        public static int text = 2131034890;
        public static int muted = 2131034866;
        public static int gold = 2131034208;
        public static int panel = 2131034869;
        public static int white = 2131034893;
    }

    public static final class style {
        private style() { }
        public static int Theme_Swyft = 2131821172;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher_round = 2131623937;
        public static int ic_launcher = 2131623936;
    }
}
