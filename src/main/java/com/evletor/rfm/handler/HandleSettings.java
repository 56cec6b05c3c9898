/*
 * Reads or changes web client settings from the JSON in parameter "j". A power request is passed
 * on as a local broadcast. Anything else goes through applyConfig, which may save a new theme
 * color and answers with a JSON report of configuration, info and menu data. A request without "j"
 * gets no reply from this class.
 */
package com.evletor.rfm.handler;

import android.content.Context;
import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

import app.http.HttpUtil;

import com.evletor.rfm.MainController;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.json.ConfigSection;
import com.evletor.rfm.json.InfoSection;
import com.evletor.rfm.json.MenuConfig;
import com.evletor.rfm.json.Report;
import com.evletor.rfm.server.AuthManager;
import com.evletor.rfm.server.RequestInfo;

/**
 ** Handles requests for reading and changing settings,
 ** e.g. the theme color
 **
 */

public class HandleSettings
{
    public void handle(final Context context, final RequestInfo ri)
    {
        final String json = ri.getParam("j");
        if (null != json)
        {
            Report jo = new Report(new ConfigSection());
            try
            {
                jo.fromJson(json);
                // The power request only broadcasts TOGGLE_LOCALHOST and writes no response here.
                if (jo.conf.power)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.android.rfm.CHECK_EVENT").putExtra(IntentActions.ServerColorAction.getExtraName(), IntentActions.ServerColorAction.TOGGLE_LOCALHOST));
                else
                    applyConfig(context, ri, jo.conf);
            }
            finally
            {
                jo.reset();
            }
        }
    }

    private void applyConfig(final Context context, final RequestInfo ri, final ConfigSection co)
    {
        AuthManager am = AuthManager.getInstance();
        Report report = new Report();
        try
        {
            // Three cases: a valid color index different from the current one, the current index,
            // or no usable index, which returns the full configuration.
            if (co.color != null && co.color.index >= 0)
            {
                if (co.color.index != ThemeColors.getInstance().getCurrentThemeIndex(context))
                {
                    ConfigSection.ColorConfig cc = null;

                    // The new index is saved and announced only when update is set; otherwise the
                    // conf section is built with a null palette.
                    if (co.update)
                    {
                        ThemeColors.getInstance().saveThemeIndex(context, co.color.index);
                        cc = ThemeColors.getInstance().getCurrentPalette(context);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.evletor.android.rfm.CHECK_EVENT").putExtra(IntentActions.ServerColorAction.getExtraName(), IntentActions.ServerColorAction.UPDATE_COLOR));
                    }
                    boolean shared = am.isShared(ri);
                    report.setConf(ConfigSection.create(cc, null, shared));
                    report.setInfo(InfoSection.create(context, ri, shared));
                }
                else
                {
                    MainController.getInstance().refreshClock(context);
                    // With the color unchanged, info is added only if the time has changed since
                    // the client's co.time; otherwise the reply is an empty report.
                    if (MainController.getInstance().hasTimeChangedSince(co.time))
                        report.setInfo(InfoSection.create(context, ri, am.isShared(ri)));
                }
            }
            else
            {
                // A missing color or a negative index returns the palette, word list, info and the
                // menu for the request's locale.
                boolean shared = am.isShared(ri);
                report.setConf(ConfigSection.create(ThemeColors.getInstance().getCurrentPalette(context), LocaleManager.getInstance().buildWordList(context, ri), shared));
                report.setInfo(InfoSection.create(context, ri, shared));
                report.setMenu(MenuConfig.create(LocaleManager.getInstance().forRequest(ri)));
            }

            // Every branch above reaches this call, so the client gets a JSON reply, even an empty
            // one.
            HttpUtil.serveString(ri.getHttpContext(), ri.getResponse(), report.toJson(), "application/json", "UTF-8");
        }
        finally
        {
            report.reset();
        }
    }
}
