package net.brilara.fastplayer;

public final class R {
    private R() { }

    public static final class drawable {
        public static int fp831_film = 2131165434;
        public static int fp831_m3u = 2131165435;
        public static int fp831_partner = 2131165436;
        public static int fp831_remote = 2131165437;
        public static int fp831_series = 2131165438;
        public static int fp831_server = 2131165439;
        public static int fp831_tv = 2131165440;
        public static int fp_device = 2131165441;
        public static int fp_dialog_bg = 2131165442;
        public static int fp_dialog_gold = 2131165443;
        public static int fp_dialog_white = 2131165444;
        public static int fp_globe = 2131165445;
        public static int fp_home = 2131165446;
        public static int fp_library = 2131165447;
        public static int fp_play = 2131165448;
        public static int fp_refresh = 2131165449;
        public static int fp_settings = 2131165450;
        public static int fp_shield = 2131165451;
        public static int fp_trash = 2131165452;
        public static int fp_v78_icon = 2131165453;
        public static int fp_v78_tv_banner = 2131165454;
        public static int logo = 2131165646;

        private drawable() { }
    }

    public static final class style {
        public static int FastPlayerDialog = 2131689669;
        public static int FastPlayerDialogGold = 2131689670;
        public static int FastPlayerDialogWhite = 2131689671;
        public static int FastPlayerV6Theme = 2131689672;
        public static int FastPlayerV7Gold = 2131689673;
        public static int FastPlayerV7White = 2131689674;

        private style() { }
    }
}
