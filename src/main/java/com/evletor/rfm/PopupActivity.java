/*
 * Shows a list of items as a swipeable pager with a horizontal thumbnail strip, a footer with the
 * current item's name and type label, a total-duration label and an optional slideshow. onCreate
 * takes the list from the launching intent or from saved state and builds one SelectionList that
 * the thumbnail adapter and the page methods share. It registers for local player broadcasts,
 * which refresh the thumbnails and can move the pager. The PagerListener callbacks, goToPosition
 * and onThumbnailSelected keep currentPosition, the selection, the footer and the control
 * visibility in step. Auto play is a one-second task that reposts itself on the app's main
 * handler, and full screen and orientation are applied before the layout is inflated.
 */
package com.evletor.rfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.usage.UsageTracker;
import app.util.DateUtils;
import app.util.DeviceInfo;
import app.util.ScreenUtils;

import com.evletor.android.rfm.R;
import com.evletor.media.JsMediaPlayer.PlayerAction;
import com.evletor.media.JsMediaPlayer.PlayerState;
import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.adaptive.SelectionList;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.preview.PreviewAdapter;
import com.evletor.rfm.preview.PreviewPagerAdapter;
import com.evletor.rfm.player.ui.PlayControl.PageHolder;
import com.evletor.rfm.player.ui.PlayControl.PagerListener;
import com.evletor.rfm.player.ui.PlayerController;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.view.base.HackyViewPager;

import java.util.Locale;

public class PopupActivity extends FragmentActivity implements PagerListener {

    /**
     * The instance hash in the tag tells log lines from two live instances of this screen apart.
     */
    private final String logTag = "PopupActivity@" + Integer.toHexString(hashCode());

    private PreviewPagerAdapter pagerAdapter;
    private ViewPager pager;

    private RecyclerView thumbnailList;
    private RecyclerView.Adapter thumbnailAdapter;
    /**
     * Only handlePositionIntent reads and writes this. It holds currentPosition as it was at the
     * previous player event.
     */
    private int previousPosition;
    /**
     * Index of the page now shown. goToPosition updates it, and the auto play, footer and
     * player-event logic all read it.
     */
    private int currentPosition;
    private SelectionList playlist;

    private PageHolder currentHolder;
    /**
     * Position of the page whose holder last reported ready, or -1 when no holder is ready.
     */
    private int selectedHolderPosition = -1;
    /**
     * Zero means the thumbnail scroll range has not yet been measured. updateGaugeWidth caches the
     * first positive value here.
     */
    private float scrollRange = 0;

    private View controlsLayout, footerLayout;
    private TextView countdownText;
    private ImageView timerIcon;

    private TextView nameText, pathText;


    /**
     * Duration of auto play delay.
     */
    private int autoPlayDelay;
    /**
     * number of seconds countdown left.
     */
    private int countdown;
    /**
     * Index used in auto play feature.
     */
    private int autoPlayIndex;

    /**
     * Wanted full-screen state. It is read from the intent or saved state, flipped by
     * toggleFullScreen and saved in onSaveInstanceState.
     */
    private boolean fullScreen;
    private ImageView fullscreenButton;
    private ImageView orientationButton;

    private View gaugeBackLayout, gaugeLayout;
    private View prevButton, nextButton;

