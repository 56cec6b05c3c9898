/*
 * Builds an info panel for an item as two parallel columns of text, labels on the left and values
 * on the right, under the item's icon and subtitle. bind clears both columns and adds rows
 * according to the item's kind; for files it queries media columns and passes each through
 * formatColumn, which localizes the label and formats the value or drops the column. Each row is
 * one bold label view and one plain value view added in step, so the n-th child of each column
 * belongs together. A file's parent folder row can be clickable, sending the activity to that
 * folder.
 */
package com.evletor.rfm.preview2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.util.DateUtils;
import app.util.StringUtils;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaColumn;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.AlbumItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.LocaleStrings;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.StorageManager;

import java.util.List;

public class InfoPreview {
    /**
     * Per-instance log tag built from the identity hash, used only for the verbose column log in
     * bind.
     */
    private final String tag = "PreviewInfo@" + Integer.toHexString(hashCode());
    private final View root;
    private final LinearLayout nameColumn;
    private final LinearLayout valueColumn;
    private final ImageView image;
    private final TextView typeText;
    private final MainActivity activity;

    public InfoPreview(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        // Nothing is inflated here: the container itself is the root and must already hold the
        // info layout's views.
        this.root = container;
        this.nameColumn = (LinearLayout) this.root.findViewById(R.id.layoutPreviewInfoName);
        this.valueColumn = (LinearLayout) this.root.findViewById(R.id.layoutPreviewInfoValue);
        this.image = (ImageView) this.root.findViewById(R.id.imageGrid);
        this.typeText = (TextView) this.root.findViewById(R.id.textItemType);
    }

    public void hide() {
        this.root.setVisibility(View.GONE);
    }

