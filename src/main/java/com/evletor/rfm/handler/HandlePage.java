/*
 * Serves the start page. While remote logging is active, a request with test=true gets the test
 * page from the document root. Every other request tries a login with its "login" parameter and
 * gets either the login page or the main page.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import app.util.FileUtils;
import com.evletor.rfm.server.AuthManager;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageDocRoot;

import java.io.File;

public class HandlePage {

	public void handle(final Context context, final RequestInfo request) {
		if (RemoteLogger.isActive() && "true".equals(request.getParam("test"))) {
			final File file = StorageDocRoot.docFile(context, "/html/test.html");
			final String text = FileUtils.readText(file);
			HttpUtil.serveString(request.getHttpContext(), request.getResponse(), text,
					"text/html", "UTF-8");
		} else {
			final AuthManager auth = AuthManager.getInstance();
			final String ipAddress = auth.login(context, request.getParam("login"));
			// An empty address means the login failed, so the login form is sent. Otherwise the
			// address is handed on to the main page.
			if (ipAddress.isEmpty())
				auth.sendLoginPage(context, request);
			else
				auth.sendMainPage(context, request, ipAddress);
		}
	}
}
