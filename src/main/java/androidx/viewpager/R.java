package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 0x7f10013b;
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = {
            16843173, 16843551, 16844359, 2130903087, 2130903744};
        public static int[] FontFamily = {
            2130903617, 2130903618, 2130903619, 2130903620, 2130903621, 2130903622,
                2130903623, 2130903624};
        public static int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130903615,
                2130903625, 2130903626,
                2130903627, 2130904449};
        public static int[] GradientColor = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049,
                16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Compat_Notification = 0x7f11022c;
        public static int TextAppearance_Compat_Notification_Info = 0x7f11022d;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f11022e;
        public static int TextAppearance_Compat_Notification_Time = 0x7f11022f;
        public static int TextAppearance_Compat_Notification_Title = 0x7f110230;
        public static int Widget_Compat_NotificationActionContainer = 0x7f110446;
        public static int Widget_Compat_NotificationActionText = 0x7f110447;
    }

    public static final class layout {
        private layout() {
        }

        public static int notification_action = 0x7f0b007a;
        public static int notification_action_tombstone = 0x7f0b007b;
        public static int notification_template_custom_big = 0x7f0b007c;
        public static int notification_template_icon_group = 0x7f0b007d;
        public static int notification_template_part_chronometer = 0x7f0b007e;
        public static int notification_template_part_time = 0x7f0b007f;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 0x7f090048;
    }

    public static final class id {
        private id() {
        }

        public static int action_container = 0x7f08003c;
        public static int action_divider = 0x7f08003e;
        public static int action_image = 0x7f08003f;
        public static int action_text = 0x7f080045;
        public static int actions = 0x7f080046;
        public static int async = 0x7f080065;
        public static int blocking = 0x7f080074;
        public static int chronometer = 0x7f080091;
        public static int forever = 0x7f0800f8;
        public static int icon = 0x7f080111;
        public static int icon_group = 0x7f080112;
        public static int info = 0x7f08011b;
        public static int italic = 0x7f08011f;
        public static int line1 = 0x7f08012d;
        public static int line3 = 0x7f08012e;
        public static int normal = 0x7f08018a;
        public static int notification_background = 0x7f08018c;
        public static int notification_main_column = 0x7f08018d;
        public static int notification_main_column_container = 0x7f08018e;
        public static int right_icon = 0x7f0801c3;
        public static int right_side = 0x7f0801c4;
        public static int tag_transition_group = 0x7f08022c;
        public static int tag_unhandled_key_event_manager = 0x7f08022d;
        public static int tag_unhandled_key_listeners = 0x7f08022e;
        public static int text = 0x7f080230;
        public static int text2 = 0x7f080231;
        public static int time = 0x7f080240;
        public static int title = 0x7f080241;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_action_background = 0x7f070144;
        public static int notification_bg = 0x7f070145;
        public static int notification_bg_low = 0x7f070146;
        public static int notification_bg_low_normal = 0x7f070147;
        public static int notification_bg_low_pressed = 0x7f070148;
        public static int notification_bg_normal = 0x7f070149;
        public static int notification_bg_normal_pressed = 0x7f07014a;
        public static int notification_icon_background = 0x7f07014b;
        public static int notification_template_icon_bg = 0x7f07014d;
        public static int notification_template_icon_low_bg = 0x7f07014e;
        public static int notification_tile_bg = 0x7f07014f;
        public static int notify_panel_notification_icon_bg = 0x7f070150;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 0x7f06005c;
        public static int compat_button_inset_vertical_material = 0x7f06005d;
        public static int compat_button_padding_horizontal_material = 0x7f06005e;
        public static int compat_button_padding_vertical_material = 0x7f06005f;
        public static int compat_control_corner_material = 0x7f060060;
        public static int compat_notification_large_icon_max_height = 0x7f060061;
        public static int compat_notification_large_icon_max_width = 0x7f060062;
        public static int notification_action_icon_size = 0x7f060456;
        public static int notification_action_text_size = 0x7f060457;
        public static int notification_big_circle_margin = 0x7f060458;
        public static int notification_content_margin_start = 0x7f060459;
        public static int notification_large_icon_height = 0x7f06045a;
        public static int notification_large_icon_width = 0x7f06045b;
        public static int notification_main_column_padding_top = 0x7f06045c;
        public static int notification_media_narrow_margin = 0x7f06045d;
        public static int notification_right_icon_size = 0x7f06045e;
        public static int notification_right_side_padding_top = 0x7f06045f;
        public static int notification_small_icon_background_padding = 0x7f060460;
        public static int notification_small_icon_size_as_large = 0x7f060461;
        public static int notification_subtext_size = 0x7f060462;
        public static int notification_top_pad = 0x7f060463;
        public static int notification_top_pad_large_text = 0x7f060464;
    }

    public static final class color {
        private color() {
        }

        public static int notification_action_color_filter = 0x7f0503c1;
        public static int notification_icon_bg_color = 0x7f0503c2;
        public static int ripple_material_light = 0x7f0503ce;
        public static int secondary_text_default_material_light = 0x7f0503d0;
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 0x7f03002f;
        public static int font = 0x7f03023f;
        public static int fontProviderAuthority = 0x7f030241;
        public static int fontProviderCerts = 0x7f030242;
        public static int fontProviderFetchStrategy = 0x7f030244;
        public static int fontProviderFetchTimeout = 0x7f030245;
        public static int fontProviderPackage = 0x7f030246;
        public static int fontProviderQuery = 0x7f030247;
        public static int fontStyle = 0x7f030249;
        public static int fontVariationSettings = 0x7f03024a;
        public static int fontWeight = 0x7f03024b;
        public static int ttcIndex = 0x7f030581;
    }
}
