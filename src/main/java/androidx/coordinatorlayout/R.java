package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int coordinatorLayoutStyle = 0x7F030067;

        public static int keylines = 0x7F0300A3;

        public static int layout_anchor = 0x7F0300A7;

        public static int layout_anchorGravity = 0x7F0300A8;

        public static int layout_behavior = 0x7F0300A9;

        public static int layout_dodgeInsetEdges = 0x7F0300AA;

        public static int layout_insetEdge = 0x7F0300AB;

        public static int layout_keyline = 0x7F0300AC;

        public static int statusBarBackground = 0x7F0300F2;
    }

    public static final class id {
        private id() {
        }

        public static int bottom = 0x7F080044;

        public static int none = 0x7F08007F;

        public static int end = 0x7F08005F;

        public static int start = 0x7F0800A9;

        public static int left = 0x7F080072;

        public static int right = 0x7F08008B;

        public static int top = 0x7F0800C5;
    }

    public static final class style {
        private style() {
        }

        public static int Widget_Support_CoordinatorLayout = 0x7F0F016C;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] CoordinatorLayout = {0x7F0300A3, 0x7F0300F2};

        public static int CoordinatorLayout_keylines = 0;

        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = {0x010100B3, 0x7F0300A7, 0x7F0300A8, 0x7F0300A9, 0x7F0300AA, 0x7F0300AB, 0x7F0300AC};

        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

        public static int CoordinatorLayout_Layout_layout_anchor = 1;

        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

        public static int CoordinatorLayout_Layout_layout_behavior = 3;

        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

        public static int CoordinatorLayout_Layout_layout_keyline = 6;
    }
}
