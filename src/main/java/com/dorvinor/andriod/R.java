package com.dorvinor.andriod;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int dragndrop_background=0x7f040004;
        public static final int solid_blue=0x7f040001;
        public static final int solid_green=0x7f040002;
        public static final int solid_red=0x7f040000;
        public static final int solid_yellow=0x7f040003;
    }
    public static final class dimen {
        public static final int expanded_height=0x7f050001;
        public static final int normal_height=0x7f050000;
    }
    public static final class drawable {
        public static final int blue_check=0x7f020000;
        public static final int blue_uncheck=0x7f020001;
        public static final int category_down=0x7f020002;
        public static final int category_ok=0x7f020003;
        public static final int category_plus=0x7f020004;
        public static final int category_rename=0x7f020005;
        public static final int category_up=0x7f020006;
        public static final int color_blue=0x7f020007;
        public static final int color_green=0x7f020008;
        public static final int color_none=0x7f020009;
        public static final int color_red=0x7f02000a;
        public static final int email=0x7f02000b;
        public static final int green_check=0x7f02000c;
        public static final int green_uncheck=0x7f02000d;
        public static final int mytodo=0x7f02000e;
        public static final int none_check=0x7f02000f;
        public static final int none_uncheck=0x7f020010;
        public static final int red_check=0x7f020011;
        public static final int red_uncheck=0x7f020012;
        public static final int star=0x7f020013;
        public static final int todo_alarm=0x7f020014;
        public static final int trash=0x7f020015;
    }
    public static final class id {
        public static final int ScrollView01=0x7f070009;
        public static final int alarm=0x7f070014;
        public static final int bottomtext=0x7f070013;
        public static final int category_button_plus=0x7f070000;
        public static final int category_create_dialog_edittext_categoryname=0x7f070001;
        public static final int category_dialog_item_image=0x7f070003;
        public static final int category_dialog_item_text=0x7f070004;
        public static final int category_dialog_listview=0x7f070002;
        public static final int color_blue=0x7f07001f;
        public static final int color_green=0x7f070020;
        public static final int color_none=0x7f070021;
        public static final int color_red=0x7f07001e;
        public static final int colordiv=0x7f070010;
        public static final int dragicon=0x7f070011;
        public static final int dragitem=0x7f07000f;
        public static final int help_button_confirm=0x7f070006;
        public static final int help_webview=0x7f070005;
        public static final int main_button_todo=0x7f070008;
        public static final int main_spinner=0x7f070007;
        public static final int setup_btn_android2web=0x7f07000d;
        public static final int setup_btn_web2android=0x7f07000e;
        public static final int setup_edittext_openapikey=0x7f07000c;
        public static final int setup_textview_info1=0x7f07000b;
        public static final int setup_textview_info2=0x7f07000a;
        public static final int todo_button_confirm=0x7f070019;
        public static final int todo_button_date=0x7f070016;
        public static final int todo_button_time=0x7f070017;
        public static final int todo_checkbox_alarm=0x7f070015;
        public static final int todo_dialog_item_color=0x7f07001d;
        public static final int todo_dialog_item_image=0x7f07001b;
        public static final int todo_dialog_item_text=0x7f07001c;
        public static final int todo_dialog_listview=0x7f07001a;
        public static final int todo_edittext_content=0x7f070018;
        public static final int toptext=0x7f070012;
    }
    public static final class layout {
        public static final int category_activity=0x7f030000;
        public static final int category_create_dialog=0x7f030001;
        public static final int category_dialog=0x7f030002;
        public static final int category_dialog_item=0x7f030003;
        public static final int help_activity=0x7f030004;
        public static final int main_activity=0x7f030005;
        public static final int setup_activity=0x7f030006;
        public static final int todo=0x7f030007;
        public static final int todo_activity=0x7f030008;
        public static final int todo_dialog=0x7f030009;
        public static final int todo_dialog_item=0x7f03000a;
    }
    public static final class string {
        public static final int api_domain=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int category_button_plus=0x7f060029;
        public static final int category_create_dialog_button_cancel=0x7f060028;
        public static final int category_create_dialog_button_confirm=0x7f060027;
        public static final int category_create_dialog_title=0x7f060026;
        public static final int category_dialog_down=0x7f060034;
        public static final int category_dialog_minus=0x7f060036;
        public static final int category_dialog_name=0x7f060032;
        public static final int category_dialog_plus=0x7f060035;
        public static final int category_dialog_rename=0x7f060037;
        public static final int category_dialog_up=0x7f060033;
        public static final int category_edit_dialog_title=0x7f06002b;
        public static final int category_minus_dialog_question=0x7f06002a;
        public static final int dialog_delete_todo=0x7f060004;
        public static final int dialog_sync=0x7f06001e;
        public static final int dialog_sync_update=0x7f06001f;
        public static final int help_button_confirm=0x7f060039;
        public static final int help_url=0x7f060038;
        public static final int main_button_todo=0x7f060003;
        public static final int main_spinner_category=0x7f060002;
        public static final int menu_category=0x7f060024;
        public static final int menu_help=0x7f060025;
        public static final int menu_setup=0x7f060022;
        public static final int menu_sync=0x7f060023;
        public static final int need_sync_msg=0x7f060006;
        public static final int setup_button_android2web=0x7f060008;
        public static final int setup_button_confirm=0x7f060007;
        public static final int setup_button_web2android=0x7f060009;
        public static final int setup_checkbox_syncyn=0x7f060010;
        public static final int setup_text_autosync=0x7f06000f;
        public static final int setup_text_gid=0x7f06000d;
        public static final int setup_text_gpw=0x7f06000e;
        public static final int setup_textview_info1=0x7f06000a;
        public static final int setup_textview_info2=0x7f06000b;
        public static final int setup_textview_info3=0x7f06000c;
        public static final int share_subject=0x7f06003b;
        public static final int share_title=0x7f06003a;
        public static final int sync_dialog_name=0x7f060020;
        public static final int sync_success_msg=0x7f060021;
        public static final int todo_alarm_msg1=0x7f06001b;
        public static final int todo_alarm_msg2=0x7f06001d;
        public static final int todo_alert_content=0x7f06001c;
        public static final int todo_button_cancel=0x7f060017;
        public static final int todo_button_confirm=0x7f060016;
        public static final int todo_button_delete=0x7f060018;
        public static final int todo_button_delete_short=0x7f060019;
        public static final int todo_checkbox_alarm=0x7f060013;
        public static final int todo_checkbox_alarm_diable=0x7f060014;
        public static final int todo_checkbox_done=0x7f060015;
        public static final int todo_dialog_color=0x7f06002f;
        public static final int todo_dialog_delete=0x7f060031;
        public static final int todo_dialog_done=0x7f06002d;
        public static final int todo_dialog_modify=0x7f06002e;
        public static final int todo_dialog_name=0x7f06002c;
        public static final int todo_dialog_share=0x7f060030;
        public static final int todo_spinner_color=0x7f06001a;
        public static final int todo_textview_info1=0x7f060011;
        public static final int todo_textview_info2=0x7f060012;
        public static final int wait_msg=0x7f060005;
    }
}
