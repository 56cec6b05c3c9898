/*
 * Checks for the external-storage write permission, then starts the launcher and runs the
 * controller setup, whose media scan drives a shrinking progress gauge, and finally opens the main
 * activity. onStart and onNewIntent both go through checkStoragePermission. It either calls its
 * callback at once or keeps it in pendingCallback until onRequestPermissionsResult answers. Scan
 * events come in through a ScanProgressListener and are posted to the launcher's main handler, so
 * scale, progressVisible and the counters change only in tasks on that handler. While
 * progressVisible is true, a task repeating every second redraws the gauge.
 */
package com.evletor.rfm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.media.MediaScanner.ScanProgressListener;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.RemoteConfig;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.view.dialog.IntroDialog;
import app.logging.AppInfo;
import app.logging.RemoteLogger;
import lib.util.task.Callback;
import app.task.BackgroundTask;
import app.task.ClipCallback;

import java.util.Locale;

public class IntroActivity extends Activity{

    
    /**
     * Layout weight of the gauge. It starts at 1 (full width), and only updateScale changes it, by
     * lowering it toward the fraction of files still remaining.
     */
    private float scale = 1f;
    private RotateAnimation progressAnimation;
    private View gaugeLayout;
    View contentLayout;
    private TextView statusText;
    int totalCount;
    int doneCount;
    boolean progressVisible;
    /**
     * Holds the callback waiting on the permission dialog; a second check made before the answer
     * replaces the first callback.
     */
    private ClipCallback pendingCallback;
    /**
     * Redraws the gauge and posts itself again, giving a refresh once per second that stops on the
     * first run after progressVisible turns false.
     */
    private final BackgroundTask hideTask = new BackgroundTask() {
        @Override
        protected void execute() {
            updateGauge();
            rescheduleHide();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start-up checks and the usage counters need the package data.
        if (AppInfo.getPackageInfo() == null) {
            AppInfo.init(getApplicationContext(), AppInfo.getLogTag(), false, false);
        }
        setContentView(R.layout.activity_intro);
        PromptManager.getInstance().init(this);
        RemoteLogger.start(this);
        
        
        // The spinner is shown only when the remote flag is on; otherwise progressAnimation stays
        // null, which onDestroy checks.
        if (RemoteConfig.getRemoteBoolean(RemoteConfig.RemoteKey.intro_progress)) {
            View progress = findViewById(R.id.imageProgress);
            progress.setVisibility(View.VISIBLE);
            // The pivot at half the view's own width and height spins the image around its center.
            // The linear interpolator keeps the speed even, and a repeat count of -1 loops one
            // turn per second until cancel.
            progressAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            progressAnimation.setInterpolator(new LinearInterpolator());
            progressAnimation.setDuration(1000);
            progressAnimation.setRepeatCount(-1);
            progress.startAnimation(progressAnimation);
        }
        gaugeLayout = findViewById(R.id.layoutGauge);
        contentLayout = findViewById(R.id.layout);
        statusText = (TextView) findViewById(R.id.text1);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressAnimation != null) progressAnimation.cancel();
        RemoteLogger.stop(this);
    }
    
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        
        // If setup is already done, the main activity opens straight away with this intent's path.
        // Otherwise setup runs on the launcher's handler 0, using the new intent.
        checkStoragePermission(new ClipCallback() {

            @Override
            public boolean call(Object... obj) {
                if (MainController.getInstance().isSetupDone()) {
                    
                    openTargetActivity(intent);
                
                } else {
                    AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {

                        @Override
                        protected void execute() {
                            loadFromIntent(intent);
                        }
                    });

                    
                }
                return false;
            }
        });
        
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (RemoteLogger.isActive()) RemoteLogger.verbose("IntroActivity", "requested " + requestCode + " " + grantResults.length);
        // Only code 123, the code requestStoragePermission uses, is handled; any other code does
        // nothing.
        switch (requestCode) {
            case 123:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ClipCallback cb = pendingCallback;
                    if (cb != null) {
                        cb.call();
                    }
            
                } else {
                    // On denial, start-up still goes on without the permission. The notice dialog
                    // shows only the first time; after that the stored flag makes confirmOrRun run
                    // the callback directly, loading from getIntent() rather than running
                    // pendingCallback.
                    confirmOrRun(!PreferenceStore.getInstance().isPermissionDeniedNoticeShown(this), new Callback() {

                        @Override
                        public void run(Object... obj) {
                            PreferenceStore.getInstance().setPermissionDeniedNoticeShown(IntroActivity.this, true);
                            AppLauncher.getInstance().start(IntroActivity.this, new ClipCallback() {

                                @Override
                                public boolean call(Object... obj) {
                                    loadFromIntent(getIntent());
                                    return false;
                                }
                            });
                        }
                        
                    });
                }
                return;
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Each start runs the permission check again; once it passes, the launcher starts and
        // setup loads from the intent that started this activity.
        checkStoragePermission(new ClipCallback() {

            @Override
            public boolean call(Object... obj) {
                AppLauncher.getInstance().start(IntroActivity.this, new ClipCallback() {

                    @Override
                    public boolean call(Object... obj) {
                        loadFromIntent(getIntent());
                        return false;
                    }
                });
                return false;
            }
        });

    }
    

    @Override
    protected void onStop() {
        super.onStop();
        // The activity finishes whenever it stops, so leaving the screen ends this start-up screen
        // instead of keeping it in the back stack.
        AppLauncher.getInstance().stop();
        finish();
    }
    
    final void updateGauge() {
        // Zero width with weight scale makes the gauge take its share of the row by weight, so
        // lowering scale narrows it.
        gaugeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, scale));
        
        // The text is left unchanged until onScanCount has stored a positive total; for example,
        // 150 done of 200 shows "...150/200".
        if (totalCount > 0)
            statusText.setText(String.format(Locale.ENGLISH, "...%d/%d", doneCount, totalCount));
    }
    
    private void requestStoragePermission() {
        
        // Runtime permissions exist only from API 23 (M); below that, the permission is granted at
        // install and no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (RemoteLogger.isActive()) RemoteLogger.verbose("IntroActivity", "requesting");
        
        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
    }
    
    private void checkStoragePermission(ClipCallback cb) {
        // When the API is below M or the permission is already granted, the callback runs
        // synchronously and pendingCallback is not touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cb.call();
            return;
        }
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            cb.call();
            return;
        }
        pendingCallback = cb;
        // When the system asks for a rationale, IntroDialog shows once (tracked in
        // PreferenceStore) before the request; later checks request straight away.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            confirmOrRun(!PreferenceStore.getInstance().isPermissionRationaleShown(this), new Callback() {

                @Override
                public void run(Object... obj) {
                    PreferenceStore.getInstance().setPermissionRationaleShown(IntroActivity.this, true);
                    requestStoragePermission();
                }
                
            });
        } else {
            requestStoragePermission();
        }
    }
    
    final void openTargetActivity(Intent intent) {
        // CLEAR_TOP with SINGLE_TOP reuses a running main activity and clears the activities above
        // it. This activity's own extras are copied first, then "extra_path" is overwritten with
        // the given intent's value, which is null if that intent has none.
        startActivity(
            new Intent(this, Navigator.getMainActivityClass()).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(
                        getIntent()).putExtra(
                            "extra_path", intent.getStringExtra("extra_path"))
        );
    }
    

    
    /**
     * When showAlert is true, shows an IntroDialog whose OK button runs cb; since it is not
     * cancelable, the back key can't dismiss it. When false, cb runs at once.
     */
    private void confirmOrRun(Boolean showAlert, final Callback cb) {
        
        if (showAlert) {
            IntroDialog dlg = new IntroDialog(IntroActivity.this);
            dlg.setOnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb.run();
                }
            });
            dlg.setCancelable(false);
            dlg.show();
        } else {
            cb.run();
        }
    }
    
    private void loadFromIntent(final Intent intent) {
        // Each listener method posts its view and field changes to mainHandler, the same handler
        // passed to setup, so the gauge state is only touched there.
        MainController.getInstance().setup(getApplicationContext(), false, false, new ScanProgressListener() {
            
            @Override
            public void onScanStart() {
                AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {

                    @Override
                    protected void execute() {
                        progressVisible = true;
                        // A ratio of 1/1 can never be below scale, so this only switches progress
                        // tracking on without changing the gauge.
                        updateScale(1, 1);
                    }
                    
                });
                
            }
            
            @Override
            public void onScanEnd() {
                AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {

                    @Override
                    protected void execute() {
                        progressVisible = false;
                        contentLayout.setVisibility(View.INVISIBLE);
                        
                    }
                });
                // Opening the main activity is called straight from the listener, not from the
                // posted task, and runIfStarted gates it on the launcher having started.
                AppLauncher.getInstance().runIfStarted(new ClipCallback() {
                    
                    @Override
                    public boolean call(Object... params) {
                        openTargetActivity(intent);

                        return false;
                    }
                });
                
            }
            
            @Override
            public void onScanCount(final int count) {
                AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {

                    @Override
                    protected void execute() {
                        contentLayout.setVisibility(View.VISIBLE);
                        totalCount = count;
                        // Equal arguments again leave scale unchanged. updateGauge draws the first
                        // frame, and rescheduleHide starts the one-second refresh loop.
                        updateScale(count, count);
                        updateGauge();
                        rescheduleHide();
                    }
                    
                });
            }
            
            @Override
            public void onFileScanned(final int total, final int remaining, String path, Uri uri) {
                AppLauncher.getInstance().mainHandler.post(new BackgroundTask() {

                    @Override
                    protected void execute() {
                        // For example, total 200 with 50 remaining gives doneCount 150 and a ratio
                        // of 0.25; the gauge is only redrawn on the next refresh tick.
                        doneCount = total - remaining;
                        updateScale(total, remaining);
                    }
                    
                });
                
            }
        }, AppLauncher.getInstance().mainHandler);
        
    }
    
    
    // Shrinks the gauge to the remaining fraction; it never grows back.
    private void updateScale(int total, int remaining) {
        // Updates before onScanStart or after onScanEnd are ignored, and once scale reaches 0 it
        // stays there.
        if (!progressVisible || !(0 < scale)) {
            return;
        }
        // A total of 0 gives NaN or Infinity, neither of which compares below scale, so scale
        // stays as it is. For example, scale 0.4 with 50 of 200 remaining becomes 0.25, and a
        // later ratio of 0.3 is ignored.
        float progress = remaining/(float) total;
        if (progress < scale) {
            scale = progress;
        }
    }
    
    final void rescheduleHide() {
        // Removing hideTask first keeps at most one copy of it pending, so repeated calls don't
        // start several refresh loops.
        AppLauncher.getInstance().mainHandler.removeCallbacks(hideTask);
        if (progressVisible) {
            AppLauncher.getInstance().mainHandler.postDelayed(hideTask, 1000);
        }
        
    }
    
    
    

}
