package com.adobe.libs.buildingblocks;

public final class R {
    public static final class style {
        public static final int coachmarksPopup=0x7f0a01e3;
    }
    public static final class layout {
        public static final int coachmark_layout=0x7f03003b;
    }
    public static final class string {
        public static final int LIBARY_NAME=0x7f08059d;
    }
    public static final class id {
        public static final int coachmark_arrow_down=0x7f0f0108;
        public static final int coachmark_arrow_up=0x7f0f0105;
        public static final int coachmark_text=0x7f0f0107;
        public static final int coachmark_view=0x7f0f0106;
    }
    public static final class drawable {
        public static final int coachmark_arrow_down_indicator=0x7f0200f7;
        public static final int coachmark_arrow_indicator=0x7f0200f8;
        public static final int coachmark_arrow_indicator_dark=0x7f0200f9;
        public static final int coachmarks_background=0x7f0200fa;
    }
    public static final class dimen {
        public static final int coachmark_arrow_dimen=0x7f090142;
        public static final int coachmark_border=0x7f090143;
        public static final int coachmark_padding=0x7f090144;
    }
    public static final class color {
        public static final int coachmark_background_color=0x7f0b0070;
        public static final int coachmark_background_dark_color=0x7f0b0071;
        public static final int coachmark_border=0x7f0b0072;
        public static final int coachmark_border_dark=0x7f0b0073;
        public static final int coachmark_text_color=0x7f0b0074;
        public static final int progress_bar_view_background=0x7f0b0154;
    }
}
