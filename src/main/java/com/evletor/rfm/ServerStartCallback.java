/*
 * Scan listener that ServerStartTask hands to MainController.setup; it ignores progress and, once
 * the scan ends, opens the task's host for the task's service and source.
 */
package com.evletor.rfm;

import android.net.Uri;

import com.evletor.media.MediaScanner;

// 봉사기기동태스크의 주사완료통보기
class ServerStartCallback implements MediaScanner.ScanProgressListener {

    final ServerStartTask task;

    ServerStartCallback(ServerStartTask task) {
        this.task = task;
    }

    @Override
    public void onScanStart() {}
    @Override
    public void onScanCount(int count) {}
    @Override
    public void onFileScanned(int index, int count, String path, Uri uri) {}
    @Override
    public void onScanEnd() {
        // 봉사기를 접속점에 증방한다.
        task.host.open(task.service, task.source);
    }
}
