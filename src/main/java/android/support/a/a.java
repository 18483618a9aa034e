/*
 * Maps resource names to the integer identifiers used to look up resources, grouped into nested
 * holder classes by resource type: strings, layouts, integers, view ids, drawables, dimensions,
 * colors and styleable attribute sets. Callers read these constants and pass them to resource and
 * view lookups, and nothing here holds state beyond the constants. A field given its value inline
 * is a compile-time constant that the compiler copies into calling code. A field assigned in a
 * static block is read at run time when its holder class initializes, so changing an inline value
 * means recompiling every caller.
 */
package android.support.a;

public final class a
{
    /**
     * Holds one string identifier, set in the static block, so readers load it at run time instead
     * of inlining it.
     */
    public static final class string
    {
        public static final int status_bar_notification_info_overflow;

        static {
            status_bar_notification_info_overflow = 2131230747;
        }
    }
    
    /**
     * Layout identifiers: the first three are inline constants and the other three are filled in
     * by the static block below.
     */
    public static final class layout
    {
        public static final int notification_template_icon_group = 2130903113;
        public static final int notification_template_part_chronometer = 2130903117;
        public static final int notification_template_part_time = 2130903118;
        public static final int notification_action;
        public static final int notification_action_tombstone;
        public static final int notification_template_custom_big;

        static {
            notification_action = 2130903104;
            notification_action_tombstone = 2130903105;
            notification_template_custom_big = 2130903112;
        }
    }
    
    /**
     * A single integer resource identifier, assigned during class initialization instead of being
     * declared as a constant.
     */
    public static final class integer
    {
        public static final int status_bar_notification_info_maxnum;

        static {
            status_bar_notification_info_maxnum = 2131558410;
        }
    }
    
    /**
     * View identifiers used to find child views by id: six are inline constants and the remaining
     * nineteen are assigned in the static block.
     */
    public static final class id
    {
        public static final int icon_group = 2131689772;
        public static final int normal = 2131689580;
        public static final int async = 2131689614;
        public static final int blocking = 2131689615;
        public static final int italic = 2131689617;
        public static final int right_icon;
        public static final int line3;
        public static final int right_side;
        public static final int info;
        public static final int notification_main_column;
        public static final int notification_main_column_container;
        public static final int action_divider;
        public static final int action_image;
        public static final int time;
        public static final int title;
        public static final int actions;
        public static final int text;
        public static final int icon;
        public static final int line1;
        public static final int text2;
        public static final int chronometer;
        public static final int action_container;
        public static final int action_text;
        public static final int notification_background;
        public static final int forever = 2131689616;

        static {
            // Each blank final declared above must be assigned exactly once here or the class
            // fails to compile; the order of the assignments does not matter.
            action_container = 2131689755;
            action_divider = 2131689762;
            action_image = 2131689756;
            action_text = 2131689757;
            actions = 2131689771;
            chronometer = 2131689767;
            icon = 2131689648;
            info = 2131689768;
            line1 = 2131689504;
            line3 = 2131689505;
            notification_background = 2131689770;
            notification_main_column = 2131689764;
            notification_main_column_container = 2131689763;
            right_icon = 2131689769;
            right_side = 2131689765;
            text = 2131689527;
            text2 = 2131689528;
            time = 2131689766;
            title = 2131689534;
        }
    }
    
    /**
     * Drawable identifiers: seven are inline constants and five are assigned in the static block.
     */
    public static final class drawable
    {
        public static final int notification_tile_bg = 2130837655;
        public static final int notification_template_icon_bg;
        public static final int notify_panel_notification_icon_bg = 2130837656;
        public static final int notification_action_background = 2130837647;
        public static final int notification_bg_normal_pressed = 2130837653;
        public static final int notification_bg_normal = 2130837652;
        public static final int notification_icon_background;
        public static final int notification_template_icon_low_bg;
        public static final int notification_bg_low_normal = 2130837650;
        public static final int notification_bg_low_pressed = 2130837651;
        public static final int notification_bg;
        public static final int notification_bg_low;

        static {
            notification_bg = 2130837648;
            notification_bg_low = 2130837649;
            notification_icon_background = 2130837654;
            notification_template_icon_bg = 2130837673;
            notification_template_icon_low_bg = 2130837674;
        }
    }
    
    /**
     * Dimension identifiers passed to resource lookups to get sizes: twelve are inline constants
     * and eight are assigned below.
     */
    public static final class dimen
    {
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_control_corner_material = 2131361903;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_big_circle_margin;
        public static final int notification_top_pad_large_text;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_subtext_size;
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int notification_top_pad;
        public static final int notification_large_icon_width;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_right_icon_size;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_content_margin_start = 2131361820;
        public static final int compat_button_padding_horizontal_material = 2131361901;

        static {
            notification_big_circle_margin = 2131361970;
            notification_large_icon_width = 2131361972;
            notification_right_icon_size = 2131361973;
            notification_small_icon_background_padding = 2131361974;
            notification_small_icon_size_as_large = 2131361975;
            notification_subtext_size = 2131361976;
            notification_top_pad = 2131361977;
            notification_top_pad_large_text = 2131361978;
        }
    }
    
    /**
     * Color identifiers; only notification_action_color_filter is assigned at class
     * initialization.
     */
    public static final class color
    {
        public static final int secondary_text_default_material_light = 2131624235;
        public static final int ripple_material_light = 2131624233;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int notification_action_color_filter;

        static {
            notification_action_color_filter = 2131623936;
        }
    }
    
    /**
     * Attribute sets for styled-attribute lookups. Each int[] lists attribute identifiers, and
     * each int constant is an index into the matching array and into the TypedArray a lookup with
     * that array returns.
     */
    public static final class styleable
    {
        public static final int[] FontFamilyFont;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamilyFont_font;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderQuery;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamilyFont_fontStyle;
        public static final int[] FontFamily;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamilyFont_fontWeight;
        
        static {
            // FontFamilyFont indices run from 0 to 2 over its three-element array, so
            // FontFamilyFont_font = 1 reads the second value.
            FontFamilyFont_font = 1;
            FontFamilyFont_fontStyle = 0;
            FontFamilyFont_fontWeight = 2;
            // FontFamily indices cover 0 to 5, one for each entry of the six-element array; for
            // example, FontFamily_fontProviderCerts = 3 selects the fourth attribute. Reordering
            // either array without updating these indices makes lookups read the wrong attribute.
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 3;
            FontFamily_fontProviderFetchStrategy = 4;
            FontFamily_fontProviderFetchTimeout = 5;
            FontFamily_fontProviderPackage = 1;
            FontFamily_fontProviderQuery = 2;
            FontFamily = new int[] { 2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308 };
            FontFamilyFont = new int[] { 2130772309, 2130772310, 2130772311 };
        }
    }
}
