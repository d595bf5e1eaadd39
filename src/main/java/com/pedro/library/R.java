package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {
        public static int aspectRatioMode = 2130968629;
        public static int isFlipHorizontal = 2130968774;
        public static int isFlipVertical = 2130968775;

        private attr() {}
    }

    public static final class id {
        public static int adjust = 2131361854;
        public static int fill = 2131361961;
        public static int none = 2131362007;

        private id() {}
    }

    public static final class styleable {
        public static int[] OpenGlView = {2130968629, 2130968774, 2130968775};
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;

        private styleable() {}
    }
}
