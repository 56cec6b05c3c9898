/*
 * Maps the request path to a file through StorageDocRoot.getVersionedFile and sends that file in
 * the response with UTF-8 as charset.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import app.http.HttpUtil;

import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageDocRoot;

import java.io.File;

/**
 ** Serves the file that the request path maps to
 **
 */

public class HandleFetch
{
    public void handle(final Context context, final RequestInfo ri)
    {
        File file = StorageDocRoot.getVersionedFile(context, ri.getPath());
        HttpUtil.serveFile(context, ri.getHttpContext(), ri.getRequest(), ri.getResponse(), file, "UTF-8");
    }
}
