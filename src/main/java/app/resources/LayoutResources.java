/*
 * Holds named int identifiers as static constants for layouts, with no behaviour of its own.
 */
package app.resources;

public final class LayoutResources {
    /**
     * Blank final assigned in the static block, so callers read it at run time rather than
     * inlining it as they do the other constants.
     */
    public static final int js_dialog_progress;
    public static final int js_progress = 2131427420;
    public static final int notification_action = 2131427426;
    public static final int notification_action_tombstone = 2131427427;
    public static final int notification_media_action = 2131427428;
    public static final int notification_media_cancel_action = 2131427429;
    public static final int notification_template_big_media = 2131427430;
    public static final int notification_template_big_media_custom = 2131427431;
    public static final int notification_template_big_media_narrow = 2131427432;
    public static final int notification_template_big_media_narrow_custom = 2131427433;
    public static final int notification_template_custom_big = 2131427434;
    public static final int notification_template_icon_group = 2131427435;
    public static final int notification_template_lines_media = 2131427436;
    public static final int notification_template_media = 2131427437;
    public static final int notification_template_media_custom = 2131427438;
    public static final int notification_template_part_chronometer = 2131427439;
    public static final int notification_template_part_time = 2131427440;

    static {
        // Runs once at class initialization; the field must be assigned exactly once here or the
        // class does not compile.
        js_dialog_progress = 2131427419;
    }
}
