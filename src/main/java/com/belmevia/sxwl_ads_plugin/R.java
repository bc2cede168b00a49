package com.belmevia.sxwl_ads_plugin;

public final class R {
    public static final class drawable {
        public static int background_with_rounded_corners = 2131230807;
        public static int btn_back = 2131230958;
        public static int btn_close = 2131230963;
        public static int btn_reward = 2131230968;
        public static int btn_reward_bg = 2131230969;
        public static int button_background = 2131230970;
        public static int circular_progress_drawable = 2131230971;
        public static int icon_back = 2131230990;
        public static int icon_hongbao = 2131230991;
        public static int icon_money = 2131230992;
        public static int icon_reward_tips = 2131230993;
        public static int icon_withdraw = 2131230994;
        public static int reward_bg = 2131231289;
        public static int rounded_rect_background = 2131231291;

        private drawable() {
        }
    }

    public static final class style {
        public static int Base_Theme_SXWLAdPlugin = 2131755085;
        public static int Theme_SXWLAdPlugin = 2131755358;

        private style() {
        }
    }

    public static final class id {
        public static int progress_bar_id = 2131297391;

        private id() {
        }
    }

    public static final class layout {
        public static int progress_bar_layout = 2131493173;

        private layout() {
        }
    }

    public static final class color {
        public static int black = 2131099692;
        public static int blue = 2131099693;
        public static int collect = 2131099712;
        public static int gold = 2131099722;
        public static int gold_light = 2131099723;
        public static int main_color = 2131099762;
        public static int purple_200 = 2131099798;
        public static int purple_500 = 2131099799;
        public static int purple_700 = 2131099800;
        public static int teal_200 = 2131099813;
        public static int teal_700 = 2131099814;
        public static int white = 2131099892;

        private color() {
        }
    }

    private R() {
    }
}
