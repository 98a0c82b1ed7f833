/*
 * Declares integer constants named after drawable resources. Because they are static final
 * primitives, Java inlines their values into the classes that reference them, so any code using
 * them must be recompiled whenever a value here changes.
 */
package app.res;

public final class Drawables {
	public static final int abc_vector_test = 2131230804;
    public static final int notification_action_background = 2131231014;
    public static final int notification_bg = 2131231015;
    public static final int notification_bg_low = 2131231016;
    public static final int notification_bg_low_normal = 2131231017;
    public static final int notification_bg_low_pressed = 2131231018;
    public static final int notification_bg_normal = 2131231019;
    public static final int notification_bg_normal_pressed = 2131231020;
    public static final int notification_icon_background = 2131231021;
    public static final int notification_template_icon_bg = 2131231022;
    public static final int notification_template_icon_low_bg = 2131231023;
    public static final int notification_tile_bg = 2131231024;
    public static final int notify_panel_notification_icon_bg = 2131231025;
}
