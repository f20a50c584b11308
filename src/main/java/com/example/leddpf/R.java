package com.example.leddpf;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int btn_height=0x7f040001;
        public static final int text_width=0x7f040000;
    }
    public static final class drawable {
        public static final int bkcolor=0x7f020004;
        public static final int file=0x7f020000;
        public static final int folder=0x7f020001;
        public static final int i00=0x7f020002;
        public static final int ic_launcher=0x7f020003;
    }
    public static final class id {
        public static final int Bright=0x7f08002d;
        public static final int ClearClr=0x7f080012;
        public static final int Send=0x7f080019;
        public static final int Speed=0x7f08002a;
        public static final int TextBright=0x7f08002c;
        public static final int TextSpeed=0x7f080029;
        public static final int TextView01=0x7f080009;
        public static final int app_name=0x7f080002;
        public static final int appassword=0x7f080007;
        public static final int checkBox1=0x7f08002f;
        public static final int colorPad1=0x7f080010;
        public static final int datnum=0x7f080037;
        public static final int doodleView1=0x7f08000f;
        public static final int editText1=0x7f080018;
        public static final int editText2=0x7f080014;
        public static final int editText3=0x7f080015;
        public static final int fdButtonCancel=0x7f080023;
        public static final int fdButtonCreate=0x7f080024;
        public static final int fdButtonNew=0x7f08001e;
        public static final int fdButtonSelect=0x7f08001f;
        public static final int fdEditTextFile=0x7f080022;
        public static final int fdLinearLayoutCreate=0x7f080020;
        public static final int fdLinearLayoutList=0x7f080003;
        public static final int fdLinearLayoutList2=0x7f080008;
        public static final int fdLinearLayoutSelect=0x7f08001d;
        public static final int fdrowimage=0x7f080026;
        public static final int fdrowtext=0x7f080027;
        public static final int height=0x7f080032;
        public static final int icon=0x7f080001;
        public static final int imageButton1=0x7f08001b;
        public static final int ipaddress=0x7f080035;
        public static final int linearLayout1=0x7f080011;
        public static final int linearLayout2=0x7f080016;
        public static final int menu_settings=0x7f080036;
        public static final int ok=0x7f08000d;
        public static final int open=0x7f08001a;
        public static final int password=0x7f08000c;
        public static final int path=0x7f080025;
        public static final int relativeLayout01=0x7f08001c;
        public static final int scrollView1=0x7f080028;
        public static final int seekBar2=0x7f08002b;
        public static final int seekBar3=0x7f08002e;
        public static final int selectPicture=0x7f080030;
        public static final int slaveid=0x7f080034;
        public static final int spinner1=0x7f080005;
        public static final int spinner2=0x7f080033;
        public static final int ssid=0x7f08000a;
        public static final int textView1=0x7f080013;
        public static final int textView2=0x7f080004;
        public static final int textView3=0x7f080017;
        public static final int textView4=0x7f080006;
        public static final int textView5=0x7f08000b;
        public static final int textViewFilename=0x7f080021;
        public static final int upgrade=0x7f08000e;
        public static final int width=0x7f080031;
        public static final int workspace=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int app_item=0x7f030001;
        public static final int config=0x7f030002;
        public static final int doodle=0x7f030003;
        public static final int file_dialog_main=0x7f030004;
        public static final int file_dialog_row=0x7f030005;
        public static final int setting=0x7f030006;
        public static final int slave_row=0x7f030007;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int bright=0x7f050016;
        public static final int cancel=0x7f050008;
        public static final int cant_read_folder=0x7f050004;
        public static final int clear=0x7f050010;
        public static final int create=0x7f050009;
        public static final int doodle=0x7f05000f;
        public static final int file_name=0x7f050007;
        public static final int font_size=0x7f05001d;
        public static final int height=0x7f05001b;
        public static final int location=0x7f050003;
        public static final int menu_config=0x7f05000c;
        public static final int menu_dhcpinfo=0x7f05000e;
        public static final int menu_settings=0x7f050002;
        public static final int menu_wifiinfo=0x7f05000d;
        public static final int menu_wlan=0x7f05000b;
        public static final int name_of_controller=0x7f050014;
        public static final int nnew=0x7f050005;
        public static final int no_data=0x7f05000a;
        public static final int ok=0x7f050022;
        public static final int open=0x7f050020;
        public static final int password=0x7f050013;
        public static final int pos=0x7f05001e;
        public static final int rgb_order=0x7f050019;
        public static final int sculpt=0x7f05001c;
        public static final int select=0x7f050006;
        public static final int select_dat_file_icon=0x7f050018;
        public static final int send=0x7f050011;
        public static final int single_file_play=0x7f050017;
        public static final int speed=0x7f050015;
        public static final int text=0x7f05001f;
        public static final int title_activity_main=0x7f050001;
        public static final int upgrade=0x7f050021;
        public static final int width=0x7f05001a;
        public static final int wlan_ap=0x7f050012;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
