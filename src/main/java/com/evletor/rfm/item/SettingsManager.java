/*
 * Wraps PreferenceStore to expose persisted playback, sorting, display and branding settings
 * through a single instance. Per-section defaults come from the SideMenu menu entries, and the
 * welcome text default comes from LocaleManager. The hidden-files flags per section and the plain
 * flag field are held only in memory.
 */
package com.evletor.rfm.item;

import android.content.Context;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;

public class SettingsManager
{
    public static enum Level
    {
        LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4
    }

    public static enum PlayMode
    {
        SINGLE,
        SINGLE_REPEAT,
        LIST,
        LIST_REPEAT,
        LIST_BACK,
        LIST_BACK_REPEAT,
        LIST_RANDOM
    }

    private static SettingsManager instance = new SettingsManager();

    /**
     * Held in memory and not written to PreferenceStore, so it resets to false when the process
     * restarts.
     */
    private boolean flag;

    /**
     * Indexed by SideMenu.Section ordinal, with one slot per section.
     */
    private boolean[] menuFlags = new boolean[SideMenu.Section.values().length];

    private SettingsManager()
    {
        flag = false;
    }

    public static SettingsManager getInstance()
    {
        return instance;
    }

    /**
     * Clears every section's flag, whatever its earlier value.
     */
    public void resetShowHiddenFiles()
    {
        for (int ii = 0; ii < menuFlags.length; ii++) menuFlags[ii] = false;
    }

    public boolean getFlag()
    {
        return flag;
    }

    public boolean isEqualizerEnabled(Context context)
    {
        return PreferenceStore.getInstance().getEqualizerEnabled(context, true);
    }

    public void setLoopEnabled(Context context,
                               boolean loop_enabled)
    {
        PreferenceStore.getInstance().setLoopEnabled(context, loop_enabled);
    }

    public boolean isSyncEnabled(Context context)
    {
        return PreferenceStore.getInstance().isSyncEnabled(context, false);
    }

    public boolean isLoopEnabled(Context context)
    {
        return PreferenceStore.getInstance().isLoopEnabled(context);
    }

    /**
     * Returns the first of size consecutive ids and stores the next free one. The default base is
     * the number of ComponentType values. For example, with 3 types, a stored 20 and size 8, it
     * returns 20 and stores 28. A stored 10005 wraps back to 3 and stores 11.
     */
    public int allocateNotificationIds(Context context,
                                  int size)
    {
        int cur = PreferenceStore.getInstance().getNextNotificationId(context, IntentActions.ComponentType.values().length);
        // restart from the default base once the stored value has grown too large
        if (10000 < cur) cur = IntentActions.ComponentType.values().length;
        PreferenceStore.getInstance().setNextNotificationId(context, size + cur);
        return cur;
    }

    public void setEqualizerEnabled(Context context,
                                    boolean enabled)
    {
        PreferenceStore.getInstance().setEqualizerEnabled(context, enabled);
    }

    public void setShuffleEnabled(Context context,
                                  boolean enabled)
    {
        PreferenceStore.getInstance().setShuffleEnabled(context, enabled);
    }

    public void setSyncEnabled(Context context,
                               boolean enabled)
    {
        PreferenceStore.getInstance().setSyncEnabled(context, enabled);
    }

    public boolean isShuffleEnabled(Context context)
    {
        return PreferenceStore.getInstance().isShuffleEnabled(context, false);
    }

    public void setSortAscending(Context context,
                              SideMenu.Section section,
                              boolean value)
    {
        PreferenceStore.getInstance().setSortAscending(context, section, value);
    }

    /**
     * Each read pairs with one setter: isSortAscending with setSortAscending, browsable with
     * setPlayerOption, searchable with setPlayerOverride. Defaults come from the section's menu
     * entry.
     */
    public boolean isSortAscending(Context context,
                              SideMenu.Section section)
    {
        return PreferenceStore.getInstance().getSortAscending(context, section, SideMenu.getMenu(section).hideable);
    }

    public boolean isBrowsable(Context context,
                               SideMenu.Section section)
    {
        return PreferenceStore.getInstance().getPlayerOption(context, section, SideMenu.getMenu(section).browsable);
    }

    public boolean isSearchable(Context context,
                                SideMenu.Section section)
    {
        return PreferenceStore.getInstance().getPlayerOverride(context, section, SideMenu.getMenu(section).searchable);
    }

    public void setPlayerOption(Context context,
                                SideMenu.Section section,
                                boolean value)
    {
        PreferenceStore.getInstance().setPlayerOption(context, section, value);
    }

    public String getWelcomeText(Context context)
    {
        // The default is read from the primary LocaleManager strings, so locale setup must already
        // have run.
        return PreferenceStore.getInstance().getWelcomeText(context, LocaleManager.getInstance().getString(R.string.welcome));
    }

    public boolean isCustomLogoSet(Context context)
    {
        return PreferenceStore.getInstance().isCustomLogoSet(context, false);
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    public boolean getShowHiddenFiles(SideMenu.Section section)
    {
        // The value is for the current session only and is never persisted.
        return menuFlags[section.ordinal()];
    }

    public void setShowHiddenFiles(SideMenu.Section section,
                            boolean flag)
    {
        menuFlags[section.ordinal()] = flag;
    }

    public String getSortBy(Context context,
                            SideMenu.Section section)
    {
        // The default is the first character of the section's sortBy, so an empty sortBy would
        // throw.
        return PreferenceStore.getInstance().getSortBy(context, section, SideMenu.getMenu(section).sortBy.substring(0, 1));
    }

    public void setSortBy(Context context,
                          SideMenu.Section section,
                          String sort_by)
    {
        PreferenceStore.getInstance().setSortBy(context, section, sort_by);
    }

    public void setPlayerOverride(Context context,
                                  SideMenu.Section section,
                                  boolean value)
    {
        PreferenceStore.getInstance().setPlayerOverride(context, section, value);
    }

    PlayMode getPlayMode(Context context)
    {
        // The mode is stored as an ordinal. Reordering PlayMode changes the meaning of stored
        // values, and a stored index out of range would throw.
        return PlayMode.values()[PreferenceStore.getInstance().getPlayModeIndex(context, PlayMode.SINGLE.ordinal())];
    }

    public void setPlayMode(Context context,
                            PlayMode playMode)
    {
        // Writes the ordinal that getPlayMode reads back.
        PreferenceStore.getInstance().setPlayModeIndex(context, playMode.ordinal());
    }

    public void setCustomLogoSet(Context context,
                                 boolean set)
    {
        PreferenceStore.getInstance().setCustomLogoSet(context, set);
    }

    public void setWelcomeText(Context context,
                               String text)
    {
        PreferenceStore.getInstance().setWelcomeText(context, text);
    }
}
