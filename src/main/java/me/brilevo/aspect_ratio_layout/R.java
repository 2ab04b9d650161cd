package me.brilevo.aspect_ratio_layout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int aspect_height = 2130968631;
        public static final int aspect_orientation = 2130968632;
        public static final int aspect_width = 2130968633;
        public static final int relative_height = 2130969452;
        public static final int relative_width = 2130969453;

        private attr() {
        }
    }

    public static final class id {
        public static final int auto = 2131296387;
        public static final int height = 2131296723;
        public static final int width = 2131297251;

        private id() {
        }
    }

    public static final class styleable {
        public static final int FixedAspectRatio_aspect_height = 0;
        public static final int FixedAspectRatio_aspect_orientation = 1;
        public static final int FixedAspectRatio_aspect_width = 2;
        public static final int FixedAspectRatio_relative_height = 3;
        public static final int FixedAspectRatio_relative_width = 4;
        public static final int[] FixedAspectRatio = new int[]{
                2130968631, 2130968632, 2130968633, 2130969452, 2130969453
        };

        private styleable() {
        }
    }
}
