/*
 * Holds string identifiers; PackageUtils passes href_market and href_store to Context.getString
 * and appends a package name to the result.
 */
package app.resources;

public final class StringResources {
    public static final int href_blank = 2131689604;
    public static final int href_market;
    public static final int href_store;
    public static final int jsProgress = 2131689613;
    public static final int status_bar_notification_info_overflow = 2131689752;

    static {
        href_market = 2131689605;
        href_store = 2131689606;
    }
}
