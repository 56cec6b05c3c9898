/*
 * Fills a preview pane with an item's icon and subtitle, choosing by the item's kind between a
 * stacked three-icon album layout and a single-image layout. A preview either inflates its own
 * layout into a container, which it then shows and hides, or wraps an already inflated view and
 * leaves visibility to the caller. For albums, loadIcon decides how the main icon is sized and may
 * return a callback that resizes it once loading reports a result. The static helpers for sizing
 * an icon and setting subtitle text are also called by the info preview.
 */
package com.evletor.rfm.preview2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.task.BackgroundTask;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.Item;

public class IconPreview {
    private final Context context;
    private final ViewGroup container;
    private final View iconLayout;
    private final ImageView itemIcon;
    private final ImageView itemIcon2;
    private final ImageView itemIcon3;
    private final TextView typeText;
    private final View iconLayout2;
    private final ImageView image;
    private final TextView typeTextSecondary;

    /**
     * Inflates preview_icon straight into the container and keeps the container, so hide and bind
     * can toggle its visibility.
     */
    public IconPreview(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
        View view = LayoutInflater.from(this.context).inflate(R.layout.preview_icon, this.container);
        this.iconLayout2 = view.findViewById(R.id.layoutItemIcon2);
        this.image = (ImageView) view.findViewById(R.id.image);
        this.typeTextSecondary = (TextView) view.findViewById(R.id.textItemType2);
        this.iconLayout = view.findViewById(R.id.layoutItemIcon);
        this.itemIcon = (ImageView) view.findViewById(R.id.imageItemIcon);
        this.itemIcon2 = (ImageView) view.findViewById(R.id.imageItemIcon2);
        this.itemIcon3 = (ImageView) view.findViewById(R.id.imageItemIcon3);
        this.typeText = (TextView) view.findViewById(R.id.textItemType);
    }

    /**
     * Binds to views inside an existing layout; with no container, hide does nothing and bind
     * leaves visibility alone.
     */
    public IconPreview(Context context, View view) {
        this.context = context;
        this.container = null;
        this.iconLayout2 = view.findViewById(R.id.layoutItemIcon2);
        this.image = (ImageView) view.findViewById(R.id.image);
        this.typeTextSecondary = (TextView) view.findViewById(R.id.textItemType2);
        this.iconLayout = view.findViewById(R.id.layoutItemIcon);
        this.itemIcon = (ImageView) view.findViewById(R.id.imageItemIcon);
        this.itemIcon2 = (ImageView) view.findViewById(R.id.imageItemIcon2);
        this.itemIcon3 = (ImageView) view.findViewById(R.id.imageItemIcon3);
        this.typeText = (TextView) view.findViewById(R.id.textItemType);
    }

    public void hide() {
        ViewGroup viewGroup = this.container;
        if (viewGroup != null) {
            viewGroup.setVisibility(View.GONE);
        }
    }

