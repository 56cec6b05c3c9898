/*
 * Grid adapter that shows one swatch per theme palette and highlights the palette at the current
 * theme index with a filled background and a white folder icon. Items have no data object or id;
 * the position itself is the palette index.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.widget.ViewHolder;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;

class ColorAdapter extends BaseAdapter {
    private final Context context;

    ColorAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return ThemeColors.getInstance().palettes.length;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId give callers nothing, so click handling has to work from the
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.color_grid_item, parent, false);
        }
        int color = ThemeColors.getInstance().palettes[position].primaryColor;
        View layout = ViewHolder.get(convertView, R.id.layout);
        ImageView imageView = (ImageView) ViewHolder.get(convertView, R.id.image);
        imageView.setBackgroundColor(color);
        // The current index is read on each bind, so a notifyDataSetChanged after a theme change
        // moves the highlight.
        if (position == ThemeColors.getInstance().getCurrentThemeIndex(context)) {
            layout.setBackgroundColor(color);
            imageView.setImageResource(R.drawable.ic_icon_folder_w);
        } else {
            // Both branches set the background and the image because recycled views keep the
            // previous state.
            layout.setBackgroundColor(Color.WHITE);
            imageView.setImageResource(R.drawable.ic_icon_folder_i);
        }
        return convertView;
    }
}
