/*
 * Background task that holds the service, host and source from startLocalhostFrom; it runs
 * MainController.setup with a ServerStartCallback and the main handler, so the host opens only
 * when that scan ends.
 */
package com.evletor.rfm;

import app.task.BackgroundTask;
import com.evletor.rfm.server.LocalHost;

// 봉사기기동중계태스크
class ServerStartTask extends BackgroundTask {

    final ServerService service;
    final LocalHost host;
    final String source;

    ServerStartTask(ServerService service, LocalHost host, String source) {
        this.service = service;
        this.host = host;
        this.source = source;
    }

    @Override
    protected void execute() {
        MainController.getInstance().setup(service, true, false, new ServerStartCallback(this),
                AppLauncher.getInstance().mainHandler);
    }
}
