/*
 * Colours a drawer header view with the theme's primary colour, hiding it on creation and
 * recolouring it whenever applyTheme is called again after a theme change.
 */
package com.evletor.rfm.view.drawer;

import android.content.Context;
import android.view.View;

import com.evletor.rfm.core.ThemeColors;

class DrawerHeaderTheme {
    private final Context context;
    private final View view;

    DrawerHeaderTheme(Context context, View view) {
        this.context = context;
        this.view = view;

        view.setVisibility(View.GONE);
        // An empty listener makes the view clickable, so taps on it are consumed here.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v){}
                }
        );

        applyTheme();
    }

    public void applyTheme(){
        view.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(context));
    }
}
