/*
 * Holds a serializable snapshot of a file selection for popup playback. It stores the full paths,
 * one done flag per path, eight consecutive notification ids, the stored play mode and a tag used
 * to recognise the same selection again. Only an AdaptiveFileList selection fills these fields.
 * Any other selection gives an empty list with zero ids, a null tag and a null play mode.
 * resetDone and pendingIndices work on the done flags to track which paths are still pending.
 */
package com.evletor.rfm.item;

import android.content.Context;

import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.adaptive.SelectionList;

import app.util.CryptoUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PopupList implements Serializable
{
    /**
     * The tag is an MD5-based digest of the parent path plus the file names. It is null for a
     * selection that is not an AdaptiveFileList.
     */
    public final String tag;

    /**
     * Set and read by callers. The constructor leaves it at 0.
     */
    public int pos;

    /**
     * These eight ids are consecutive, starting at the allocated base. A base of 12 gives ids 12
     * through 19, one for each field from fore to eighth.
     */
    public final int fore;
    public final int back;

    public final int third;
    public final int fourth;
    public final int fifth;

    public final int sixth;
    public final int seventh;
    public final int eighth;

    public boolean background;

    public SettingsManager.PlayMode repeat;

    public final String[] paths;

    /**
     * Parallel to paths, so index i flags paths[i]. The array starts all false.
     */
    public final boolean[] done;

    public final String path;

    public final String title;

    public PopupList(Context context,
                     String path,
                     SelectionList selection,
                     String title)
    {
        String[] els;
        if (selection instanceof AdaptiveFileList)
        {
            final File[] files = ((AdaptiveFileList)selection).getFiles();

            // Reserves eight ids in stored preferences so that the next PopupList starts after
            // them.
            fore = SettingsManager.getInstance().allocateNotificationIds(context, 8);
            back = fore + 1;

            third = back + 1;
            fourth = third + 1;
            fifth = fourth + 1;
            sixth = fifth + 1;

            seventh = sixth + 1;
            eighth = seventh + 1;

            repeat = SettingsManager.getInstance().getPlayMode(context);

            this.path = path;
            paths = new String[files.length];
            done = new boolean[paths.length];
            els = new String[paths.length];
            for (int ii = 0; ii < paths.length; ii++)
            {
                paths[ii] = files[ii].getPath();
                els[ii] = files[ii].getName();
            }
            // The tag depends on the order of the names, so the same files listed in a different
            // order give a different tag.
            tag = buildTag(this.path, els);
        }
        else
        {
            tag = null;
            fore = back = third = fourth = fifth = sixth = seventh = eighth = 0;
            paths = new String[0];
            done = new boolean[0];
            this.path = null;
        }
        this.title = title;
    }

    /**
     * Returns false when either tag is null, so two empty lists never count as the same.
     */
    public boolean isSameAs(PopupList list)
    {
        return list != null && tag != null && tag.equals(list.tag);
    }

    public void resetDone()
    {
        for (int ii = 0; ii < done.length; ii++) done[ii] = false;
    }

    @Override
    public String toString()
    {
        return "PopupList{" +
                "tag='" + tag + '\'' +
                ", pos=" + pos +
                ", fore=" + fore +
                ", back=" + back +
                ", background=" + background +
                ", repeat=" + repeat +
                ", paths=" + paths.length +
                ", path='" + path + '\'' +
                '}';
    }

    /**
     * Concatenates the parent path and the names with no separators before hashing. As a result,
     * "/a" with ["bc"] and "/ab" with ["c"] produce the same tag.
     */
    private static String buildTag(String path,
                                   String[] names)
    {
        List<String> list = new ArrayList<>();
        try
        {
            Collections.addAll(list, names);
            StringBuilder builder = new StringBuilder();
            builder.append(path);
            for (String el : list) builder.append(el);
            return CryptoUtils.md5Iterated(builder.toString(), 0);
        }
        finally
        {
            list.clear();
        }
    }

    /**
     * Returns the indices whose done flag is false, in ascending order. For example,
     * {true,false,false} gives [1,2]. If every flag is true, or the list is empty, it returns
     * null.
     */
    public int[] pendingIndices()
    {
        int cnt = 0;
        for (boolean item : done) if (!item) cnt++;
        if (0 < cnt)
        {
            int jj = 0;
            int[] indices = new int[cnt];
            for (int ii = 0; ii < done.length; ii++)
            {
                if (!done[ii]) indices[jj++] = ii;
            }
            return indices;
        }
        else return null;
    }
}
