package com.mx32.main.ucmobile;

public final class R {
    public static final class drawable { public static final int ic_launcher = 0x7f020000; }
    public static final class id { public static final int notification_text = 0x7f030003;
        public static final int notification_title = 0x7f030004; public static final int notification_bar_image = 0x7f030000;
        public static final int upush_notification1=0x7f030005, upush_notification2=0x7f030006,
                notification_large_icon1=0x7f030001, notification_large_icon2=0x7f030002; }
    public static final class mipmap { public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001; }
    public static final class xml { public static final int network_security_config = 0x7f070001;
        public static final int nfc_tech_filter = 0x7f070002;
        public static final int file_paths = 0x7f070000; }
    public static final class string { public static final int app_name = 0x7f050000;
        public static final int hello_world = 0x7f050001; public static final int umeng_appkey=0x7f050002;
        public static final int umeng_secret=0x7f050003; public static final int wxAppId=0x7f050004; }
    public static final class color { public static final int accent=0x7f010000, primary=0x7f010003, primary_dark=0x7f010004,
            primary_text=0x7f010006, secondary_text=0x7f010007, primary_light=0x7f010005, divider=0x7f010001, icons=0x7f010002; }
    public static final class style { public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001; }
    public static final class layout { public static final int activity_app = 0x7f040000;
        public static final int upush_notification=0x7f040002, upush_bar_image_notification=0x7f040001; }
}
