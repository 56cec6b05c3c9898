/*
 * Backs the drawer's ListView with a caller-supplied list of menu entries, each carrying a
 * selected flag. setSelectedItem marks the entries whose item belongs to the given section and
 * asks the list to redraw. getView then paints selected rows with the primary colour and white
 * text, and all other rows with a white background and primary text. The list is kept by
 * reference, and positions map straight onto it.
 */
package com.evletor.rfm.view.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.widget.ViewHolder;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;

import java.util.List;

class DrawerMenuAdapter extends BaseAdapter {
    /**
     * Pairs a menu item with its highlight flag; setSelectedItem treats an entry with a null item
     * as never selected.
     */
    public static class MenuEntry {
        public final SideMenu.MenuItem2 item;
        public boolean selected;

        public MenuEntry(SideMenu.MenuItem2 item) {
            this.item = item;
        }
    }

    private final List<MenuEntry> items;
    private final Context context;

    DrawerMenuAdapter(Context context, List<MenuEntry> items) {
        this.context = context;
        this.items = items;
    }

    void setSelectedItem(SideMenu.Section section) {
        // Every entry is reassigned, so any earlier highlight is cleared; a section matching no
        // item leaves all rows unhighlighted.
        for(MenuEntry entry : items) entry.selected = entry.item != null && entry.item.section == section;
        notifyDataSetChanged();
    }

    @Override public int getCount() {return items.size();}

    @Override public Object getItem(int position) {return items.get(position);}

    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled and inflated only when no convertView is offered, so the binding below
        // must reset every colour it may have changed before.
        if(convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(com.evletor.android.rfm.R.layout.side_menu_item, parent, false);
        }
        MenuEntry entry = (MenuEntry) getItem(position);

        View layoutItemBack = ViewHolder.get(convertView, R.id.layout);
        ImageView imageViewIcon = (ImageView) ViewHolder.get(convertView, R.id.imageItemIcon);
        imageViewIcon.setImageResource(entry.item.iconActiveRes);
        TextView textViewName = (TextView) ViewHolder.get(convertView, R.id.textItemName);
        textViewName.setText(LocaleManager.getInstance().getString(entry.item.titleRes));
        // Both branches set the background and the text colour, so a recycled row never keeps the
        // previous row's highlight.
        if(entry.selected){
            layoutItemBack.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(context));
            textViewName.setTextColor(ThemeColors.getInstance().backgroundWhite);
        } else {
            layoutItemBack.setBackgroundColor(ThemeColors.getInstance().whiteColor);
            textViewName.setTextColor(ThemeColors.getInstance().primaryTextColor);
        }
        return convertView;
    }
}
