package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 0x7f04008a;
        public static int fastScrollHorizontalThumbDrawable = 0x7f04008b;
        public static int fastScrollHorizontalTrackDrawable = 0x7f04008c;
        public static int fastScrollVerticalThumbDrawable = 0x7f04008d;
        public static int fastScrollVerticalTrackDrawable = 0x7f04008e;
        public static int layoutManager = 0x7f0400b6;
        public static int recyclerViewStyle = 0x7f0400ee;
        public static int reverseLayout = 0x7f0400f4;
        public static int spanCount = 0x7f040114;
        public static int stackFromEnd = 0x7f04011a;

        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f07007f;
        public static int fastscroll_margin = 0x7f070080;
        public static int fastscroll_minimum_range = 0x7f070081;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070089;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f07008a;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f07008b;

        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0a00af;

        private id() {}
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000a;
        public static int RecyclerView_stackFromEnd = 0x0000000b;
        public static int[] RecyclerView = new int[] {
            0x010100c4,
            0x010100eb,
            0x010100f1,
            0x7f04008a,
            0x7f04008b,
            0x7f04008c,
            0x7f04008d,
            0x7f04008e,
            0x7f0400b6,
            0x7f0400f4,
            0x7f040114,
            0x7f04011a
        };

        private styleable() {}
    }
}
