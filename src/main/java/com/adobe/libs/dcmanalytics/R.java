package com.adobe.libs.dcmanalytics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R
{
    public static final class style
    {
        public static final int coachmarksPopup = 2131362275;
    }
    public static final class string
    {
        public static final int LIBARY_NAME = 2131232157;
        public static final int app_name = 2131232181;
    }
    public static final class layout
    {
        public static final int coachmark_layout = 2130903099;
    }
    public static final class id
    {
        public static final int coachmark_arrow_down = 2131689736;
        public static final int coachmark_arrow_up = 2131689733;
        public static final int coachmark_text = 2131689735;
        public static final int coachmark_view = 2131689734;
    }
    public static final class drawable
    {
        public static final int coachmark_arrow_down_indicator = 2130837751;
        public static final int coachmark_arrow_indicator = 2130837752;
        public static final int coachmark_arrow_indicator_dark = 2130837753;
        public static final int coachmarks_background = 2130837754;
    }
    public static final class dimen
    {
        public static final int coachmark_arrow_dimen = 2131296578;
        public static final int coachmark_border = 2131296579;
        public static final int coachmark_padding = 2131296580;
    }
    public static final class color
    {
        public static final int coachmark_background_color = 2131427440;
        public static final int coachmark_background_dark_color = 2131427441;
        public static final int coachmark_border = 2131427442;
        public static final int coachmark_border_dark = 2131427443;
        public static final int coachmark_text_color = 2131427444;
        public static final int progress_bar_view_background = 2131427668;
    }
}
