package com.velvalor;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int blink=0x7f040000;
        public static final int bounce=0x7f040001;
        public static final int fade_in=0x7f040002;
        public static final int fade_out=0x7f040003;
        public static final int move=0x7f040004;
        public static final int rotate=0x7f040005;
        public static final int slide_down=0x7f040006;
        public static final int slide_up=0x7f040007;
        public static final int zoom_in=0x7f040008;
        public static final int zoom_out=0x7f040009;
    }
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f01000a;
        public static final int buttonBarStyle=0x7f010009;
    }
    public static final class color {
        public static final int black1=0x7f080007;
        public static final int black_overlay=0x7f080008;
        public static final int blue2=0x7f080009;
        public static final int blue25=0x7f08000a;
        public static final int blueColor=0x7f08000b;
        public static final int greenColor=0x7f080016;
        public static final int grey05=0x7f080017;
        public static final int light_blue=0x7f080018;
        public static final int orange4=0x7f080019;
        public static final int orange5=0x7f08001a;
        public static final int orangeColor=0x7f08001b;
        public static final int redColor=0x7f08001c;
        public static final int rest_color=0x7f08001d;
        public static final int transparent=0x7f08001e;
        public static final int yellow1=0x7f08002c;
        public static final int yellow2=0x7f08002d;
    }
    public static final class dimen {
        public static final int ALERT_ITEM_TEXT_SIZE=0x7f090000;
        public static final int BTN_SIZE=0x7f090001;
        public static final int BTN_TEXT_SIZE=0x7f090002;
        public static final int BUTTON_DIM_PORT=0x7f09004c;
        public static final int CHECKBOX_LABEL_DIM=0x7f090004;
        public static final int EXPANDED_LIST_OFFSET=0x7f090005;
        public static final int ITEM_BTN_SIZE=0x7f090006;
        public static final int ITEM_BTN_SIZE_PORT=0x7f090007;
        public static final int ITEM_BTN_TEXT_SIZE=0x7f090008;
        public static final int ITEM_BTN_TEXT_SIZE_LAND=0x7f090009;
        public static final int ITEM_BTN_TEXT_SIZE_PORT=0x7f09000a;
        public static final int ITEM_LABEL_DIM=0x7f09000b;
        public static final int ITEM_LABEL_DIM_PORT=0x7f09000c;
        public static final int ITEM_LIST_DIM=0x7f09000d;
        public static final int ITEM_LIST_DIM_LAND=0x7f09000e;
        public static final int ITEM_MARGINS_DIM=0x7f09000f;
        public static final int ITEM_MARGINS_DIM_PORT=0x7f090010;
        public static final int ITEM_NAME_DIM=0x7f090011;
        public static final int ITEM_NAME_DIM_PORT=0x7f090012;
        public static final int ITEM_VALUE_DIM=0x7f090013;
        public static final int ITEM_VALUE_DIM_PORT=0x7f090014;
        public static final int LABEL_DIM=0x7f090015;
        public static final int SONG_LABEL_DIM=0x7f090019;
        public static final int SUB_ITEM_LIST_DIM=0x7f09001a;
        public static final int SUB_ITEM_LIST_DIM_LAND=0x7f09001b;
        public static final int TIMER_TEXT_DIM=0x7f09001c;
        public static final int TIMER_TEXT_HOUR_DIM=0x7f09001d;
        public static final int TIMER_TEXT_MIN_DIM=0x7f09001e;
        public static final int TIMER_TEXT_MULTI_HOUR_DIM=0x7f09001f;
        public static final int TIMER_TEXT_SEC_DIM=0x7f090020;
        public static final int TIMER_TEXT_SINGLE_HOUR_DIM=0x7f090021;
        public static final int WIDGET_BTN_H_SIZE=0x7f090022;
        public static final int WIDGET_BTN_SIZE=0x7f090023;
        public static final int WIDGET_BTN_TEXT_SIZE=0x7f090024;
        public static final int WIDGET_BTN_W_SIZE=0x7f090025;
        public static final int WIDGET_HEIGHT=0x7f090026;
        public static final int WIDGET_LARGE_BTN2_TEXT_SIZE=0x7f090027;
        public static final int WIDGET_LARGE_BTN_H_SIZE=0x7f090028;
        public static final int WIDGET_LARGE_BTN_SIZE=0x7f090029;
        public static final int WIDGET_LARGE_BTN_TEXT_SIZE=0x7f09002a;
        public static final int WIDGET_LARGE_BTN_W_SIZE=0x7f09002b;
        public static final int WIDGET_LARGE_HEIGHT=0x7f09002c;
        public static final int WIDGET_LARGE_LABEL_TEXT_SIZE=0x7f09002d;
        public static final int WIDGET_LARGE_LABEL_WIDTH=0x7f09002e;
        public static final int WIDGET_LARGE_MARGIN=0x7f09002f;
        public static final int WIDGET_LARGE_PADDING=0x7f090030;
        public static final int WIDGET_LARGE_PROGRESS_BAR_HEIGHT=0x7f090031;
        public static final int WIDGET_LARGE_TEXT_SIZE=0x7f090032;
        public static final int WIDGET_LARGE_TEXT_VIEW_SIZE=0x7f090033;
        public static final int WIDGET_LARGE_WIDTH=0x7f090034;
        public static final int WIDGET_MARGIN=0x7f090035;
        public static final int WIDGET_PADDING=0x7f090036;
        public static final int WIDGET_PROGRESS_BAR_HEIGHT=0x7f090037;
        public static final int WIDGET_STOPWATCH_TEXT_SIZE=0x7f090038;
        public static final int WIDGET_TEXT_SIZE=0x7f090039;
        public static final int WIDGET_TEXT_VIEW_SIZE=0x7f09003a;
        public static final int WIDGET_WIDTH=0x7f09003c;
        public static final int expanded_height=0x7f09004a;
        public static final int normal_height=0x7f09004b;
    }
    public static final class drawable {
        public static final int add=0x7f020070;
        public static final int custom_file_selector=0x7f020091;
        public static final int delete=0x7f020093;
        public static final int ic_launcher=0x7f020095;
        public static final int icmpmove=0x7f02009b;
        public static final int my_add=0x7f02009f;
        public static final int my_delete=0x7f0200a0;
        public static final int my_down=0x7f0200a1;
        public static final int my_up=0x7f0200a2;
        public static final int playlist_tile_drag=0x7f0200a4;
    }
    public static final class id {
        public static final int add_to_list_btn=0x7f0a0055;
        public static final int buttonLayout=0x7f0a0056;
        public static final int cancel_btn=0x7f0a004d;
        public static final int clearTextBtn=0x7f0a0075;
        public static final int dir_list=0x7f0a0076;
        public static final int done_btn=0x7f0a0057;
        public static final int fileNameHdr=0x7f0a0074;
        public static final int fileNameView=0x7f0a0077;
        public static final int file_dialog_list=0x7f0a0049;
        public static final int hourPicker=0x7f0a007d;
        public static final int linearLayout1=0x7f0a004a;
        public static final int list_item_name=0x7f0a0048;
        public static final int list_layout=0x7f0a0058;
        public static final int mainLayout=0x7f0a004f;
        public static final int menu_settings=0x7f0a0085;
        public static final int minPicker=0x7f0a007e;
        public static final int move_icon_customizer_item=0x7f0a005f;
        public static final int next=0x7f0a0053;
        public static final int numberPicker=0x7f0a005e;
        public static final int numberPickerDownBtn=0x7f0a005d;
        public static final int numberPickerHeader=0x7f0a005a;
        public static final int numberPickerNumber=0x7f0a005b;
        public static final int numberPickerUpBtn=0x7f0a005c;
        public static final int out_list=0x7f0a0059;
        public static final int play_pause=0x7f0a0052;
        public static final int prev=0x7f0a0051;
        public static final int relView1=0x7f0a0047;
        public static final int secPicker=0x7f0a007f;
        public static final int select_btn=0x7f0a004b;
        public static final int sub_list_item_name=0x7f0a004e;
        public static final int topButtonLayout=0x7f0a0050;
        public static final int totalTimeText=0x7f0a0054;
        public static final int visit_btn=0x7f0a004c;
    }
    public static final class layout {
        public static final int activity_main=0x7f030015;
        public static final int file_list_items=0x7f030016;
        public static final int filedialog=0x7f030017;
        public static final int fileonlydialog=0x7f030018;
        public static final int mediadialog=0x7f030019;
        public static final int multi_file_list_items=0x7f03001a;
        public static final int multifiledialog=0x7f03001b;
        public static final int my_number_picker=0x7f03001c;
        public static final int number_picker=0x7f03001d;
        public static final int out_multi_file_list_items=0x7f03001e;
        public static final int saveasdialog=0x7f030021;
        public static final int timer_alert=0x7f030028;
    }
    public static final class menu {
        public static final int activity_main=0x7f0e0000;
    }
    public static final class string {
        public static final int app_name=0x7f0c000f;
        public static final int hello_world=0x7f0c0036;
        public static final int menu_settings=0x7f0c0038;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0d0000;
        public static final int AppTheme=0x7f0d0001;
        public static final int ButtonBar=0x7f0d0003;
        public static final int ButtonBarButton=0x7f0d0004;
        public static final int FullscreenTheme=0x7f0d0007;
        public static final int ListItem=0x7f0d0008;
        public static final int ListSubItem=0x7f0d0009;
    }
    public static final class styleable {
        /** 
         Attributes that can be used with a ButtonBarContainerTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarButtonStyle com.velvalor:buttonBarButtonStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarStyle com.velvalor:buttonBarStyle}</code></td><td></td></tr>
           </table>
           @see #ButtonBarContainerTheme_buttonBarButtonStyle
           @see #ButtonBarContainerTheme_buttonBarStyle
         */
        public static final int[] ButtonBarContainerTheme = {
            0x7f010009, 0x7f01000a
        };
        /**
          <p>This symbol is the offset where the {@link com.velvalor.R.attr#buttonBarButtonStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
          @attr name com.velvalor:buttonBarButtonStyle
        */
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        /**
          <p>This symbol is the offset where the {@link com.velvalor.R.attr#buttonBarStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
          @attr name com.velvalor:buttonBarStyle
        */
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    }
}
