package info.quavatia.opendemtracker;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int dwd_logo=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon_last=0x7f020002;
        public static final int icon_old=0x7f020003;
        public static final int icon_verkehr=0x7f020004;
        public static final int mapzen_logo=0x7f020005;
    }
    public static final class id {
        public static final int button1=0x7f05000d;
        public static final int button2=0x7f050011;
        public static final int button3=0x7f05000e;
        public static final int button4=0x7f050010;
        public static final int button5=0x7f05000f;
        public static final int dwd_logo=0x7f050018;
        public static final int editText=0x7f05000b;
        public static final int editTextFile=0x7f05001a;
        public static final int helpView=0x7f050000;
        public static final int linearLayout1=0x7f05000c;
        public static final int linearLayout10=0x7f05001f;
        public static final int linearLayout2=0x7f050012;
        public static final int linearLayout3=0x7f050017;
        public static final int linearLayout5=0x7f050015;
        public static final int mapzen_logo=0x7f050019;
        public static final int poweredByLabel=0x7f050016;
        public static final int progressBar1=0x7f050013;
        public static final int progressBar2=0x7f050020;
        public static final int progressBarText1=0x7f050014;
        public static final int progressBarText2=0x7f050021;
        public static final int saveBoth=0x7f05001e;
        public static final int saveLocal=0x7f05001c;
        public static final int saveServer=0x7f05001d;
        public static final int tableLayout1=0x7f050001;
        public static final int textLabelHeight=0x7f050006;
        public static final int textLabelHeightEdit=0x7f05000a;
        public static final int textLabelLatitude=0x7f050002;
        public static final int textLabelLongitude=0x7f050004;
        public static final int textLabelheightInputType=0x7f050008;
        public static final int textViewHeight=0x7f050007;
        public static final int textViewHeightInputType=0x7f050009;
        public static final int textViewLatitude=0x7f050003;
        public static final int textViewLongitude=0x7f050005;
        public static final int verticalLayout1=0x7f05001b;
    }
    public static final class layout {
        public static final int help=0x7f030000;
        public static final int main=0x7f030001;
        public static final int save=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int exit=0x7f040004;
        public static final int height=0x7f04000f;
        public static final int heightEdit=0x7f040011;
        public static final int heightInputType=0x7f040010;
        public static final int help=0x7f040002;
        public static final int latitude=0x7f04000d;
        public static final int longitude=0x7f04000c;
        public static final int map=0x7f040012;
        public static final int noGPS=0x7f04000e;
        public static final int ok=0x7f040005;
        public static final int pleaseWaitDevice=0x7f040015;
        public static final int pleaseWaitServer=0x7f040016;
        public static final int poweredBy=0x7f040014;
        public static final int save=0x7f040003;
        public static final int saveBoth=0x7f040008;
        public static final int saveDialogTitel=0x7f040009;
        public static final int saveExtern=0x7f04000b;
        public static final int saveIntern=0x7f04000a;
        public static final int saveLocal=0x7f040006;
        public static final int saveServer=0x7f040007;
        public static final int start=0x7f040001;
        public static final int stationEdit=0x7f040013;
    }
}
