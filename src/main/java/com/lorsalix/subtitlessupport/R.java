package com.lorsalix.subtitlessupport;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int action_settings = 2131755039;
        public static final int app_name = 2131755040;
        public static final int hello_world = 2131755118;
    }

    public static final class raw {
        private raw() {
        }

        public static final int jellies = 2131689475;
        public static final int jellies_subs = 2131689476;
    }

    public static final class menu {
        private menu() {
        }

        public static final int player = 2131558401;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_player = 2131492895;
    }

    public static final class id {
        private id() {
        }

        public static final int offLine_subtitleText = 2131296462;
        public static final int seeker = 2131296508;
        public static final int svMain = 2131296528;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher = 2131165446;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2131099722;
        public static final int activity_vertical_margin = 2131099723;
    }
}