    public void bind(Item item) {
        TextView valueView;
        this.root.setVisibility(View.VISIBLE);
        // Both columns are emptied first; without this, rows from the previously bound item would
        // remain above the new ones.
        this.nameColumn.removeAllViews();
        this.valueColumn.removeAllViews();
        // Icon and subtitle are set for every kind, including kinds that add no rows below.
        IconPreview.setTextColored(this.typeText, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
        Item.load(this.activity, this.image, item, 0, 0, AppLauncher.getInstance().mainHandler, AppLauncher.getInstance().getHandler(1), AppLauncher.getInstance().getHandler(2), null, null);
        int color = ThemeColors.getInstance().whiteAlphaHigh;
        switch (item.kind) {
            case FILE:
                addRowByResource(color, R.string.name, item.getName());
                // Assumes a FILE item has a file with a parent; the row shows that parent folder,
                // not the file's own path.
                String path = item.getFile().getParentFile().getPath();
                valueView = addRowByResource(color, R.string.path, path);
                // Only when the folder is not the side menu's current path does the value get
                // recolored and a click handler that navigates there.
                if (!SideMenu.getInstance().isCurrentPath(path)) {
                    valueView.setTextColor(ThemeColors.getInstance().backgroundWhite);
                    valueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InfoPreview.this.activity.goToPath(path);
                        }
                    });
                }
                // Directories get only name, path and modified date; no media query is made for
                // them.
                if (item.isDirectory()) {
                    addRowByResource(color, R.string.date_modified, StorageManager.formatDate(item.dateModified));
                    return;
                }
                List<MediaColumn> columns = MediaColumn.queryColumns(this.activity, item.getFile());
                // When the media query yields nothing, null or empty, the rows fall back to the
                // title as type, the modified date and the item size.
                if (columns == null || columns.isEmpty()) {
                    addRowByResource(color, R.string.type, item.getTitle());
                    addRowByResource(color, R.string.date_modified, StorageManager.formatDate(item.dateModified));
                    addRowByResource(color, R.string.size, StringUtils.formatNumber(item.getSize()));
                    return;
                }
                LocaleStrings strings = LocaleManager.getInstance().getCurrent();
                for (MediaColumn m : columns) {
                    // The _size check has to happen before formatColumn, because formatColumn
                    // replaces m.name with the localized label.
                    boolean isSize = "_size".equals(m.name);
                    m = formatColumn(this.activity, m, strings, false);
                    if (RemoteLogger.isActive()) {
                        RemoteLogger.verbose(this.tag, "column=" + m);
                    }
                    if (m != null) {
                        if (isSize) {
                            // The size formatted by formatColumn is overwritten with the item's
                            // own size, so this row always shows item.getSize().
                            m.value = StringUtils.formatNumber(item.getSize());
                        }
                        // Appending an empty string turns whatever object the value holds into
                        // text; null values never reach here because formatColumn drops them.
                        addRow(color, m.name, m.value + "");
                    }
                }
                columns.clear();
                return;
            case APK:
                addRowByResource(color, R.string.name, item.getName());
                addRowByResource(color, R.string.type, LocaleManager.getInstance().getCurrent().getString(R.string.apps));
                // Assumes an APK item carries package info; appending the empty string prints a
                // missing package name as "null".
                addRowByResource(color, R.string.package_name, item.getPackageInfo().packageName + "");
                addRowByResource(color, R.string.date_installed, StorageManager.formatDate(item.dateAdded));
                addRowByResource(color, R.string.date_updated, StorageManager.formatDate(item.dateModified));
                addRowByResource(color, R.string.version, item.getPackageInfo().versionName);
                addRowByResource(color, R.string.size, StringUtils.formatNumber(item.getSize()));
                return;
            case ALBUM:
                addRowByResource(color, R.string.name, item.getName());
                addRowByResource(color, R.string.type, LocaleManager.getInstance().getCurrent().getString(R.string.album));
                addRowByResource(color, R.string.date_modified, StorageManager.formatDate(item.dateModified));
                addRowByResource(color, R.string.size, StringUtils.formatNumber(item.getSize()));
                // Assumes every ALBUM item is an AlbumItem. A missing album id shows as "null".
                addRowByResource(color, R.string.file, ((AlbumItem) item).bucket.id + "");
                return;
            case MENU:
                addRowByResource(color, R.string.name, item.getName());
                addRowByResource(color, R.string.type, LocaleManager.getInstance().getCurrent().getString(R.string.menu));
                return;
            // Other kinds add no rows, leaving only the icon and subtitle.
            default:
                return;
        }
    }

    /**
     * Looks the label up through LocaleManager rather than through the activity's resources.
     */
    private TextView addRowByResource(int color, int nameResourceId, String value) {
        return addRow(color, LocaleManager.getInstance().getString(nameResourceId), value);
    }

    /**
     * Returns the value view so a caller can restyle it, as the FILE path row does.
     */
    private TextView addRow(int color, String name, String value) {
        this.nameColumn.addView(createValueView(color, name, Typeface.DEFAULT_BOLD));
        TextView valueText = createValueView(color, value, Typeface.DEFAULT);
        this.valueColumn.addView(valueText);
        return valueText;
    }

    private TextView createValueView(int color, String value, Typeface typeface) {
        TextView textView = new TextView(this.activity);
        // -2 is WRAP_CONTENT for both width and height; text size unit 2 is scaled pixels, so text
        // renders at 11sp.
        textView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        textView.setTextSize(2, 11.0f);
        textView.setText(value);
        return textView;
    }

    // Replaces the column's name with a localized label and formats its value; null for hidden or empty columns.
    public static MediaColumn formatColumn(Context ctx, MediaColumn column, LocaleStrings strings, boolean hideBookmark) {
        int resId;
        // Null and empty-string values are dropped before the name is matched, so no case below
        // sees them.
        if (column.value == null || "".equals(column.value)) {
            return null;
        }
        switch (column.name) {

            // This and the other numeric cases cast the value to Long, so the query must deliver
            // these columns as Long.
            case "_size":
                resId = R.string.size;
                column.value = StringUtils.formatNumber(((Long) column.value).longValue());
                break;
            case "media_type":

                // media_type and parent appear only while remote logging is active; otherwise
                // these columns are hidden.
                if (RemoteLogger.isActive()) {
                    resId = R.string.media_type;
                    break;
                }
                return null;
            case "parent":

                if (RemoteLogger.isActive()) {
                    resId = R.string.parent;
                    break;
                }
                return null;
            case "date_modified":

                resId = R.string.date_modified;
                // date_modified is multiplied by 1000 before formatting, while datetaken below is
                // formatted as stored; a stored 1500 is formatted as 1500000.
                column.value = StorageManager.formatDate(((Long) column.value).longValue() * 1000);
                break;
            case "_display_name":

                resId = R.string.name;
                break;
            case "mime_type":

                resId = R.string.type;
                break;
            case "language":

                resId = R.string.language;
                break;
            case "title":
                resId = R.string.title;
                break;
            case "height":

                resId = R.string.height;
                break;
            case "width":

                resId = R.string.width;
                break;
            case "category":

                resId = R.string.category;
                break;
            case "album":

                resId = R.string.album;
                break;
            case "artist":

                resId = R.string.artist;
                break;
            case "bucket_display_name":

                resId = R.string.bucket;
                break;
            case "datetaken":

                resId = R.string.date_taken;
                column.value = StorageManager.formatDate(((Long) column.value).longValue());
                break;
            case "description":

                resId = R.string.description;
                break;
            case "duration":
                resId = R.string.duration;
                column.value = DateUtils.formatDuration((Long) column.value);
                break;
            case "bookmark":
                // A bookmark appears only when the caller does not suppress it and it is at least
                // 1: 0 is dropped, 1 and above are formatted as a duration.
                if (hideBookmark || ((Long) column.value).longValue() < 1) {
                    return null;
                }
                resId = R.string.bookmark;
                column.value = DateUtils.formatDuration((Long) column.value);
                break;
            case "latitude":

                resId = R.string.latitude;
                break;
            case "longitude":

                resId = R.string.longitude;
                break;
            case "resolution":

                resId = R.string.resolution;
                break;
            case "tags":

                resId = R.string.tags;
                break;
            case "composer":

                resId = R.string.composer;
                break;
            case "track":

                resId = R.string.track;
                break;
            case "year":

                resId = R.string.year;
                break;
            case "orientation":

                resId = R.string.orientation;
                // Appends a degree sign, so a value of 90 becomes "90°".
                column.value = column.value + "\u00b0";
                break;
            // Any column name not listed is hidden.
            default:
                return null;
        }
        // Without LocaleStrings the label comes from the context's resources; the same column
        // object is renamed and returned rather than a new one.
        if (strings == null) {
            column.name = ctx.getResources().getString(resId);
        } else {
            column.name = strings.getString(resId);
        }
        return column;
    }
}
