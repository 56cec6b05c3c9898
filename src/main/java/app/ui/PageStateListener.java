package app.ui;

/**
 * Told when a page starts loading and when it is ready to be shown.
 */
public interface PageStateListener {
    void onPageReady();

    void onPageLoading();
}
