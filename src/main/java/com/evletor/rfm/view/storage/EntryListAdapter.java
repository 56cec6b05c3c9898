/*
 * Adapts a DelegatingAlbumList, which holds both the entries and their selection state, to a list
 * or grid of storage rows. getView inflates the grid or list layout and wires click and long-click
 * to the StorageFragment. It then sets the badge images and background by item kind and selection,
 * and hands the text to bindItemText and the share badges to bindItemBadges. Every selection
 * change goes through the shared DelegatingAlbumList and is followed by notifyDataSetChanged, so
 * each visible row is rebound with its new colours. StorageOptions is read only to tell whether
 * multi-select mode is active.
 */
package com.evletor.rfm.view.storage;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.widget.ViewHolder;
import app.util.FileUtils;
import app.util.PackageUtils;
import app.util.StringUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.adaptive.DelegatingAlbumList;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.ApkItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.preview2.IconPreview;
import com.evletor.rfm.server.StorageManager;

class EntryListAdapter extends SelectableAdapter {
    /**
     * Single source for both the rows and which positions are selected; getCount, getItem and all
     * selection methods read it.
     */
    private final DelegatingAlbumList selection;
    /**
     * Fixed at construction; it picks the row layout, and whether the count, extension, time and
     * size fields are filled.
     */
    private final boolean gridMode;
    private final StorageOptions entryMenu;
    private final StorageFragment listener;
    private final MainActivity activity;
    /**
     * Section the list shows; bindItemText fills text only for the sections it lists, and
     * bindItemBadges shows the share badge row only for SHARE.
     */
    private final SideMenu.Section sectionTitle;

    EntryListAdapter(MainActivity activity, StorageFragment listener, StorageOptions menu, DelegatingAlbumList selection, SideMenu.Section category, boolean grid) {
        this.activity = activity;
        this.listener = listener;
        this.entryMenu = menu;
        this.selection = selection;
        this.sectionTitle = category;
        this.gridMode = grid;
    }

    @Override
    public DelegatingAlbumList getCurrentDirectory() {
        return selection;
    }

    @Override
    public int getSelectedCount() {
        return selection.selectedCount();
    }

    @Override
    public int getEntryCount() {
        return selection.length();
    }

    @Override
    public boolean hasSelection() {
        return 0 < selection.selectedCount();
    }

    @Override
    public void selectAll() {
        // With any selection, clear() runs; with none, every entry is selected. Both repaint.
        if (hasSelection()) {
            clearSelection();
        } else {
            clearSelection2();
        }
    }

    public boolean isGridMode() {
        return gridMode;
    }

    @Override
    public int getCount() {
        return selection.size();
    }

    @Override
    public Object getItem(int position) {
        return selection.get(position);
    }

