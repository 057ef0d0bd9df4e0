package com.quasadex.app;

public final class R {
    public static final class attr {
        public static final int categorySize=0x7f010008;
        public static final int max=0x7f010005;
        public static final int roundColor=0x7f010000;
        public static final int roundProgressColor=0x7f010001;
        public static final int roundWidth=0x7f010002;
        public static final int selectedIcon=0x7f010009;
        public static final int style=0x7f010007;
        public static final int textColor=0x7f010003;
        public static final int textIsDisplayable=0x7f010006;
        public static final int textSize=0x7f010004;
    }
    public static final class color {
        public static final int black=0x7f040001;
        public static final int common_background=0x7f040003;
        public static final int gray=0x7f040002;
        public static final int line_gray=0x7f040004;
        public static final int progress_center=0x7f040007;
        public static final int progress_center_yellow=0x7f040006;
        public static final int progress_green=0x7f040008;
        public static final int progress_start=0x7f040005;
        public static final int submit_button=0x7f040009;
        public static final int submit_button_disabled=0x7f04000b;
        public static final int submit_button_pressed=0x7f04000a;
        public static final int white=0x7f040000;
    }
    public static final class dimen {
        public static final int customtitle_height=0x7f050000;
    }
    public static final class drawable {
        public static final int background_submit_button=0x7f02000a;
        public static final int background_submit_button_disabled=0x7f02000b;
        public static final int background_submit_button_pressed=0x7f020011;
        public static final int background_submit_button_released=0x7f020012;
        public static final int background_tab=0x7f020014;
        public static final int ic_empty=0x7f02001a;
        public static final int ic_error=0x7f02001b;
        public static final int icon_back=0x7f020021;
        public static final int icon_camera=0x7f020023;
        public static final int icon_checkmark=0x7f020024;
        public static final int icon_selected=0x7f020045;
        public static final int icon_unselected=0x7f020047;
        public static final int prefs=0x7f020055;
    }
    public static final class id {
        public static final int FILL=0x7f080000;
        public static final int STROKE=0x7f080001;
        public static final int common_tabactivity_fragment_container=0x7f08004d;
        public static final int common_tabactivity_tab_container=0x7f08004e;
        public static final int common_tabactivity_title=0x7f08004c;
        public static final int common_titlefragment_content=0x7f080050;
        public static final int common_titlefragment_title=0x7f08004f;
        public static final int customtitle_activity_background=0x7f080058;
        public static final int customtitle_activity_container=0x7f08005a;
        public static final int customtitle_activity_layout=0x7f080057;
        public static final int customtitle_activity_title=0x7f080059;
        public static final int divider=0x7f080047;
        public static final int guide_index=0x7f080055;
        public static final int guide_intent_layout=0x7f080056;
        public static final int guide_viewpager=0x7f080054;
        public static final int hint=0x7f080053;
        public static final int imagebrowser_back=0x7f08007e;
        public static final int imagebrowser_browser=0x7f08007d;
        public static final int imagebrowser_finish=0x7f080080;
        public static final int imagebrowser_index=0x7f08007f;
        public static final int imagebrowser_select=0x7f080081;
        public static final int imagebrowser_selectmark=0x7f080082;
        public static final int imagepicker_back=0x7f080089;
        public static final int imagepicker_category=0x7f08008d;
        public static final int imagepicker_category_checkmark=0x7f080086;
        public static final int imagepicker_category_count=0x7f080085;
        public static final int imagepicker_category_image=0x7f080083;
        public static final int imagepicker_category_name=0x7f080084;
        public static final int imagepicker_category_layout=0x7f08008c;
        public static final int imagepicker_finish=0x7f08008a;
        public static final int imagepicker_gridview=0x7f08008b;
        public static final int imagepicker_item_image=0x7f080087;
        public static final int imagepicker_item_select=0x7f080088;
        public static final int imagepicker_preview=0x7f08008e;
        public static final int layout_content=0x7f08004b;
        public static final int layout_left=0x7f080043;
        public static final int layout_main=0x7f080044;
        public static final int layout_title=0x7f080045;
        public static final int left=0x7f080046;
        public static final int left2=0x7f080048;
        public static final int loading=0x7f080052;
        public static final int loadingPanel=0x7f080051;
        public static final int right=0x7f08004a;
        public static final int tips=0x7f08008f;
        public static final int title=0x7f080049;
    }
    public static final class layout {
        public static final int common_drawer_activity_layout=0x7f03000a;
        public static final int common_tabactivity_layout=0x7f03000b;
        public static final int common_titlefragment_layout=0x7f03000c;
        public static final int commonguide_layout=0x7f03000d;
        public static final int customtitle_activity_layout=0x7f03000e;
        public static final int imagebrowser_layout=0x7f030017;
        public static final int imagepicker_category_item_layout=0x7f030018;
        public static final int imagepicker_image_item_layout=0x7f030019;
        public static final int imagepicker_layout=0x7f03001a;
        public static final int load_listadapter_item_error_layout=0x7f03001b;
        public static final int load_listadapter_item_loading_layout=0x7f03001c;
    }
    public static final class string {
        public static final int all=0x7f060007;
        public static final int finish=0x7f060005;
        public static final int loading=0x7f060000;
        public static final int preview=0x7f060004;
        public static final int retry=0x7f060001;
        public static final int searching=0x7f060002;
        public static final int select=0x7f060006;
        public static final int waiting=0x7f060003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
    	public static final int AppTheme=0x7f070001;
    }
    public static final class styleable {
        public static final int[] FilterView = {
            0x7f010008, 0x7f010009
        };
        public static final int FilterView_categorySize = 0;
        public static final int FilterView_selectedIcon = 1;
        public static final int[] RoundProgressBar = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int RoundProgressBar_max = 5;
        public static final int RoundProgressBar_roundColor = 0;
        public static final int RoundProgressBar_roundProgressColor = 1;
        public static final int RoundProgressBar_roundWidth = 2;
        public static final int RoundProgressBar_style = 7;
        public static final int RoundProgressBar_textColor = 3;
        public static final int RoundProgressBar_textIsDisplayable = 6;
        public static final int RoundProgressBar_textSize = 4;
    }
}