    /**
     * Counts down the visible seconds and turns the page when the count runs out. It keeps running
     * only while it reposts itself, so stopAutoPlay ends it by removing the pending callback.
     */
    private BackgroundTask countdownRunnable = new BackgroundTask() {
        @Override
        protected void execute() {

            // With a delay of 5, the countdown goes 4, 3, 2, 1, then 0, which resets it to 5 and
            // advances one page. That is one page every 5 seconds. The index wraps to 0 once it
            // reaches the adapter's getCount() value.
            if (--countdown < 1) {
                countdown = autoPlayDelay;
                if (pager.getAdapter().getCount() <= ++autoPlayIndex) {
                    autoPlayIndex = 0;
                }

                pager.setCurrentItem(autoPlayIndex, false);
            }

            countdownText.setText(String.format(Locale.ENGLISH, "%d", countdown));

            // Each tick schedules the next one a second later. Without this repost the countdown
            // would stop after a single step.
            AppLauncher.getInstance().mainHandler.postDelayed(countdownRunnable, 1000L);
        }
    };

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so events only reach a
     * screen whose views exist.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            onPopupEvent(intent);
        }
    };


    /**
     * Saves the new orientation through ScreenUtils and refreshes the rotation icon to match.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onConfigurationChanged: " + newConfig);

        ScreenUtils.storeOrientation(this, newConfig.orientation);
        updateOrientationIcon(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PromptManager.getInstance().init(this);

        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onCreate: " + savedInstanceState);

        // Orientation and full screen are set before setContentView. setupFullScreen also fills
        // the fullScreen field that the icon update further down relies on.
        setupOrientation(savedInstanceState);
        setupFullScreen(savedInstanceState);

        setContentView(R.layout.activity_popup);

        PopupList viewList;
        // On first launch the list and its start position come from the intent. On recreation both
        // come from the bundle that onSaveInstanceState wrote, and the position falls back to 0.
        if (null == savedInstanceState) {
            viewList = (PopupList) getIntent().getSerializableExtra("extra_list");
            currentPosition = viewList.pos;
        } else {
            viewList = (PopupList) savedInstanceState.getSerializable("extra_list");
            currentPosition = savedInstanceState.getInt("extra_position", 0);
        }
        // The list is kept on the shared PopupInstance so that onSaveInstanceState and the
        // progress button can read it back later.
        PopupInstance.getInstance(this).setViewList(viewList);

        final TextView titleText = (TextView) findViewById(R.id.text5);
        titleText.setText(viewList.title);

        // The flag is true when the intent has no "extra_preview" extra or has it set to false. In
        // that case a new AdaptiveFileList is built from the list's paths; otherwise the media
        // source held by PopupInstance is used.
        boolean isPreviewMode = !getIntent().getBooleanExtra("extra_preview", false);
        if (isPreviewMode) {
            playlist = new AdaptiveFileList(this, viewList.paths);
        } else {
            playlist = PopupInstance.getInstance(this).getMediaSource();
        }

        controlsLayout = findViewById(R.id.layout1);
        footerLayout = findViewById(R.id.layoutPlayerFooter);
        nameText = (TextView) findViewById(R.id.textFooterName);
        pathText = (TextView) findViewById(R.id.textFooterPath);
        countdownText = (TextView) findViewById(R.id.text3);
        timerIcon = (ImageView) findViewById(R.id.image7);

        fullscreenButton = (ImageView) findViewById(R.id.imageFullscreen);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
        updateFullScreenIcon(fullScreen);

        orientationButton = (ImageView) findViewById(R.id.imageOrientation);
        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrientation();
            }
        });
        updateOrientationIcon(getResources().getConfiguration().orientation);
        if (getIntent().hasExtra("extra_orientation")) {
            ScreenUtils.setOrientation(this, getIntent().getIntExtra("extra_orientation", getResources().getConfiguration().orientation));
        }

        gaugeBackLayout = findViewById(R.id.layoutGaugeBack);
        gaugeLayout = findViewById(R.id.layoutGauge);

        // The thumbnail adapter and this activity share the same playlist, so selection changes
        // made here show up after notifyDataSetChanged.
        thumbnailAdapter = new PreviewAdapter(this, playlist);

        thumbnailList = (RecyclerView) findViewById(R.id.recycler);
        thumbnailList.setHasFixedSize(true);
        thumbnailList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        thumbnailList.setAdapter(thumbnailAdapter);
        // Every scroll of the thumbnail strip recalculates the position gauge. The state-change
        // callback only passes the call on to super.
        thumbnailList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateGaugeWidth();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // The pager adapter also listens for page changes on its own pager. handlePositionIntent
        // later asks it for the current scroll state.
        pagerAdapter = new PreviewPagerAdapter(this);
        pager = (HackyViewPager)findViewById(R.id.pager);
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setAdapter(pagerAdapter);

        prevButton = findViewById(R.id.image1);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Jumps the thumbnail strip to the first item, not to the previous one. The size
                // check keeps an empty list from scrolling to an invalid position.
                if (0 < playlist.size()) {
                    thumbnailList.smoothScrollToPosition(0);
                }
            }
        });

        nextButton = findViewById(R.id.image2);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (0 < playlist.size()) {
                    // Scrolls the strip to the last item. For a list of 8 items that is position
                    // 7.
                    thumbnailList.smoothScrollToPosition(playlist.size() - 1);
                }
            }
        });

        final ImageView progressButton = (ImageView) findViewById(R.id.image8);
        progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress icon is set first. The launch is then posted to the main handler,
                // so it runs in a later message after this click handler has returned.
                progressButton.setImageResource(R.drawable.js_progress);

                AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {
                    @Override
                    protected void execute() {

                        PopupList viewList = PopupInstance.getInstance(PopupActivity.this).getViewList();
                        // Opens the intro screen for the list's path with CLEAR_TOP and
                        // SINGLE_TOP, which reuse an existing instance at the top of the stack.
                        // finish() then closes this screen.
                        startActivity(new Intent(getApplicationContext(), Navigator.getIntroActivityClass())
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("extra_path", viewList.path));

                        finish();
                    }
                });
            }
        });
        // Visible only in the AdaptiveFileList case chosen above; otherwise the button is hidden
        // but still takes its space.
        progressButton.setVisibility(isPreviewMode ? View.VISIBLE : View.INVISIBLE);


        // With items present, the start item is marked selected, its details fill the footer and
        // the pager opens on it. An empty list skips all three steps.
        if (0 < playlist.length()) {

            playlist.setSelected(currentPosition, true);
            updateFooterInfo(playlist.get(currentPosition));

            pager.setCurrentItem(currentPosition);
        }


        // Auto play needs at least two items to have something to switch to, so with zero or one
        // item the button is hidden.
        boolean hasItems = 1 < playlist.length();
        final View autoPlayButton = findViewById(R.id.layout6);
        autoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cycleAutoPlayDelay();
            }

        });
        autoPlayButton.setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);


        // The label sums getDuration over all items and is shown only when the total is above zero.
        // The loop also records the index of the item now playing in viewList.pos, and the
        // last match wins.
        long duration = 0;
        PlayerController playerController = PopupInstance.getInstance(this).getEngine();
        Item playingItem = playerController.getCurrentItem();
        for (int i = 0; i < playlist.length(); i++) {

            Item item = playlist.get(i);
            duration += item.getDuration();

            if (item.isSameAs(playingItem)) {
                viewList.pos = i;
            }
        }
        // When every item reports a zero duration the total is 0, and the text4 view is left as
        // the layout defines it.
        if (0L < duration) {

            final TextView titleText2 = (TextView) findViewById(R.id.text4);
            titleText2.setText(DateUtils.formatDuration(duration));
        }

        // Registering last means onPopupEvent can only run once both adapters and the pager are in
        // place.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("com.evletor.android.rfm.POPUP_EVENT"));
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate attached: the scroll listener, the broadcast receiver and the
        // page-change listener. It also clears the pager adapter's fragments and PopupInstance's
        // skipped state.
        super.onDestroy();

        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onDestroy");

        thumbnailList.clearOnScrollListeners();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        PopupInstance.getInstance(this).clearSkipped();
        pagerAdapter.clearFragments();
        pager.clearOnPageChangeListeners();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs. setIntent is not called, so getIntent() still returns the intent that started
        // the screen.
        super.onNewIntent(intent);

        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onNewIntent: " + intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onSaveInstanceState: " + outState);

        // These three keys are the ones onCreate and setupFullScreen read back when the activity
        // is recreated.
        outState.putBoolean("extra_full_screen", fullScreen);
        outState.putSerializable("extra_list", PopupInstance.getInstance(this).getViewList());
        outState.putInt("extra_position", currentPosition);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onStart");

        // Starts a usage session under the "v0popup" label. onStop closes the session under the
        // same label.
        PromptManager.getInstance().trackScreen(this, "popup");
        UsageTracker.getInstance().startSession(this, "v0popup");
    }

    @Override
    public void onStop() {
        super.onStop();

        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onStop");

        // Playback is stopped only when the playing item's list is this screen's list and either
        // that list is not marked background or the player cannot replay. For example, a
        // background list with canReplay true keeps playing after the screen stops.
        PopupInstance player = PopupInstance.getInstance(this);
        PlayerController playerController = player.getEngine();

        if (playerController.getCurrentItem() != null) {

            Item playingItem = playerController.getCurrentItem();
            PopupList viewList = playingItem.extras;
            if (player.getViewList().isSameAs(viewList) && (!viewList.background || !player.canReplay())) {

                player.sendCommand(PlayerAction.STOP);
            }
        }
        // Always runs, so a stopped screen holds no pending countdown or keep-screen-on flag, and
        // auto play is off when the screen comes back.
        resetAutoPlay();

        UsageTracker.getInstance().stopSession(this, "v0popup", new UsageTracker.Reporter() {
            @Override
            public void report(String category, String label, long duration) {
                // The event name is built as category_label, for example "a" and "b" give "a_b",
                // and the session duration is passed along with it.
                PromptManager.getInstance().trackEvent(category, label, category + "_" + label, duration);
            }
        });

    }


    /**
     * Updates the orientation button icon for the given orientation.
     */
    private void updateOrientationIcon(int newOrientation) {

        // Both orientations currently show the same rotation icon. Any other orientation value
        // leaves the icon unchanged.
        switch (newOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientationButton.setImageResource(R.drawable.ic_button_screen_rotation);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                orientationButton.setImageResource(R.drawable.ic_button_screen_rotation);
                break;
        }
    }

    /**
     * Toggle auto play interval.
     */
    private void cycleAutoPlayDelay() {

        // Cycles off, then 5 s, then 10 s, then off again. The default branch covers 0 and any
        // other value, so an unexpected delay goes to 5.
        switch (autoPlayDelay) {

            default:
                setAutoPlayDelay(5);
                break;

            case 5:
                setAutoPlayDelay(10);
                break;

            case 10:
                resetAutoPlay();
                break;
        }
    }

    /**
     * Sets duration of auto play, starts count down.
     */
    private void setAutoPlayDelay(int delay) {

        // The timer icon is hidden while a delay is active, and countdownText shows the seconds in
        // its place. resetAutoPlay shows the icon again.
        autoPlayDelay = delay;
        timerIcon.setVisibility(View.INVISIBLE);

        startAutoPlay();
    }

    /**
     * Stops/resumes auto play cycle based on the pager scroll state.
     */
    public void onAutoPlayToggled(int state) {

        // Dragging pauses the countdown, and settling back to idle restarts it from a full delay
        // at the current page. Other scroll states, such as settling, change nothing.
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                stopAutoPlay();
                break;

            case ViewPager.SCROLL_STATE_IDLE:
                // Start countdown
                startAutoPlay();
                break;
        }
    }

    /**
     * Stops the countdown and clears the keep screen on flag.
     */
    private void stopAutoPlay() {

        // With auto play off there is nothing to cancel. autoPlayDelay is left as it is, so a
        // later startAutoPlay can resume with the same delay.
        if (0 < autoPlayDelay) { // 5, 10

            AppLauncher.getInstance().mainHandler.removeCallbacks(countdownRunnable);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Restarts the countdown from the current position and keeps the screen on.
     */
    private void startAutoPlay() {

        if (0 < autoPlayDelay) { // 5, 10

            // Each restart begins a full interval from the page now shown. With a delay of 10 on
            // page 3, the next page turn goes to page 4 after ten ticks.
            countdown = autoPlayDelay;
            autoPlayIndex = currentPosition;

            countdownText.setText(String.format(Locale.ENGLISH, "%d", autoPlayDelay));
            // Removing first leaves at most one pending tick. Posting twice would make the
            // countdown drop by two every second.
            AppLauncher.getInstance().mainHandler.removeCallbacks(countdownRunnable); // just in case!
            AppLauncher.getInstance().mainHandler.postDelayed(countdownRunnable, 1000L);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Updates footer layout background based on whether the selected holder is the current page.
     */
    private void updateFooterBackground() {

        // When no holder is ready, the value is -1, and the footer gets the gradient background
        // for any valid currentPosition.
        if (selectedHolderPosition == currentPosition) {
            footerLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            footerLayout.setBackgroundResource(R.drawable.xml_gradient_bottom);
        }
    }

    /**
     * A null item leaves the previous name and label on screen.
     */
    private void updateFooterInfo(Item item) {

        if (null != item) {

            nameText.setText(item.getDisplayName());
            pathText.setText(item.typeLabel);
        }
    }

    /**
     * Gets called whenever user scrolls thumbnails list view.
     * Updates width of gauge based on scrolled horizontal offset.
     */
    private void updateGaugeWidth() {

        // The range is measured on the first scroll that reports a positive range and is then
        // cached. Later calls only move the position gauge.
        if (0 == scrollRange) {

            scrollRange = thumbnailList.computeHorizontalScrollRange();
            if (1 > scrollRange)
                return;

            // The gauge weight is the visible share of the strip. For example, a range of 4000 and
            // an extent of 1000 give 0.25, which is 250 px of the extent.
            float extent = thumbnailList.computeHorizontalScrollExtent();
            float gaugeWeight = extent / scrollRange;
            float width = gaugeWeight * extent;

            // The weight is floored so the thumb is about 2 px. A range of 1,000,000 with an
            // extent of 1000 gives 1 px, so the weight becomes 2/1000.
            if (2 > width) {
                gaugeWeight = 2 / extent;
            }

            if (RemoteLogger.isActive())
                RemoteLogger.verbose(logTag, "where: range=" + scrollRange + " extent=" + extent + " ratio=" + gaugeWeight +  " width=" + width);
            gaugeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, gaugeWeight));

            // A weight below 1 means the strip is wider than its viewport, so the jump-to-start
            // and jump-to-end buttons are shown.
            if (1.f > gaugeWeight) {
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            } else {
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            }
        }

        // The offset as a share of the range sizes the filler in front of the gauge. With an
        // offset of 1500 over a range of 4000 the weight is 0.375.
        float positionWeight = (float) thumbnailList.computeHorizontalScrollOffset() / scrollRange;
        gaugeBackLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, positionWeight));
    }

    /**
     * Resets/clears all auto play related attributes.
     */
    private void resetAutoPlay() {

        // stopAutoPlay has to run while autoPlayDelay is still above zero; zeroing it first would
        // skip removing the pending tick and the keep-screen-on flag.
        timerIcon.setVisibility(View.VISIBLE);
        countdownText.setText("");

        stopAutoPlay();
        autoPlayDelay = 0;
    }

    /**
     * Gets called by a slideable fragment; hides the controls when it belongs to the current page.
     */
    @Override
    public void onPageChanged(PageHolder holder, int position) {

        // Holders of other pages are ignored. For the current page, its controls are hidden, and
        // the activity's control and footer layouts are hidden only if they are now visible.
        if (currentPosition == position) {

            holder.onHide();

            if (View.VISIBLE == controlsLayout.getVisibility()) {

                controlsLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the given position and scrolls the thumbnails to it.
     */
    public void goToPosition(int position) {

        // The old selection is cleared before the new one is set, so only one thumbnail stays
        // marked. currentPosition changes only after that.
        playlist.deselect(currentPosition);
        playlist.setSelected(position, false);
        currentPosition = position;

        updateFooterInfo(playlist.get(currentPosition));

        // The background is only recomputed while some page holder is ready.
        if (-1 < selectedHolderPosition) {
            updateFooterBackground();
        }

        // A full refresh redraws the changed selection marks before the strip scrolls to the new
        // position.
        thumbnailAdapter.notifyDataSetChanged();
        thumbnailList.smoothScrollToPosition(position);
    }

    public SelectionList getPlaylist() {
        return playlist;
    }

    @Override
    public void onPageReady(PageHolder holder, int position) {
        // Remembers the ready page so that onPageClicked can show or hide its controls. Its
        // controls are shown only when the activity's controls are visible, which keeps the two in
        // step.
        currentHolder = holder;
        selectedHolderPosition = position;

        updateFooterBackground();
        if (View.VISIBLE == controlsLayout.getVisibility()) {
            holder.onShow();
        }
    }

    @Override
    public void onPageStopped(PageHolder holder, int position) {

        // Clearing the holder stops onPageClicked from calling into a page that has stopped. The
        // -1 switches the footer back to the gradient.
        currentHolder = null;
        selectedHolderPosition = -1;
        updateFooterBackground();

        // Controls reappear only through onPageReady, and only if the control layout is visible.
        holder.onHide();
    }

    /**
     * Gets called by slideable fragment whenever user clicks on it, can be evaluated as content click.
     * Toggles visibility state of control views, thus 'player' controls.
     */
    public void onPageClicked(int position) {
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onPageClicked: " + position);

        // The control and footer layouts always toggle together, and the current holder, if any,
        // follows their new state.
        if (View.VISIBLE == controlsLayout.getVisibility()) {
            controlsLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);

            if (null != currentHolder) {
                currentHolder.onHide();
            }
        } else {
            controlsLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);

            if (null != currentHolder) {
                currentHolder.onShow();
            }
        }
    }

    /**
     * Forces the content pager to the given {@code position} and restarts the auto play countdown.
     */
    public void onThumbnailSelected(int position) {
        if (RemoteLogger.isActive()) RemoteLogger.verbose(logTag, "onIconSelected: " + position);

        // The jump is immediate, without a smooth scroll. The countdown restarts only when auto
        // play is active.
        pager.setCurrentItem(position, false);

        startAutoPlay();
    }

    /**
     * Moves to the position carried by the intent when the pager is idle, auto play is off
     * and the current position has not changed since the previous event.
     */
    private void handlePositionIntent(Intent intent) {

        // The jump is taken only while the user is not moving through pages: the position is
        // unchanged since the last event, auto play is off and the pager is idle. After any change
        // of currentPosition, the first event only updates previousPosition.
        if ((currentPosition == previousPosition)
                && (0 == autoPlayDelay)
                && (pagerAdapter.getScrollState() == ViewPager.SCROLL_STATE_IDLE)) {

            int position = intent.getIntExtra("position", -1);
            // The jump also needs a different position whose item uri equals the intent's "uri"
            // extra. For example, on page 3 with an event for position 5 and a matching uri, the
            // screen moves to page 5.
            if ((currentPosition != position) && playlist.get(position).uri.equals(intent.getParcelableExtra("uri"))) {
                onThumbnailSelected(position);
            }
        }
        previousPosition = currentPosition;
    }


    /**
     * Handles player events broadcast to this screen.
     */
    private void onPopupEvent(Intent intent) {

        // A null action becomes empty so the equals check cannot fail. Events without the "this"
        // extra set to true are ignored.
        String action = intent.getAction();
        if (null == action) {
            action = "";
        }
        if (!action.equals("com.evletor.android.rfm.POPUP_EVENT") || !intent.getBooleanExtra("this", false)) {
            return;
        }

        PlayerState state = PlayerState.fromIntent(intent);
        switch (state) {

            // CREATED may move the pager to the playing item and then redraws the thumbnails.
            // ERROR and STOPPED only redraw, and any other state is ignored.
            case CREATED: {
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(logTag, "takeEvent: " + state);
                }
                handlePositionIntent(intent);
                thumbnailAdapter.notifyDataSetChanged();
            }
            break;
            case ERROR:
            case STOPPED: {
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(logTag, "takeEvent: " + state);
                }
                thumbnailAdapter.notifyDataSetChanged();
            }
            break;

            default: {

            }
            break;

        }
    }

    /**
     * Toggles full-screen mode; on devices with the system UI listener the icon is updated there.
     */
    private void toggleFullScreen() {

        // From API 19 the system UI listener set up in setupFullScreen updates the icon, so here
        // it is updated directly only on older devices.
        fullScreen = !fullScreen;
        ScreenUtils.setFullscreen(this, fullScreen);

        if (!DeviceInfo.isApi19OrLater()) {
            updateFullScreenIcon(fullScreen);
        }
    }

    private void setupFullScreen(Bundle bundle) {

        // On first creation the state comes from the intent extra, and after recreation from the
        // saved bundle. Both fall back to false.
        if (null == bundle) {
            fullScreen = getIntent().getBooleanExtra("extra_full_screen", false);
        } else {
            fullScreen = bundle.getBoolean("extra_full_screen", false);
        }

        if (DeviceInfo.isApi19OrLater()) {

            View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    if (DeviceInfo.isApi19OrLater()) {

                        // The result is always the fullScreen field. If it differs from hidden,
                        // fullScreen is passed; if it equals hidden, hidden is that same value.
                        // For example, hidden true with fullScreen false shows the
                        // enter-full-screen icon.
                        boolean hidden = (View.SYSTEM_UI_FLAG_FULLSCREEN & visibility) != 0;
                        updateFullScreenIcon(hidden != fullScreen ? fullScreen : hidden);
                    }
                }
            });
        }
        // Applies the chosen state on every creation, before the layout is inflated.
        ScreenUtils.setFullscreen(this, fullScreen);
    }


    /**
     * True shows the exit-full-screen icon, and false shows the enter-full-screen icon.
     */
    private void updateFullScreenIcon(boolean fullscreen) {

        if (fullscreen) {
            fullscreenButton.setImageResource(R.drawable.ic_button_fullscreen_exit);
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_button_fullscreen);
        }
    }

    /**
     * ScreenUtils picks the opposite of the current orientation.
     */
    private void toggleOrientation() {
        ScreenUtils.invertCurrentOrientation(this);
    }

    /**
     * Initializes the screen orientation on first creation.
     */
    private void setupOrientation(Bundle savedInstanceState) {

        // Runs only on first creation, so a recreated screen keeps its current orientation. An
        // "extra_orientation" intent extra, applied later in onCreate, can still override it.
        if (null == savedInstanceState) {
            ScreenUtils.initOrientation(this);
        }
    }

}
