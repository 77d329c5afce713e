package jp.quavalor.popinfo.sdk;

public final class R {
    public static final class array {
        public static final int popinfo_location_mode_entries = 2131099649;
        public static final int popinfo_location_mode_values = 2131099650;
        public static final int popinfo_vibration_pattern = 2131099648;
    }
    public static final class drawable {
        public static final int popinfo_btn_back = 2130837507;
        public static final int popinfo_btn_hint = 2130837508;
        public static final int popinfo_btn_open_url = 2130837509;
        public static final int popinfo_btn_settings = 2130837510;
        public static final int popinfo_error_icon = 2130837511;
        public static final int popinfo_loading_icon = 2130837512;
        public static final int popinfo_no_icon = 2130837513;
        public static final int popinfo_widget_background = 2130837514;
        public static final int popinfo_widget_bg = 2130837515;
        public static final int popinfo_widget_bg_focused = 2130837516;
        public static final int popinfo_widget_bg_pressed = 2130837517;
    }
    public static final class id {
        public static final int app_name = 2131427349;
        public static final int background = 2131427354;
        public static final int finish = 2131427351;
        public static final int frameLayout1 = 2131427344;
        public static final int goto_list = 2131427347;
        public static final int goto_main = 2131427336;
        public static final int hint = 2131427338;
        public static final int icon = 2131427332;
        public static final int linearLayout1 = 2131427328;
        public static final int linearLayout2 = 2131427331;
        public static final int linearLayout3 = 2131427335;
        public static final int list_header = 2131427329;
        public static final int message = 2131427345;
        public static final int message_html = 2131427346;
        public static final int name = 2131427342;
        public static final int open_url = 2131427348;
        public static final int progressBar1 = 2131427353;
        public static final int scrollView1 = 2131427341;
        public static final int settings = 2131427337;
        public static final int show = 2131427350;
        public static final int textView1 = 2131427339;
        public static final int textView2 = 2131427330;
        public static final int time = 2131427340;
        public static final int title = 2131427333;
        public static final int view1 = 2131427334;
        public static final int view2 = 2131427343;
        public static final int webView1 = 2131427352;
    }
    public static final class layout {
        public static final int popinfo_list = 2130903041;
        public static final int popinfo_list_header = 2130903042;
        public static final int popinfo_list_row = 2130903043;
        public static final int popinfo_message_view = 2130903044;
        public static final int popinfo_popup = 2130903045;
        public static final int popinfo_webview = 2130903046;
        public static final int popinfo_widget = 2130903047;
    }
    public static final class raw {
        public static final int popinfo_alarm = 2131034112;
    }
    public static final class string {
        public static final int popinfo_about_no_token = 2131165261;
        public static final int popinfo_about_title = 2131165258;
        public static final int popinfo_about_token_message = 2131165260;
        public static final int popinfo_about_token_title = 2131165259;
        public static final int popinfo_category_all = 2131165262;
        public static final int popinfo_category_warning = 2131165263;
        public static final int popinfo_date = 2131165191;
        public static final int popinfo_dummy = 2131165184;
        public static final int popinfo_enabled_title = 2131165233;
        public static final int popinfo_error = 2131165186;
        public static final int popinfo_getinfo_interval_default = 2131165237;
        public static final int popinfo_getinfo_interval_message = 2131165238;
        public static final int popinfo_getinfo_interval_title = 2131165236;
        public static final int popinfo_hint_dont_show_again = 2131165219;
        public static final int popinfo_hint_gps = 2131165217;
        public static final int popinfo_hint_network = 2131165216;
        public static final int popinfo_hint_title = 2131165215;
        public static final int popinfo_hint_wifi = 2131165218;
        public static final int popinfo_hrs_ago = 2131165188;
        public static final int popinfo_information = 2131165185;
        public static final int popinfo_init_agreement_message = 2131165194;
        public static final int popinfo_init_agreement_message_analytics = 2131165195;
        public static final int popinfo_init_agreement_message_analytics_wifi = 2131165197;
        public static final int popinfo_init_agreement_message_wifi = 2131165196;
        public static final int popinfo_init_dont_allow = 2131165204;
        public static final int popinfo_init_location_message = 2131165202;
        public static final int popinfo_init_location_message_wifi = 2131165203;
        public static final int popinfo_init_location_title = 2131165201;
        public static final int popinfo_init_push_message = 2131165199;
        public static final int popinfo_init_push_message_no_popup = 2131165200;
        public static final int popinfo_init_push_title = 2131165198;
        public static final int popinfo_init_segment_message = 2131165206;
        public static final int popinfo_init_segment_title = 2131165205;
        public static final int popinfo_init_skip = 2131165207;
        public static final int popinfo_list_credit = 2131165209;
        public static final int popinfo_list_goto_main = 2131165214;
        public static final int popinfo_list_header = 2131165208;
        public static final int popinfo_list_hint = 2131165211;
        public static final int popinfo_list_no_messages = 2131165212;
        public static final int popinfo_list_settings = 2131165213;
        public static final int popinfo_list_title = 2131165210;
        public static final int popinfo_loading = 2131165192;
        public static final int popinfo_location_enabled_title = 2131165246;
        public static final int popinfo_location_hint_enabled_title = 2131165253;
        public static final int popinfo_location_interval_default = 2131165251;
        public static final int popinfo_location_interval_message = 2131165252;
        public static final int popinfo_location_interval_title = 2131165250;
        public static final int popinfo_location_mode_default = 2131165248;
        public static final int popinfo_location_mode_message = 2131165249;
        public static final int popinfo_location_mode_title = 2131165247;
        public static final int popinfo_location_settings_title = 2131165245;
        public static final int popinfo_message_connecting = 2131165222;
        public static final int popinfo_message_error_network = 2131165223;
        public static final int popinfo_message_error_open_url = 2131165224;
        public static final int popinfo_message_goto_list = 2131165221;
        public static final int popinfo_message_not_found = 2131165225;
        public static final int popinfo_message_open_url = 2131165220;
        public static final int popinfo_messages_num_default = 2131165235;
        public static final int popinfo_messages_num_title = 2131165234;
        public static final int popinfo_mins_ago = 2131165187;
        public static final int popinfo_not_registered = 2131165229;
        public static final int popinfo_notification_enabled_title = 2131165244;
        public static final int popinfo_popup_enabled_title = 2131165241;
        public static final int popinfo_popup_finish = 2131165227;
        public static final int popinfo_popup_show = 2131165226;
        public static final int popinfo_receive_settings_title = 2131165240;
        public static final int popinfo_receiving = 2131165193;
        public static final int popinfo_saving = 2131165230;
        public static final int popinfo_saving_failed = 2131165231;
        public static final int popinfo_segment_settings = 2131165239;
        public static final int popinfo_settings_title = 2131165232;
        public static final int popinfo_sound_enabled_title = 2131165242;
        public static final int popinfo_today = 2131165189;
        public static final int popinfo_vibration_enabled_title = 2131165243;
        public static final int popinfo_webview_error = 2131165228;
        public static final int popinfo_wifi_enabled_title = 2131165255;
        public static final int popinfo_wifi_list_interval_default = 2131165257;
        public static final int popinfo_wifi_scan_interval_default = 2131165256;
        public static final int popinfo_wifi_settings_title = 2131165254;
        public static final int popinfo_yesterday = 2131165190;
    }
    public static final class xml {
        public static final int popinfo_prefs = 2130968576;
        public static final int popinfo_widget = 2130968577;
    }
}
