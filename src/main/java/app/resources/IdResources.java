/*
 * Holds named int identifiers as static constants, with no behaviour of its own.
 */
package app.resources;

public final class IdResources {
    /**
     * Values given inline are compile-time constants, copied into every class that uses them at
     * compile time, so changing one here means recompiling those classes.
     */
    public static final int action0 = 2131230726;
    public static final int action_container = 2131230734;
    public static final int action_divider = 2131230736;
    public static final int action_image = 2131230738;
    public static final int action_text = 2131230745;
    public static final int actions = 2131230746;
    public static final int async = 2131230755;
    public static final int blocking = 2131230758;
    public static final int bottom = 2131230759;
    public static final int cancel_action = 2131230768;
    public static final int chronometer = 2131230773;
    public static final int end = 2131230803;
    public static final int end_padder = 2131230804;
    public static final int forever = 2131230815;
    public static final int icon = 2131230822;
    public static final int icon_group = 2131230823;
    public static final int info = 2131230954;
    public static final int italic = 2131230955;
    /**
     * Declared without a value and assigned once in the static block. Because it is not a constant
     * expression, callers read it at run time instead of inlining it, and it cannot serve as a
     * switch case label.
     */
    public static final int jsImageProgress;
    public static final int jsLayoutProgress = 2131230958;
    public static final int left = 2131231038;
    public static final int line1 = 2131231040;
    public static final int line3 = 2131231041;
    public static final int media_actions = 2131231047;
    public static final int none = 2131231057;
    public static final int normal = 2131231058;
    public static final int notification_background = 2131231059;
    public static final int notification_main_column = 2131231060;
    public static final int notification_main_column_container = 2131231061;
    public static final int right = 2131231106;
    public static final int right_icon = 2131231107;
    public static final int right_side = 2131231108;
    public static final int start = 2131231152;
    public static final int status_bar_latest_event_content = 2131231153;
    public static final int tag_transition_group = 2131231159;
    public static final int tag_unhandled_key_event_manager = 2131231160;
    public static final int tag_unhandled_key_listeners = 2131231161;
    public static final int text = 2131231163;
    public static final int text2 = 2131231166;
    public static final int time = 2131231222;
    public static final int title = 2131231223;
    public static final int top = 2131231227;

    static {
        // Runs once when the class is initialized, before any outside read of jsImageProgress.
        jsImageProgress = 2131230957;
    }
}
