package app.norremex.tasbeeh;

public final class R {
    public static final class layout {
        public static final int prayer_aqua = 0x7f040000;
        public static final int prayer_pearl = 0x7f040001;
        public static final int prayer_tide = 0x7f040002;
        public static final int prayer_twilight = 0x7f040003;
        public static final int prayer_widget = 0x7f040004;
    }

    public static final class xml {
        public static final int prayer_aqua = 0x7f080000;
        public static final int prayer_pearl = 0x7f080001;
        public static final int prayer_tide = 0x7f080002;
        public static final int prayer_twilight = 0x7f080003;
        public static final int prayer_widget = 0x7f080004;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int prayer_widget_name = 0x7f070001;
    }

    public static final class id {
        public static final int widget_asr = 0x7f030000;
        public static final int widget_asr_name = 0x7f030001;
        public static final int widget_countdown = 0x7f030002;
        public static final int widget_date = 0x7f030003;
        public static final int widget_dhuhr = 0x7f030004;
        public static final int widget_dhuhr_name = 0x7f030005;
        public static final int widget_fajr = 0x7f030006;
        public static final int widget_fajr_name = 0x7f030007;
        public static final int widget_heading = 0x7f030008;
        public static final int widget_isha = 0x7f030009;
        public static final int widget_isha_name = 0x7f03000a;
        public static final int widget_maghrib = 0x7f03000b;
        public static final int widget_maghrib_name = 0x7f03000c;
        public static final int widget_next = 0x7f03000d;
        public static final int widget_root = 0x7f03000e;
        public static final int widget_sunrise = 0x7f03000f;
        public static final int widget_sunrise_name = 0x7f030010;
    }

    public static final class raw {
        public static final int prayer_azan = 0x7f060000;
        public static final int prayer_beep = 0x7f060001;
    }

    public static final class mipmap {
        public static final int truth_pro = 0x7f050000;
    }

    public static final class drawable {
        public static final int edit_location = 0x7f020000;
        public static final int frame_pearl = 0x7f020001;
        public static final int frame_tide = 0x7f020002;
        public static final int frame_twilight = 0x7f020003;
        public static final int glass_pearl = 0x7f020004;
        public static final int glass_tide = 0x7f020005;
        public static final int glass_twilight = 0x7f020006;
        public static final int ic_prayer_alert = 0x7f020007;
        public static final int ic_vibration_off = 0x7f020008;
        public static final int ic_vibration_on = 0x7f020009;
        public static final int nav_glass = 0x7f02000a;
        public static final int nav_prayers = 0x7f02000b;
        public static final int nav_progress = 0x7f02000c;
        public static final int nav_quran = 0x7f02000d;
        public static final int nav_saved = 0x7f02000e;
        public static final int nav_tasbeeh = 0x7f02000f;
        public static final int setup_background = 0x7f020010;
        public static final int setup_glass = 0x7f020011;
        public static final int norremex = 0x7f020012;
        public static final int truth_pro_icon = 0x7f020013;
        public static final int well_pearl = 0x7f020014;
        public static final int well_tide = 0x7f020015;
        public static final int well_twilight = 0x7f020016;
        public static final int widget_aqua = 0x7f020017;
        public static final int widget_background = 0x7f020018;
    }

    public static final class color {
        public static final int truth_pro_icon_green = 0x7f010000;
    }
}
