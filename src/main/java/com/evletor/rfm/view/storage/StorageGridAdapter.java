/*
 * Binds a fixed array of Items into grid cells shaped by each item's kind. APK and MENU cells hide
 * the two extra icons, ALBUM cells show them rotated, and FILE cells without a thumbnail get
 * transparent backgrounds. Icons are loaded through IconPreview.loadIcon and
 * Item.loadWithCallback, using handlers taken from AppLauncher. A tap on a cell goes to openItem,
 * which either moves the MainActivity to a path or hands the item to StoragePreview.run.
 * restoreBackground keeps a recycled cell from carrying over the transparency set for an earlier
 * FILE item.
 */
package com.evletor.rfm.view.storage;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.FileUtils;
import app.util.PackageUtils;
import app.widget.ViewHolder;
import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.ApkItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.MenuItem2;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.preview2.IconPreview;

class StorageGridAdapter extends BaseAdapter {
    private final MainActivity activity;
    /**
     * Kept as passed; getCount and getItem index it directly.
     */
    private final Item[] items;

    StorageGridAdapter(MainActivity activity, Item[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override public int getCount() {
        return items.length;
    }

    @Override public Object getItem(int position) { return items[position]; }

    @Override public long getItemId(int position) {
        return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.storage_grid_item, parent, false);
        }

        View layoutEffect = ViewHolder.get(convertView, R.id.layoutEffect);
        // Both effect layouts get their first background back before the kind switch, because the
        // FILE branch may have made them transparent on an earlier bind of this recycled view.
        restoreBackground(layoutEffect);
        restoreBackground(ViewHolder.get(convertView, R.id.layoutEffectGrid));
        ImageView imageViewIcon = (ImageView) ViewHolder.get(convertView, R.id.imageItemIcon);
        ImageView imageViewIcon2 = (ImageView) ViewHolder.get(convertView, R.id.imageItemIcon2);
        ImageView imageViewIcon3 = (ImageView) ViewHolder.get(convertView, R.id.imageItemIcon3);
        ImageView imageViewIcon4 = (ImageView) ViewHolder.get(convertView, R.id.imageItemIcon4);
        TextView textViewName = (TextView) ViewHolder.get(convertView, R.id.textItemName);
        TextView textViewType = (TextView) ViewHolder.get(convertView, R.id.textItemType);
        TextView textViewCount = (TextView) ViewHolder.get(convertView, R.id.textItemCount);
        final Item item = (Item) getItem(position);
        // A new listener on every bind captures this position's item, so a recycled cell never
        // opens the item it showed before.
        layoutEffect.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) { openItem(item); } });

        switch (item.kind){
            case APK: case MENU:
                // Each optional icon view is null-checked before use; APK and MENU cells pass null
                // as the type text.
                if(null!=imageViewIcon2) imageViewIcon2.setVisibility(View.GONE);
                if(null!=imageViewIcon3) imageViewIcon3.setVisibility(View.GONE);
                IconPreview.setTextStyled(textViewName, item.getName(), ThemeColors.getInstance().primaryTextColor, item.isDirectory());
                IconPreview.setTextColored(textViewType, null, ThemeColors.getInstance().backgroundWhite);
                break;
            case ALBUM:
                if(null!=imageViewIcon2) {
                    imageViewIcon2.setVisibility(View.VISIBLE);
                    // Angles of 10 and 20 degrees fan the two extra icons out at different tilts.
                    imageViewIcon2.setRotation(10);
                }
                if(null!=imageViewIcon3) {
                    imageViewIcon3.setVisibility(View.VISIBLE);
                    imageViewIcon3.setRotation(20);
                }
                // Album names are always styled as directories, whatever isDirectory would report.
                IconPreview.setTextStyled(textViewName, item.getName(), ThemeColors.getInstance().primaryTextColor, true);
                IconPreview.setTextColored(textViewType, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
                break;
            case FILE:
                // Without a thumbnail both effect layouts turn transparent; restoreBackground
                // undoes this on the next bind of the view.
                if(item.getThumbnail()==null){
                    View layoutEffectGrid = ViewHolder.get(convertView, R.id.layoutEffectGrid);
                    if(null!=layoutEffectGrid){
                        layoutEffectGrid.setBackgroundColor(Color.TRANSPARENT);
                        layoutEffect.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                if(null!=imageViewIcon2) imageViewIcon2.setVisibility(View.GONE);
                if(null!=imageViewIcon3) imageViewIcon3.setVisibility(View.GONE);
                // File names come from FileUtils.getDisplayName of the file rather than from
                // item.getName.
                IconPreview.setTextStyled(textViewName, FileUtils.getDisplayName(item.getFile()), ThemeColors.getInstance().primaryTextColor, item.isDirectory());
                IconPreview.setTextColored(textViewType, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
                break;
        }
        if(null!=imageViewIcon4) {
            // The badge shows only for APK items whose package is a system app, and every other
            // kind hides it; the ApkItem cast runs only after the kind check passes.
            if (item.kind.equals(Item.ItemKind.APK) && PackageUtils.isSystemApp(((ApkItem) item).info.packageInfo.applicationInfo)) {
                imageViewIcon4.setVisibility(View.VISIBLE);
            } else {
                imageViewIcon4.setVisibility(View.GONE);
            }
        }

        // The callback from loadIcon is passed to loadWithCallback together with the primary
        // colour, the three handlers and the two extra icon views.
        Item.ResultCallback callback = IconPreview.loadIcon(
                activity,
                imageViewIcon,
                item
        );
        Item.loadWithCallback(
              activity,
              imageViewIcon,
              item,
              ThemeColors.getInstance().getPrimaryColor(activity),
              2,
              AppLauncher.getInstance ( ).mainHandler ,
              AppLauncher.getInstance ( ).getHandler (1),
              AppLauncher.getInstance ( ).getHandler (2),
              callback,
              imageViewIcon2,
              imageViewIcon3
        );

        // Any negative count clears the count text. A value of 0 or more is shown as-is, for
        // example 0 shows "0".
        if(-1 < item.itemCount)
            IconPreview.setTextColored(textViewCount, item.itemCount +"",ThemeColors.getInstance().primaryTextColor);
        else IconPreview.setTextColored(textViewCount, null,ThemeColors.getInstance().primaryTextColor);
        return convertView;
    }

    /**
     * Remembers the view's first background and puts it back on later binds.
     */
    private static void restoreBackground(View view) {
        // Skips absent views, such as a layout without layoutEffectGrid.
        if (view == null) return;
        // R.id.layoutEffect serves as the tag key. The first bind wraps the original drawable in a
        // one-element array, so even a null background counts as saved and is told apart from no
        // tag at all.
        Object saved = view.getTag(R.id.layoutEffect);
        if (saved == null) view.setTag(R.id.layoutEffect, new Object[]{view.getBackground()});
        else view.setBackgroundDrawable((Drawable) ((Object[]) saved)[0]);
    }

    private void openItem(Item item) {
        // Any kind not handled here does nothing on tap.
        switch (item.kind){
            case ALBUM:
                activity.goToPath(item.getPath());
                break;
            case MENU:
                // A MENU item that is not a MenuItem2 is ignored. Otherwise the target path comes
                // from SideMenu.getMenu.
                if(item instanceof MenuItem2) activity.goToPath(SideMenu.getMenu(((MenuItem2) item).menuItem).path);
                break;
            case FILE:
                // Directories are navigated to like albums; other files open in StoragePreview.
                if(item.isDirectory()) activity.goToPath(item.getPath());
                else StoragePreview.run(activity, item);
                break;
            case APK:
                StoragePreview.run(activity, item);
                break;
        }
    }
}
