/*
 * Toggles a path in one of two stores, chosen by the "a" parameter. "f" flips the path's favorite
 * state, and "s" flips its share record. A new share record also takes the "k" and "s" parameters
 * as its like and deny values.
 */
package com.evletor.rfm.handler;

import android.content.Context;

import app.logging.RemoteLogger;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.server.RequestInfo;

public class HandleRegister {
	private final String tag;

    public HandleRegister() {
        tag = "HandleRegister@" + Integer.toHexString(this.hashCode());
    }

	public void handle(final Context context, final RequestInfo request) {
		final String action = request.getParam("a");
		final String file = request.getParam("p");
		// Both the action and the path are required. A request missing either one, or with any
		// other action code, changes nothing.
		if (action != null && file != null) {
			if (RemoteLogger.isActive())
				RemoteLogger.verbose(tag, "handle: " + action + " " + file);
			switch(action) {
				case "f":
                    handleFile(context, file);
					break;
				case "s":
                    handleScan(context, file, request.getParam("k"), request.getParam("s"));
					break;
			}
		}
	}

    /**
     * Adds the path when it is absent and removes it when it is present, so sending the same
     * request twice restores the first state.
     */
    private void handleFile(final Context context, final String file) {
        if (FavoriteManager.getInstance().contains(context, file))
            FavoriteManager.getInstance().removeByPath(context, file);
        else
            FavoriteManager.getInstance().add(context, file);
    }

    /**
     * Same toggle for share records. The like and deny values are used only when a new record is
     * added, and may be null if the request lacked them.
     */
    private void handleScan(final Context context, final String file, final String like, final String deny) {
        if (ShareRepository.getInstance().existsByPath(context, file))
            ShareRepository.getInstance().removePath(context, file);
        else
            ShareRepository.getInstance().addRecord(context, file, like, deny);
    }
}
