/*
 * Serves a stored file over HTTP. The p parameter is resolved to a File through StorageManager,
 * and a null result answers 404. Otherwise the file is streamed with range support and a MIME type
 * that carries a UTF-8 charset.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import app.http.HttpUtil;
import app.logging.RemoteLogger;

import com.evletor.media.MimeTypes;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageManager;

import java.io.File;

public class HandleFile {

    private final String logTag = "HandleFile@" + Integer.toHexString(hashCode());

    public void handle(Context context, RequestInfo requestInfo) {

        StorageManager storageManager = StorageManager.getInstance();

        String p = requestInfo.getParam("p");

        File file = storageManager.resolveFile(context, p);
        // Nothing is written to the body on this path; the 404 status is the whole answer.
        if (file == null) {
            requestInfo.getResponse().setStatusCode(404);
            return;
        }

        if (RemoteLogger.isActive())
            RemoteLogger.verbose(logTag, "handle: file=" + file);

        HttpUtil.serveFileRanged(requestInfo.getHttpContext(),
                requestInfo.getRequest(), requestInfo.getResponse(), file,
                MimeTypes.getMimeTypeWithCharset(context, file, "UTF-8"),
                null, 0, null);

    }

}
