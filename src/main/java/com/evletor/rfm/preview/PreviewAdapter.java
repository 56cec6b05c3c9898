/*
 * Shows each entry of a SelectionList as a grid cell for a RecyclerView, using the icon layout.
 * Binding colours the cell by state, prints the item's subtitle and hands the thumbnail to
 * Item.load along with the launcher's main handler and two of its numbered handlers. Tapping a
 * cell reports its position to the PopupActivity. The list is not copied, so getItemCount and
 * binding always reflect its current contents.
 */
package com.evletor.rfm.preview;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.PopupActivity;
import com.evletor.rfm.PopupInstance;
import com.evletor.rfm.adaptive.SelectionList;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.preview2.IconPreview;

/**
 * Both fields are set once by the constructor and read again on every bind and count.
 */
public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.ViewHolder> {
    private final PopupActivity activity;
    private final SelectionList items;

    public PreviewAdapter(final PopupActivity activity, final SelectionList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.icon, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The item is read by the bound position, while the click listener below reads the
        // position only when tapped.
        final Item item = items.get(position);
        final View selectView = holder.itemView.findViewById(R.id.layoutGrid);
        selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // getAdapterPosition() is read at click time, so a cell that has moved since it
                // was bound still reports its current position.
                activity.onThumbnailSelected(holder.getAdapterPosition());
            }
        });
        // The current-item check comes first, so an item that is both current and selected gets
        // the primary colour. A recycled cell gets a colour on each branch, including transparent,
        // so no colour from an earlier item is left behind.
        final PopupInstance popupInstance = PopupInstance.getInstance(activity);
        if (popupInstance.isCurrent(item)) {
            selectView.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(activity));
        } else if (items.isSelected(position)) {
            selectView.setBackgroundColor(ThemeColors.getInstance().getDefaultColorPlaceholder(activity));
        } else {
            selectView.setBackgroundColor(Color.TRANSPARENT);
        }
        final TextView textItemType = (TextView) holder.itemView.findViewById(R.id.textItemType);
        IconPreview.setTextColored(textItemType, item.getSubtitle(), ThemeColors.getInstance().backgroundWhite);
        final ImageView previewImage = (ImageView) holder.itemView.findViewById(R.id.imageGrid);
        final AppLauncher appLauncher = AppLauncher.getInstance();
        // The thumbnail goes into the cell's image view, passing 0, 0 and two nulls as the
        // remaining arguments.
        Item.load(activity, previewImage, item, 0, 0,
                appLauncher.mainHandler,
                appLauncher.getHandler(1),
                appLauncher.getHandler(2), null, null);
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the SelectionList, so it changes as soon as the list
        // changes.
        return items.size();
    }

    /**
     * The itemView field hides the base class field of the same name and holds the same view.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        ViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