    public void bind(Item item) {
        ViewGroup viewGroup = this.container;
        if (viewGroup != null) {
            viewGroup.setVisibility(View.VISIBLE);
        }
        // Only ALBUM gets the stacked layout; every other kind falls to the single-image branch.
        switch (item.kind) {
            case ALBUM:
                this.iconLayout2.setVisibility(View.GONE);
                this.iconLayout.setVisibility(View.VISIBLE);
                // The extra icons are null-checked because findViewById returns null when the
                // layout lacks them; when present, the three icons sit at 0, 10 and 20 degrees.
                if (this.itemIcon2 != null) {
                    this.itemIcon2.setVisibility(View.VISIBLE);
                    this.itemIcon2.setRotation(10.0f);
                }
                if (this.itemIcon3 != null) {
                    this.itemIcon3.setVisibility(View.VISIBLE);
                    this.itemIcon3.setRotation(20.0f);
                }

                setTextColored(this.typeText, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
                // loadIcon either sizes the main icon right away and returns null, or returns a
                // callback that sizes it after loading; either result goes to the loader
                // unchanged.
                Item.ResultCallback callback = loadIcon(this.context, this.itemIcon, item);
                Item.loadWithCallback(this.context, this.itemIcon, item, ThemeColors.getInstance().getPrimaryColor(this.context), 2, AppLauncher.getInstance().mainHandler, AppLauncher.getInstance().getHandler(1), AppLauncher.getInstance().getHandler(2), callback, this.itemIcon2, this.itemIcon3);
                return;
            default:
                this.iconLayout2.setVisibility(View.VISIBLE);
                this.iconLayout.setVisibility(View.GONE);
                setTextColored(this.typeTextSecondary, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
                // Unlike the album branch, no loadIcon call is made here, so the image view keeps
                // the size its layout gives it.
                Item.load(this.context, this.image, item, 0, 0, AppLauncher.getInstance().mainHandler, AppLauncher.getInstance().getHandler(1), AppLauncher.getInstance().getHandler(2), null, null);
                return;
        }
    }

    /**
     * Carries the context and icon from loadIcon so the icon can be resized once the loader
     * reports whether it succeeded.
     */
    static final class IconLoadCallback implements Item.ResultCallback {
        final Context context;
        final ImageView view;

        IconLoadCallback(Context context, ImageView view) {
            this.context = context;
            this.view = view;

        }

        @Override
        public void onResult(boolean success) {
            // The resize is posted to AppLauncher's main handler rather than done here, so the
            // layout change goes through that handler whichever thread reports the result.
            AppLauncher.getInstance().mainHandler.post(new IconRefreshTask(this, success));
        }

        static final class IconRefreshTask extends BackgroundTask {
            final IconLoadCallback callback;
            /**
             * The success flag doubles as the size choice: true stretches the icon to its parent,
             * false shrinks it to the small grid size.
             */
            final boolean fullSize;

            IconRefreshTask(IconLoadCallback callback, boolean fullSize) {
                this.callback = callback;
                this.fullSize = fullSize;
            }

            @Override
            protected void execute() {
                IconPreview.setIconSize(this.callback.context, this.callback.view, this.fullSize);
            }
        }
    }

    // Without a thumbnail, a scanned item gets its icon resized once loading finishes.
    public static Item.ResultCallback loadIcon(Context ctx, ImageView imageView, Item item) {
        // The two immediate cases: a thumbnail always gets full size now, and no thumbnail on an
        // unscanned item gets the small square size now; both return no callback.
        if (item.getThumbnail() == null) {
            if (item.scanned) {

                return new IconLoadCallback(ctx, imageView);
            }
            setIconSize(ctx, imageView, false);
            return null;
        }
        setIconSize(ctx, imageView, true);
        return null;
    }

    public static void setIconSize(Context context, ImageView icon, boolean fullSize) {
        // Edits the view's existing layout params in place, so the icon must already have params,
        // as views inflated into a parent do; setLayoutParams then applies the change.
        android.view.ViewGroup.LayoutParams params = icon.getLayoutParams();
        if (fullSize) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // The small size is square: height comes from the grid_24dp_icon dimension in pixels
            // and width copies it.
            params.height = context.getResources().getDimensionPixelSize(R.dimen.grid_24dp_icon);
            params.width = params.height;
        }
        icon.setLayoutParams(params);
    }

    public static void setTextStyled(TextView textView, CharSequence text, int color, boolean boldFont) {
        if (textView != null) {
            // A null text hides the view instead of showing it empty; a null view makes the whole
            // call do nothing.
            if (text == null) {
                textView.setVisibility(View.GONE);
                return;
            }
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            textView.setTextColor(color);
            // The typeface is set on every call, so a view reused for different text does not keep
            // bold from an earlier call.
            textView.setTypeface(boldFont ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    /**
     * Shorthand for the regular, non-bold style used for subtitles.
     */
    public static void setTextColored(TextView textView, CharSequence text, int color) {
        setTextStyled(textView, text, color, false);
    }
}
