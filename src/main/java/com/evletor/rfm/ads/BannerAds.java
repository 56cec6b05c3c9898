/*
 * Shows house ads from the remote "houses" JSON list as banner views, rotating through the
 * entries. getHouseView loads the list when none is held and checks the launch-period rule, then
 * calls createView. createView applies the show limit, inflates the adhouse layout into the
 * container and attaches a click handler. A click drops the entry from the in-memory list and
 * stores its id so later loads skip it. It also logs tracking events and opens the store page for
 * that id.
 */
package com.evletor.rfm.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.usage.UsageRecord;
import app.usage.UsageTracker;
import app.util.PackageUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.RemoteConfig;
import com.evletor.rfm.prompts.PromptManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows house ads in rotation, from the remote "houses" list.
 */
public class BannerAds
{
    /**
     * One parsed entry. The colours are ARGB ints from Color.parseColor, and iconRes is a drawable
     * id that is 0 when no drawable has that name.
     */
    private class HouseAd
    {
        String id;
        String title;
        String text;
        int iconRes;
        int background;
        int titleColor;
        int textColor;
    }// class

    private static BannerAds instance = new BannerAds();
    private List<HouseAd> ads;

    private BannerAds() {}

    private View createView(final Context context, ViewGroup container) {
        // "v0D003" counts shows; its value before this show both picks the rotation index and is
        // checked against the limit.
        long showCount = UsageTracker.getInstance().getCount(context, "v0D003");
        // isBelowLimit returns true once the count exceeds the limit, and then no view is made.
        if (isBelowLimit(showCount)) return null;

        UsageTracker.getInstance().incrementCount(context, "v0D003", null);
        PromptManager.getInstance().trackEvent("ad", "house_show", "ad_house_show", RemoteConfig.isDebugOverride() ? 1l : 0l);
        // Example: with 3 ads and a show count of 7, index 7 % 3 = 1 is shown; getHouseView has
        // already made sure the list is not empty.
        final HouseAd house = ads.get((int) (showCount % ads.size()));
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.adhouse, container, false);

        // background
        view.setBackgroundColor(house.background);
        // The view is attached before it is filled; the caller gets the same view back to pass
        // later to removeHouseView.
        container.addView(view);

        // icon
        ImageView iconView;
        iconView = (ImageView) view.findViewById(R.id.imageIcon);
        iconView.setImageResource(house.iconRes);

        // title
        TextView textView;
        textView = (TextView) view.findViewById(R.id.textTitle);
        textView.setText(house.title);
        textView.setTextColor(house.titleColor);

        // text
        textView = (TextView) view.findViewById(R.id.textText);
        textView.setText(house.text);
        textView.setTextColor(house.textColor);

        // click listener
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // avoid redundant display
                ads.remove(house);
                // markShown stores the id, so the entry stays out even after the list is reloaded
                // from the remote value.
                markShown(context, house.id);

                // track parameters
                UsageRecord clickRecord =
                        UsageTracker.getInstance().incrementCount(context, "v0D002", null);
                final long showCount = UsageTracker.getInstance().getCount(context, "v0D003");
                // formatPercent combines the show count with the click count into the label
                // appended to the click event.
                String valueLabel = PromptManager.getInstance().formatPercent(
                        showCount, clickRecord.item.count);
                PromptManager.getInstance().trackEvent("ad", "house_click", "ad_house_click=" + clickRecord.item.count + "_" + valueLabel, RemoteConfig.isDebugOverride() ? 1l : 0l);

                // When the store page cannot be opened, a failure event carrying the ad title is
                // tracked.
                if (!PackageUtils.openMarketPage(context, house.id)) {
                    PromptManager.getInstance().trackEvent("ad", "house_fail", "ad_house_fail=" + house.title, null);
                }// if
            }// onClick
        });// setOnClickListener

        return view;
    }// createView

    public static BannerAds getInstance() {
        return instance;
    }

    /**
     * Reads the remote "houses" list while none is held: a JSON array of objects with the HouseAd
     * fields, where icon names a drawable and the colours are "#AARRGGBB". Ids already clicked are
     * left out; an empty value means no house ads.
     */
    private void loadAds(Context context) {
        // The list is reset first, so a missing value or a parse error leaves it empty rather than
        // null; entries parsed before an error are kept.
        ads = new ArrayList<>();
        String houses = RemoteConfig.getRemoteString(RemoteConfig.RemoteKey.houses);
        if (houses.isEmpty()) return;
        try {
            JSONArray list = new JSONArray(houses);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                HouseAd house = new HouseAd();
                house.id = item.getString("id");
                house.title = item.getString("title");
                house.text = item.getString("text");
                house.iconRes = context.getResources().getIdentifier(item.getString("icon"), "drawable",
                        context.getPackageName());
                // Color.parseColor throws IllegalArgumentException for a bad colour string; the
                // catch below handles it like a JSON error and stops parsing the remaining
                // entries.
                house.background = Color.parseColor(item.getString("background"));
                house.titleColor = Color.parseColor(item.getString("titleColor"));
                house.textColor = Color.parseColor(item.getString("textColor"));
                // The stored ids are read and split again for every entry.
                if (!Arrays.asList(PreferenceStore.getInstance().getShownHouseAdIds(context).split(";")).contains(house.id)) ads.add(house);
            }
        } catch (JSONException | IllegalArgumentException e) {
            RemoteLogger.warn("BannerAds", e);
        }
    }

    public View getHouseView(Context context, ViewGroup container) {
        // Reloads whenever the list is empty, so once every held ad has been clicked the remote
        // list is read again, minus the stored ids.
        if (null == ads || ads.isEmpty()) loadAds(context);
        final boolean validArgs =
                null != ads && ads.size() > 0
                && null != container && isHouseTurn(context);
        return validArgs
                ? createView(context, container)
                : null;
    }

    /**
     * Returns null after removal, so callers can assign the result back to their field; with a
     * null container or view, the given view is returned unchanged.
     */
    public View removeHouseView(ViewGroup container, View houseView) {
        if (null != container && null != houseView) {
            container.removeView(houseView);
            houseView = null;
        }
        return houseView;
    }

    private boolean isHouseTurn(Context context) {
        long n = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.houses_period);
        // The period is the remote value plus 10: with houses_period 0, launch counts 0, 10, 20
        // and so on are house turns, and a sum of zero or less turns house ads off.
        n += 10l;

        // display house every n launches
        final long launchCount = UsageTracker.getInstance().getCount(context, "v0launch");
        return 0 < n && 0 == (launchCount % n);
    }

    private boolean isBelowLimit(long showCount) {
        // With houses_number 0 the limit is 100, so from 101 counted shows on no house view is
        // created; a sum of zero or less lifts the limit.
        long i = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.houses_number) + 100l;
        return 0 < i && i < showCount;
    }

    private void markShown(Context context, String filmId) {
        String shownIds = PreferenceStore.getInstance().getShownHouseAdIds(context);
        // Ids are stored semicolon separated in the shown house ads preference. An id
        // already contained is not added again.
        if (!Arrays.asList(shownIds.split(";")).contains(filmId)) {
            // The separator goes only between ids, so the first stored id has no leading
            // semicolon.
            if (!shownIds.isEmpty())
                shownIds += ";";
            shownIds += filmId;
            PreferenceStore.getInstance().setShownHouseAdIds(context, shownIds);
        }// if
    }// markShown


}// BannerAds
