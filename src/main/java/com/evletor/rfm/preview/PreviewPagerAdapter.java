/*
 * Supplies one PreviewFragment per playlist entry to a ViewPager and also handles that pager's
 * page events. The FragmentStatePagerAdapter base creates pages through getItem and saves or
 * removes their state. instantiateItem and destroyItem mirror the live pages into a position-keyed
 * SparseArray and a list of positions, and clearFragments empties both. Page selection is
 * forwarded to activity.goToPosition, and each scroll state is stored and passed to
 * onAutoPlayToggled.
 */
package com.evletor.rfm.preview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import app.logging.RemoteLogger;

import com.evletor.rfm.PopupActivity;

import java.util.ArrayList;
import java.util.List;

public class PreviewPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    private final String tag = "PopupPagerAdapter@" + Integer.toHexString(hashCode());
    private final PopupActivity activity;
    /**
     * Filled in instantiateItem and emptied in destroyItem or clearFragments.
     */
    private final SparseArray<PreviewFragment> fragments = new SparseArray<>();
    private final List<Integer> positions = new ArrayList<>();
    /**
     * -1 means no page has been selected yet.
     */
    private int selectedPosition = -1;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public PreviewPagerAdapter(final PopupActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The count is read from the playlist each time, with no cached copy.
        return activity.getPlaylist().size();
    }

    @Override
    public Fragment getItem(final int position) {
        // The base calls this only when it has no existing fragment for the position, and
        // newInstance puts the position in the fragment's arguments.
        return PreviewFragment.newInstance(position);
    }

    @Override
    public void onPageScrolled(final int position, final float positionPercent, final int positionPx) {
    }

    @Override
    public void onPageSelected(final int position) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onPageSelected: " + selectedPosition + "->" + position);
        }
        selectedPosition = position;
        activity.goToPosition(position);
    }

    public void clearFragments() {
        fragments.clear();
        positions.clear();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        scrollState = state;
        // The ViewPager state constant is passed on unchanged, and getScrollState returns it
        // afterwards.
        activity.onAutoPlayToggled(state);
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The base returns either an existing fragment or one made by getItem. The cast holds
        // because getItem only creates PreviewFragment.
        final PreviewFragment f = (PreviewFragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        positions.add(position);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "instantiateItem: " + position + "/" + fragments.size());
        }
        return f;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        fragments.remove(position);
        // The cast selects remove(Object), so the matching value is removed rather than the entry
        // at that index. With positions [3, 4], destroying page 3 leaves [4], whereas remove(3) by
        // index would go out of bounds.
        positions.remove((Object) position);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "destroyItem: " + position + "/" + fragments.size());
        }
        // The local records are cleared before the base removes the fragment and saves its state.
        super.destroyItem(container, position, object);
    }
}
