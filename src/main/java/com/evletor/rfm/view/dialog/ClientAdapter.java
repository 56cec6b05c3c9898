/*
 * List adapter that renders one row per client from the list it is given. Each row shows the IP,
 * host and port, a guest marker, and an icon chosen by the secure and closed flags, with dimmed
 * text for closed clients. Rows are recycled through convertView, and child views are looked up
 * through ViewHolder.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.widget.ViewHolder;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.server.LocalHostInfo;

import java.util.List;

class ClientAdapter extends ArrayAdapter<LocalHostInfo.ClientInfo> {
    private int layoutId;
    /**
     * This is the same list passed to the super constructor, so in-place changes show up after
     * notifyDataSetChanged.
     */
    private final List<LocalHostInfo.ClientInfo> items;

    ClientAdapter(Context context, int resourceId, List<LocalHostInfo.ClientInfo> items) {
        super(context, resourceId, items);
        this.layoutId = resourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        LocalHostInfo.ClientInfo clientInfo = items.get(position);

        // Every branch below sets the image, visibility and color explicitly because a recycled
        // view still carries what the previous row set.
        ImageView imageView = (ImageView) ViewHolder.get(convertView, R.id.image1);
        // INVISIBLE rather than GONE keeps the marker's space in the row.
        if (clientInfo.guest) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }

        imageView = (ImageView) ViewHolder.get(convertView, R.id.image2);
        // Four icons: secure picks the phone set and otherwise the desktop set; closed picks the
        // "wi" variant and open the "w" variant.
        if (clientInfo.secure) {
            if (clientInfo.closed) {
                imageView.setImageResource(R.drawable.ic_icon_phone_wi);
            } else {
                imageView.setImageResource(R.drawable.ic_icon_phone_w);
            }
        } else {
            if (clientInfo.closed) {
                imageView.setImageResource(R.drawable.ic_icon_desktop_wi);
            } else {
                imageView.setImageResource(R.drawable.ic_icon_desktop_w);
            }
        }

        TextView textView = (TextView) ViewHolder.get(convertView, R.id.text1);
        textView.setText(clientInfo.ip);
        textView.setTextColor(clientInfo.closed ? ThemeColors.getInstance().whiteAlphaMedium : ThemeColors.getInstance().backgroundWhite);
        textView = (TextView) ViewHolder.get(convertView, R.id.text2);
        textView.setText(clientInfo.host);
        textView.setTextColor(clientInfo.closed ? ThemeColors.getInstance().whiteAlphaMedium : ThemeColors.getInstance().backgroundWhite);
        textView = (TextView) ViewHolder.get(convertView, R.id.text3);
        textView.setText(clientInfo.port);
        textView.setTextColor(clientInfo.closed ? ThemeColors.getInstance().whiteAlphaMedium : ThemeColors.getInstance().backgroundWhite);
        return convertView;
    }
}
