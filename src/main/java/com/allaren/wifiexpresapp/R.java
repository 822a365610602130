package com.allaren.wifiexpresapp;

public final class R {
    private R() {}
    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_profile = 0x7f0c001d;
        public static int item_plan = 0x7f0c0030;

        private layout() {}
    }
    public static final class id {
        public static int screen_plans = 0x7f0901a7;
        public static int screen_ticket_form = 0x7f0901a8;
        public static int screen_webview_container = 0x7f0901a9;
        public static int screen_form_bdv = 0x7f0901a4;
        public static int screen_form_sypago = 0x7f0901a5;
        public static int screen_payment_method = 0x7f0901a6;
        public static int header = 0x7f0900ee;
        public static int card_active_session = 0x7f09007e;
        public static int scroll_plans = 0x7f0901ae;
        public static int plan_name_price = 0x7f09018a;
        public static int global_loading_spinner = 0x7f0900e7;
        public static int input_ticket_user = 0x7f090104;
        public static int input_ticket_password = 0x7f090103;
        public static int profile_status_text = 0x7f09018f;
        public static int txt_active_user = 0x7f090223;
        public static int txt_active_time = 0x7f090222;
        public static int list_plans = 0x7f090115;
        public static int swipe_refresh = 0x7f0901e5;
        public static int list_tickets_user = 0x7f090116;
        public static int profile_username = 0x7f090190;
        public static int profile_password = 0x7f09018e;
        public static int btn_go_profile = 0x7f090070;
        public static int btn_profile_back = 0x7f090074;
        public static int btn_global_back = 0x7f09006f;
        public static int webview_pasarela = 0x7f090235;
        public static int bdv_id = 0x7f090060;
        public static int bdv_phone = 0x7f090062;
        public static int btn_confirm_bdv = 0x7f09006e;
        public static int bdv_nac = 0x7f090061;
        public static int bdv_email = 0x7f09005f;
        public static int btn_pay_biopago = 0x7f090072;
        public static int btn_pay_sypago = 0x7f090073;
        public static int sy_id = 0x7f0901e8;
        public static int sy_phone = 0x7f0901eb;
        public static int sy_nac = 0x7f0901e9;
        public static int sy_email = 0x7f0901e7;
        public static int btn_sy_request_sms = 0x7f090078;
        public static int sy_otp = 0x7f0901ea;
        public static int btn_sy_confirm = 0x7f090077;
        public static int btn_sy_back = 0x7f090076;
        public static int btn_sy_retry = 0x7f090079;
        public static int container_sypago_step1 = 0x7f090097;
        public static int container_sypago_otp = 0x7f090096;
        public static int sy_bank = 0x7f0901e6;
        public static int sy_timer_text = 0x7f0901ec;
        public static int btn_activate_ticket = 0x7f09006d;
        public static int btn_open_ticket_screen = 0x7f090071;
        public static int btn_show_password = 0x7f090075;
        public static int debug_info = 0x7f0900a5;
        public static int header_logo_text = 0x7f0900ef;
        public static int status_bar = 0x7f0901df;
        public static int title_plans_list = 0x7f090210;

        private id() {}
    }
    public static final class array {
        public static int nac_entries = 0x7f030000;
        public static int nac_entries_sy = 0x7f030001;

        private array() {}
    }
    public static final class color {
        public static int gray_text = 0x7f06005f;
        public static int bg_light = 0x7f060021;
        public static int purple_main = 0x7f0603a7;
        public static int blue_sypago = 0x7f060022;
        public static int orange_accent = 0x7f06039e;
        public static int ic_launcher_background = 0x7f060062;

        private color() {}
    }
    public static final class drawable {
        public static int bg_trial_dashed = 0x7f08007b;
        public static int bg_input_manual = 0x7f08007a;
        public static int ic_allaren = 0x7f0800a0;
        public static int allaren_banner_01 = 0x7f0800ed;
        public static int ic_launcher_foreground = 0x7f080096;
        public static int ic_launcher_background = 0x7f080095;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {}
    }
    public static final class style {
        public static int Theme_AllarenApp = 0x7f1102b9;
        public static int Base_Theme_AllarenApp = 0x7f110077;

        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int file_paths = 0x7f130002;
        public static int data_extraction_rules = 0x7f130001;

        private xml() {}
    }
}