    /**
     * Ids are just positions, so an id names a row slot, not a particular entry.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // A recycled view is reused as it is, so every branch below must set or reset each widget
        // it touches, or values from the previous item would stay visible.
        if (v == null) {
            if (gridMode) {
                v = LayoutInflater.from(activity).inflate(R.layout.storage_grid_item, parent, false);
            } else {
                v = LayoutInflater.from(activity).inflate(R.layout.storage_list_item, parent, false);
            }
        }

        View layout = ViewHolder.get(v, R.id.layoutEffect);
        // Listeners are replaced on every bind so the captured position matches the current item;
        // a null AdapterView is passed, and the position also serves as the id, matching
        // getItemId.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(null, view, position, position);
            }
        });
        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return listener.onItemLongClick(null, view, position, position);
            }
        });
        ImageView image1 = (ImageView) ViewHolder.get(v, R.id.imageItemIcon);
        ImageView image2 = (ImageView) ViewHolder.get(v, R.id.imageItemIcon2);
        ImageView image3 = (ImageView) ViewHolder.get(v, R.id.imageItemIcon3);
        ImageView image4 = (ImageView) ViewHolder.get(v, R.id.imageItemIcon4);

        Item item = (Item) getItem(position);

        // Albums show image2 and image3 tilted by 10 and 20 degrees behind the main icon. Every
        // other kind hides them, which also undoes an album bind on a recycled row; the null
        // checks cover layouts that lack these images.
        switch (item.kind) {
            case ALBUM:
                if (image2 != null) {
                    image2.setVisibility(View.VISIBLE);
                    image2.setRotation(10);
                }
                if (image3 != null) {
                    image3.setVisibility(View.VISIBLE);
                    image3.setRotation(20);
                }
                break;
            default:
                if (image2 != null) {
                    image2.setVisibility(View.GONE);
                }
                if (image3 != null) {
                    image3.setVisibility(View.GONE);
                }
                break;
        }

        // image4 marks APK items whose package is a system app; the cast to ApkItem is reached
        // only when kind is APK.
        if (image4 != null) {
            if (item.kind == Item.ItemKind.APK && PackageUtils.isSystemApp(((ApkItem) item).info.packageInfo)) {
                image4.setVisibility(View.VISIBLE);
            } else {
                image4.setVisibility(View.GONE);
            }
        }

        // loadIcon starts the icon load, and its callback is handed to loadWithCallback below.
        Item.ResultCallback callback = IconPreview.loadIcon(activity, image1, item);

        int primaryTextColor = ThemeColors.getInstance().primaryTextColor;
        int secondaryTextColor = ThemeColors.getInstance().secondaryTextColor;
        // Colours start from the theme defaults and are overridden per kind; kinds not listed keep
        // the defaults and get no background or extra loading.
        switch (item.kind) {
            // The NULL entry is drawn as a new-folder tile on a white background, with no icon
            // background.
            case NULL:
                v.setBackgroundColor(ThemeColors.getInstance().whiteColor);
                image1.setBackgroundColor(0);
                image1.setImageResource(R.drawable.ic_option_new_folder_i);
                break;
            case FILE:
                // A FILE without a thumbnail clears the grid cell's background, then falls through
                // to share the selection colouring with APK, MENU and ALBUM.
                if (item.getThumbnail() == null) {
                    View gridLayout = ViewHolder.get(v, R.id.layoutEffectGrid);
                    if (gridLayout != null) {
                        gridLayout.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            case APK:
            case MENU:
            case ALBUM:
                // Three states: selected rows get the primary colour and white text, unselected
                // rows during multi-select get the disabled colour, and all other rows get the
                // white background with normal text. In the first two states the same colour is
                // also passed to loadWithCallback.
                if (selection.isSelected(position)) {
                    primaryTextColor = ThemeColors.getInstance().backgroundWhite;
                    secondaryTextColor = ThemeColors.getInstance().whiteAlphaHigh;
                    v.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(activity));
                    Item.loadWithCallback(activity, image1, item,
                            ThemeColors.getInstance().getPrimaryColor(activity), 1, AppLauncher.getInstance().mainHandler, AppLauncher.getInstance().getHandler(1), AppLauncher.getInstance().getHandler(2), callback, image2, image3);
                } else if (entryMenu.isMultiSelect()) {
                    primaryTextColor = ThemeColors.getInstance().backgroundWhite;
                    secondaryTextColor = ThemeColors.getInstance().whiteAlphaHigh;
                    v.setBackgroundColor(ThemeColors.getInstance().disabledColor);
                    Item.loadWithCallback(activity, image1, item,
                            ThemeColors.getInstance().disabledColor, 1, AppLauncher.getInstance().mainHandler, AppLauncher.getInstance().getHandler(1), AppLauncher.getInstance().getHandler(2), callback, image2, image3);
                } else {
                    primaryTextColor = ThemeColors.getInstance().primaryTextColor;
                    secondaryTextColor = ThemeColors.getInstance().secondaryTextColor;
                    v.setBackgroundColor(ThemeColors.getInstance().whiteColor);
                    Item.loadWithCallback(activity, image1, item,
                            ThemeColors.getInstance().getPrimaryColor(activity), 2, AppLauncher.getInstance().mainHandler, AppLauncher.getInstance().getHandler(1), AppLauncher.getInstance().getHandler(2), callback, image2, image3);
                }

                // Clears any touch listener left on the icon by an earlier bind of this recycled
                // view.
                image1.setOnTouchListener(null);
                break;
            default:
                break;
        }
        // Text and badges use the colours chosen above, so a selected row also gets white text.
        bindItemText(sectionTitle, v, item, primaryTextColor, secondaryTextColor);
        bindItemBadges(sectionTitle, v, item, secondaryTextColor);
        return v;
    }

    /**
     * Marks every entry selected through selectAll on the list, then repaints; selectAll above
     * calls it when nothing is selected.
     */
    public void clearSelection2() {
        selection.selectAll();
        notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean isItemSelected(int position) {
        return selection.isSelected(position);
    }

    /**
     * Each selection mutator ends with notifyDataSetChanged so that getView rereads isSelected and
     * recolours the rows.
     */
    @Override
    public void toggleItem(int position) {
        selection.toggle(position);
        notifyDataSetChanged();
    }

    @Override
    public void setItemSelected(int position, boolean selected) {
        selection.setSelected(position, selected);
        notifyDataSetChanged();
    }

    @Override
    public void setSelectedPosition(int position) {
        // Same effect as setItemSelected(position, true).
        selection.setSelected(position, true);
        notifyDataSetChanged();
    }

    /**
     * Fills the row's text fields from the item, using the colours getView chose. The NULL kind
     * first clears the fields, then the section decides which fields each kind fills.
     */
    private void bindItemText(SideMenu.Section sectionTitle, View v, Item item, int defaultTextColor, int defaultSubColor) {
        TextView textItemName = (TextView) ViewHolder.get(v, R.id.textItemName);
        TextView textItemExt = (TextView) ViewHolder.get(v, R.id.textItemExt);
        TextView textItemTime = (TextView) ViewHolder.get(v, R.id.textItemTime);
        TextView textItemSize = (TextView) ViewHolder.get(v, R.id.textItemSize);
        TextView textItemAuth = (TextView) ViewHolder.get(v, R.id.textItemAuth);
        TextView textItemType = (TextView) ViewHolder.get(v, R.id.textItemType);
        TextView textCount = (TextView) ViewHolder.get(v, R.id.textItemCount);

        int primaryTextColor;
        int secondaryTextColor;
        primaryTextColor = defaultTextColor;
        secondaryTextColor = defaultSubColor;

        // Grid rows show item.itemCount as a count only when it is 0 or more. A value of -1 or
        // lower clears the text.
        if (gridMode) {
            if (-1 < item.itemCount) {
                IconPreview.setTextColored(textCount, "" + item.itemCount, primaryTextColor);
            } else {
                IconPreview.setTextColored(textCount, null, primaryTextColor);
            }
        }

        // Clears all six text fields for the NULL entry; in the storage sections nothing below
        // overwrites them, since their inner switch has no NULL case.
        switch (item.kind) {
            case NULL:
                IconPreview.setTextColored(textItemName, null, primaryTextColor);
                IconPreview.setTextColored(textItemExt, null, primaryTextColor);
                IconPreview.setTextColored(textItemTime, null, secondaryTextColor);
                IconPreview.setTextColored(textItemSize, null, secondaryTextColor);
                IconPreview.setTextColored(textItemAuth, null, secondaryTextColor);
                IconPreview.setTextColored(textItemType, null, 0);
                break;
        }

        switch (sectionTitle) {
            case RECENT:
            case STORAGE:
            case VIDEO:
            case AUDIO:
            case IMAGE:
            case DOCUMENT:
            case APPLICATION:
            case DOWNLOAD: {
                // Only FILE, APK and ALBUM items get text in these sections.
                switch (item.kind) {
                    case FILE:
                        // The last argument styles directory names differently; albums always pass
                        // true.
                        IconPreview.setTextStyled(textItemName, FileUtils.getDisplayName(item.getFile()), primaryTextColor, item.isDirectory());
                        if (!gridMode) {
                            IconPreview.setTextColored(textItemExt, FileUtils.getExtension(item.getFile()), primaryTextColor);
                        }
                        if (!gridMode) {
                            IconPreview.setTextColored(textItemTime, StorageManager.formatDateTime(item.dateModified), secondaryTextColor);
                        }
                        if (!gridMode) {
                            // Size is formatted with a base of 1000 and left blank for
                            // directories; extension, time and size are filled only in list mode.
                            IconPreview.setTextColored(textItemSize, !item.isDirectory() ? StringUtils.formatBytes(item.getSize(), 1000.0, 0, true) : "", secondaryTextColor);
                        }
                        IconPreview.setTextColored(textItemAuth, item.getMode(), secondaryTextColor);
                        // The type label always uses backgroundWhite, whether or not the row is
                        // selected.
                        IconPreview.setTextColored(textItemType, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
                        break;
                    case APK:
                        IconPreview.setTextColored(textItemName, item.getName(), primaryTextColor);
                        IconPreview.setTextColored(textItemExt, null, primaryTextColor);
                        if (!gridMode) {
                            IconPreview.setTextColored(textItemTime, StorageManager.formatDateTime(item.dateModified), secondaryTextColor);
                        }
                        IconPreview.setTextColored(textItemSize, null, secondaryTextColor);
                        IconPreview.setTextColored(textItemAuth, null, secondaryTextColor);
                        IconPreview.setTextColored(textItemType, null, 0);
                        break;
                    case ALBUM:
                        IconPreview.setTextStyled(textItemName, item.getName(), primaryTextColor, true);
                        IconPreview.setTextColored(textItemExt, "", primaryTextColor);
                        if (!gridMode) {
                            IconPreview.setTextColored(textItemTime, StorageManager.formatDateTime(item.dateModified), secondaryTextColor);
                        }
                        if (!gridMode) {
                            IconPreview.setTextColored(textItemSize, StringUtils.formatBytes(item.getSize(), 1000.0, 0, true), secondaryTextColor);
                        }
                        IconPreview.setTextColored(textItemAuth, "", secondaryTextColor);
                        IconPreview.setTextColored(textItemType, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
                        break;
                }
                break;
            }
            case FAVORITE:
            case SHARE: {
                // Favourites and shares show only the name and subtitle, whatever the item kind.
                IconPreview.setTextStyled(textItemName, item.getName(), primaryTextColor, item.isDirectory());
                IconPreview.setTextColored(textItemExt, null, primaryTextColor);
                IconPreview.setTextColored(textItemTime, null, secondaryTextColor);
                IconPreview.setTextColored(textItemSize, null, secondaryTextColor);
                IconPreview.setTextColored(textItemAuth, null, secondaryTextColor);
                IconPreview.setTextColored(textItemType, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
                break;
            }
        }
    }

    /**
     * Only SHARE shows layout1, with five flag images and the masked source path; every other
     * section hides it.
     */
    private void bindItemBadges(SideMenu.Section category, View v, Item f, int defaultSubColor) {
        switch (category) {
            case SHARE: {
                setViewVisible(ViewHolder.get(v, R.id.layout1), View.VISIBLE);
                // Each of the first five characters of thumbnailKey toggles one image, so
                // thumbnailKey must hold at least five characters or charAt throws
                // StringIndexOutOfBoundsException. INVISIBLE keeps each slot's space, so the
                // images stay aligned.
                setViewVisible(ViewHolder.get(v, R.id.image1), f.thumbnailKey.charAt(0) == 'u' ? View.VISIBLE : View.INVISIBLE);
                setViewVisible(ViewHolder.get(v, R.id.image2), f.thumbnailKey.charAt(1) == 'a' ? View.VISIBLE : View.INVISIBLE);
                setViewVisible(ViewHolder.get(v, R.id.image3), f.thumbnailKey.charAt(2) == 'r' ? View.VISIBLE : View.INVISIBLE);
                setViewVisible(ViewHolder.get(v, R.id.image4), f.thumbnailKey.charAt(3) == 'n' ? View.VISIBLE : View.INVISIBLE);
                setViewVisible(ViewHolder.get(v, R.id.image5), f.thumbnailKey.charAt(4) == 'd' ? View.VISIBLE : View.INVISIBLE);
                TextView text1 = ((TextView) ViewHolder.get(v, R.id.text1));
                IconPreview.setTextColored(text1, ShareRepository.maskName(f.sourcePath), defaultSubColor);
                break;
            }
            default: {
                setViewVisible(ViewHolder.get(v, R.id.layout1), View.GONE);
            }
        }
    }

    /**
     * Visibility setter that ignores null, for ids a layout may not contain.
     */
    private static void setViewVisible(View layout1, int i) {
        if (layout1 != null) {
            layout1.setVisibility(i);
        }
    }
}
