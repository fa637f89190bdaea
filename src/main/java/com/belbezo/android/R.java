package com.belbezo.android;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int spinner = 2130771978;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher = 2131165446;
        public static final int progress_hud_bg = 2131165615;
        public static final int spinner_0 = 2131165679;
        public static final int spinner_1 = 2131165680;
        public static final int spinner_10 = 2131165681;
        public static final int spinner_11 = 2131165682;
        public static final int spinner_2 = 2131165683;
        public static final int spinner_3 = 2131165684;
        public static final int spinner_4 = 2131165685;
        public static final int spinner_5 = 2131165686;
        public static final int spinner_6 = 2131165687;
        public static final int spinner_7 = 2131165688;
        public static final int spinner_8 = 2131165689;
        public static final int spinner_9 = 2131165690;
    }

    public static final class id {
        private id() {
        }

        public static final int message = 2131296426;
        public static final int spinnerImageView = 2131296516;
    }

    public static final class layout {
        private layout() {
        }

        public static final int main = 2131492915;
        public static final int progress_hud = 2131492943;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131755040;
        public static final int simple_indeterminate = 2131755142;
    }

    public static final class style {
        private style() {
        }

        public static final int ProgressHUD = 2131820735;
    }
}
