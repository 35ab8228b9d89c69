package com.weltavel.android.preference;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int align_entries=0x7f060000;
        public static final int align_values=0x7f060001;
        public static final int position_entries=0x7f060004;
        public static final int position_values=0x7f060005;
        public static final int rows_entries=0x7f060002;
        public static final int rows_values=0x7f060003;
    }
    public static final class attr {
        public static final int color=0x7f010000;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int call=0x7f020001;
        public static final int callbkg=0x7f020002;
        public static final int clockbkg=0x7f020003;
        public static final int readybkg=0x7f020004;
        public static final int stop=0x7f020005;
        public static final int vol_0=0x7f020006;
        public static final int vol_1=0x7f020007;
        public static final int vol_2=0x7f020008;
        public static final int vol_3=0x7f020009;
        public static final int vol_4=0x7f02000a;
        public static final int vol_5=0x7f02000b;
        public static final int volumebkg=0x7f02000c;
    }
    public static final class id {
        public static final int blue=0x7f070007;
        public static final int blueLabel=0x7f070006;
        public static final int buttonDefault=0x7f070009;
        public static final int buttonDonate=0x7f070008;
        public static final int green=0x7f070005;
        public static final int greenLabel=0x7f070004;
        public static final int mixer=0x7f070000;
        public static final int red=0x7f070003;
        public static final int redLabel=0x7f070002;
        public static final int swatch=0x7f070001;
    }
    public static final class layout {
        public static final int cwac_colormixer_activity=0x7f030000;
        public static final int cwac_colormixer_main=0x7f030001;
        public static final int pref=0x7f030002;
    }
    public static final class string {
        public static final int align=0x7f050024;
        public static final int app_name=0x7f050005;
        public static final int application_description=0x7f050009;
        public static final int autoscreenoff=0x7f05002e;
        public static final int autoscreenoffdisabled=0x7f050030;
        public static final int autoscreenoffenabled=0x7f05002f;
        public static final int border=0x7f050026;
        public static final int buttonHints=0x7f05003f;
        public static final int buttonHintsDisabled=0x7f050041;
        public static final int buttonHintsEnabled=0x7f050040;
        public static final int callScreen=0x7f050036;
        public static final int callScreenDisabled=0x7f050039;
        public static final int callScreenEnabled=0x7f050038;
        public static final int category_clock=0x7f05002a;
        public static final int category_contact=0x7f05001f;
        public static final int category_extra=0x7f050034;
        public static final int category_extra_summary=0x7f050035;
        public static final int category_group=0x7f05001d;
        public static final int category_phone=0x7f05001e;
        public static final int category_photo=0x7f05001c;
        public static final int clockMode=0x7f05002b;
        public static final int clockmodedisabled=0x7f05002d;
        public static final int clockmodeenabled=0x7f05002c;
        public static final int color=0x7f050020;
        public static final int contactnamedisabled=0x7f050017;
        public static final int contactnameenabled=0x7f050016;
        public static final int cwac_colormixer_blue=0x7f050002;
        public static final int cwac_colormixer_cancel=0x7f050004;
        public static final int cwac_colormixer_green=0x7f050001;
        public static final int cwac_colormixer_red=0x7f050000;
        public static final int cwac_colormixer_set=0x7f050003;
        public static final int displaycontactname=0x7f050015;
        public static final int displayphoto=0x7f050012;
        public static final int donate=0x7f05001b;
        public static final int enabled=0x7f05000f;
        public static final int fontSize=0x7f050021;
        public static final int groupnamesdisabled=0x7f050011;
        public static final int groupnamesenabled=0x7f050010;
        public static final int groupsdisabled=0x7f05001a;
        public static final int groupsenabled=0x7f050019;
        public static final int inCallVolume=0x7f050037;
        public static final int inCallVolumeDisabled=0x7f05003b;
        public static final int inCallVolumeEnabled=0x7f05003a;
        public static final int intent_preferences=0x7f050007;
        public static final int intent_service=0x7f050008;
        public static final int lastCalls=0x7f05003c;
        public static final int lastCallsDisabled=0x7f05003e;
        public static final int lastCallsEnabled=0x7f05003d;
        public static final int optimizeTransfer=0x7f050044;
        public static final int optimizeTransferSummary=0x7f050045;
        public static final int photoSize=0x7f050023;
        public static final int photodisabled=0x7f050014;
        public static final int photoenabled=0x7f050013;
        public static final int pluginname=0x7f050006;
        public static final int position=0x7f050022;
        public static final int pref_name=0x7f05000b;
        public static final int restore=0x7f050028;
        public static final int restore_text=0x7f050029;
        public static final int rows=0x7f050025;
        public static final int service_name=0x7f05000a;
        public static final int showgroupnames=0x7f05000e;
        public static final int sizedecrease=0x7f050027;
        public static final int summary_exclude_preference=0x7f050043;
        public static final int summary_group_preference=0x7f05000d;
        public static final int title_exclude_preference=0x7f050042;
        public static final int title_group_preference=0x7f05000c;
        public static final int usegroups=0x7f050018;
        public static final int vibrate=0x7f050031;
        public static final int vibratedisabled=0x7f050033;
        public static final int vibrateenabled=0x7f050032;
    }
    public static final class styleable {
        public static final int[] ColorMixer={ 0x7f010000 };
        public static final int ColorMixer_color=0;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
