package com.quavora.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int ic_launcher_background = 2131034183;
        public static int mig_gold = 2131034196;
        public static int mig_red = 2131034197;
        public static int mig_red_deep = 2131034198;
    }

    public static final class drawable {
        private drawable() {}
        public static int mig_progress = 2131165301;
        public static int mig_progress_window = 2131165302;
        public static int splash = 2131165316;
        public static int splash_icon = 2131165317;
    }

    public static final class id {
        private id() {}
        public static int mig_progress = 2131230842;
        public static int mig_pull = 2131230843;
        public static int mig_root = 2131230844;
        public static int webview = 2131230929;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int capacitor_bridge_layout_main = 2131427359;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int asset_statements = 2131623965;
        public static int custom_url_scheme = 2131623992;
        public static int mig_call_link_open = 2131623997;
        public static int mig_call_link_stay = 2131623998;
        public static int mig_call_link_title = 2131623999;
        public static int mig_chooser_title = 2131624000;
        public static int mig_dl_done = 2131624001;
        public static int mig_dl_open = 2131624002;
        public static int mig_dl_ready = 2131624003;
        public static int mig_dl_started = 2131624004;
        public static int mig_exit_message = 2131624005;
        public static int mig_exit_no = 2131624006;
        public static int mig_exit_title = 2131624007;
        public static int mig_exit_yes = 2131624008;
        public static int mig_file_failed = 2131624009;
        public static int mig_link_browser = 2131624010;
        public static int mig_link_copied = 2131624011;
        public static int mig_link_copy = 2131624012;
        public static int mig_link_failed = 2131624013;
        public static int mig_link_share = 2131624014;
        public static int mig_print_failed = 2131624015;
        public static int mig_share_file = 2131624016;
        public static int mig_win_close = 2131624017;
        public static int mig_win_loading = 2131624018;
        public static int package_name = 2131624020;
        public static int title_activity_main = 2131624023;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int MigWindow = 2131689643;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131820544;
        public static int config = 2131820545;
        public static int data_extraction_rules = 2131820546;
        public static int file_paths = 2131820547;
    }
}
