package androidx.recyclerview;

/**
 * 资源类：包含应用所有资源的ID
 * 该类为自动生成，请勿手动修改
 */
public final class R {
    private R() {
    }

    /**
     * 自定义属性定义类
     */
    public static final class attr {
        private attr() {
        }

        /**
         * 是否启用Fast Scroll功能
         */
        public static int fastScrollEnabled = 2130837516;

        /**
         * Fast Scroll水平方向滑块绘制资源
         */
        public static int fastScrollHorizontalThumbDrawable = 2130837517;

        /**
         * Fast Scroll水平方向轨道绘制资源
         */
        public static int fastScrollHorizontalTrackDrawable = 2130837518;

        /**
         * Fast Scroll垂直方向滑块绘制资源
         */
        public static int fastScrollVerticalThumbDrawable = 2130837519;

        /**
         * Fast Scroll垂直方向轨道绘制资源
         */
        public static int fastScrollVerticalTrackDrawable = 2130837520;

        /**
         * 布局管理器类名
         */
        public static int layoutManager = 2130837541;

        /**
         * RecyclerView默认样式
         */
        public static int recyclerViewStyle = 2130837551;

        /**
         * 是否反向布局
         */
        public static int reverseLayout = 2130837557;

        /**
         * 网格布局列数
         */
        public static int spanCount = 2130837577;

        /**
         * 是否从末尾开始布局
         */
        public static int stackFromEnd = 2130837578;
    }

    /**
     * 尺寸资源定义类
     */
    public static final class dimen {
        private dimen() {
        }

        public static int fastscroll_default_thickness = 2130968670;
        public static int fastscroll_margin = 2130968671;
        public static int fastscroll_minimum_range = 2130968672;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2130968691;
        public static int item_touch_helper_swipe_escape_max_velocity = 2130968692;
        public static int item_touch_helper_swipe_escape_velocity = 2130968693;
    }

    /**
     * ID资源定义类
     */
    public static final class id {
        private id() {
        }

        public static int item_touch_helper_previous_elevation = 2131165292;
    }

    /**
     * 可样式化属性集合（TypedArray 专用）
     */
    public static final class styleable {
        private styleable() {
        }

        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130837516, 2130837517, 2130837518, 2130837519, 2130837520, 2130837541, 2130837557, 2130837577, 2130837578};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
