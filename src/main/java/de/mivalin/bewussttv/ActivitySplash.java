/*
 * Startup screen. It initialises AppFiles and AppConfig, waits for the first layout pass to
 * measure the screen, and then routeStart decides what comes next. When the app is logged in,
 * supports API 20, is not migrating and has data, ActivityMain opens. Otherwise a sync starts and
 * progress is shown. While the screen is resumed, a local receiver takes "syncProgress" and
 * "syncComplete" broadcasts. On completion it opens ActivityMain if the user is logged in, or else
 * shows a retry-or-close dialog whose choice comes back through onDialogResult, where retry runs
 * routeStart again.
 */
package de.mivalin.bewussttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppFiles;
import de.mivalin.bewussttv.dialog.DialogResultListener;
import de.mivalin.bewussttv.dialog.MessageDialog;
import de.mivalin.bewussttv.sync.SyncReceiver;
import de.mivalin.bewussttv.ui.ScreenInfo;
import de.mivalin.bewussttv.util.CrashHandler;

public final class ActivitySplash extends AppCompatActivity implements DialogResultListener {

    /**
     * Set to this in onCreate; the layout listener uses it to finish the screen.
     */
    private AppCompatActivity activity;
    private TextView progressText;
    private ProgressBar progressBar;
    private ProgressBar progressCircle;
    private RelativeLayout rootLayout;
    private View decorView;

    /**
     * The dialog cannot be cancelled, so the user has to choose retry or close. The choice arrives
     * in onDialogResult with request code 1.
     */
    private void showSyncError(Intent intent) {
        MessageDialog dialog = new MessageDialog(this, this, 1);
        dialog.setTitle(R.string.title_empty_app);
        dialog.setContent(R.string.message_empty_app);
        dialog.disableCancel();
        dialog.disableTheme();
        dialog.setPositiveText(R.string.title_retry);
        dialog.setNegativeText(R.string.title_close_app);
        dialog.show();
    }

    /**
     * AppFiles and AppConfig are initialised before anything reads the configuration, and
     * waitForLayout comes last because routeStart depends on it. The crash handler is installed
     * only after these init calls.
     */
    private void initApp() {
        AppFiles.init(this);
        AppConfig.init(this);
        AppConfig.setActive(true);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        this.waitForLayout();
    }

    private void openMain() {
        this.startActivity(new Intent(this, ActivityMain.class));
        // Finishing the splash keeps it off the back stack, so pressing back in ActivityMain does
        // not return here.
        this.finish();
    }

    /**
     * A default sync alarm is scheduled only when manual sync is off and no alarm is already set,
     * so an existing schedule is left alone. The active flag is turned off before leaving, and
     * ActivityMain's onStart turns it on again.
     */
    private void routeStart() {
        if (AppConfig.isLoggedIn()
                && !AppConfig.isMigrating()
                && AppConfig.supportsApi20()
                && !AppConfig.hasNoData()) {
            Log.d("ActivitySplash", "App is initialized ... start main");
            boolean manually = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sync_manual", false);
            if (manually || SyncReceiver.isAlarmActive(this)) {
                Log.d("ActivitySplash", "setAlarm not called, manually sync: " + manually);
            }
            else {
               SyncReceiver.scheduleDefault(this);
            }
            AppConfig.setActive(false);
            this.openMain();
        }
        else {
            Log.d("ActivitySplash", "App not initialized or has no content ... start sync (updated? "
                    + AppConfig.isMigrating() + ")");
            // The spinner shows until progress or completion broadcasts arrive.
            this.progressCircle.setVisibility(View.VISIBLE);
            SyncReceiver.prepareSync(this);
            SyncReceiver.requestSync(this, false);
        }

    }

    private void waitForLayout() {
        if (this.activity != null) {
            if (this.rootLayout != null) {
                if (this.decorView != null) {
                    // onCreate sets all three fields before initApp runs, so the listener is
                    // registered on the first call.
                    rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removing the listener first makes it run once. Later layout passes,
                            // for example when the progress views change visibility, would
                            // otherwise call routeStart again and request more syncs.
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (rootLayout.getViewTreeObserver().isAlive()) {
                                // The root layout's sizes are only valid after the first layout
                                // pass, which is why this code waits for it.
                                ScreenInfo screen = new ScreenInfo(rootLayout);
                                Log.d("ActivitySplash", "screen: " + screen);
                                AppConfig.applyDisplayInfo(screen);
                                routeStart();
                            } else {
                                Log.d("ActivitySplash", "treeObserver already gone ...");
                                activity.finish();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDialogResult(int requestCode, int result) {
        if ((result & 1) == 1) {
            this.finish();
        } else if ((result & 2) == 2) {
            this.routeStart();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        this.activity = this;
        this.rootLayout = (RelativeLayout) this.findViewById(R.id.layout);
        this.progressText = (TextView) this.findViewById(R.id.progress_text);
        this.progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
        this.progressCircle = (ProgressBar)this.findViewById(R.id.progress_circle);
        this.decorView = this.getWindow().getDecorView();
        this.initApp();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("syncProgress");
        filter.addAction("syncComplete");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.syncReceiver, filter);
    }

    final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On completion all progress views are hidden. Login status then decides between
            // opening the main screen and showing the error dialog.
            if (action.equals("syncComplete")) {
                AppConfig.setActive(false);
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressCircle.setVisibility(View.GONE);
                if (AppConfig.isLoggedIn()) {
                    openMain();
                } else {
                    showSyncError(intent);
                }
            } else if (action.equals("syncProgress")) {
                // An intent with "msg" starts a new phase: "msg" holds a string resource id, and
                // its "progress" is the total, not a current count. The bar resets to 0, and the
                // secondary progress fills the track. Later intents without "msg" carry the
                // current count. For example, msg with progress 20 sets the maximum to 20, and a
                // following progress of 5 shows 5 of 20.
                if (intent.hasExtra("msg")) {
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressCircle.setVisibility(View.GONE);
                    progressText.setText(intent.getIntExtra("msg", R.string.message_files_preload));
                    progressBar.setProgress(0);
                    progressBar.setMax(intent.getIntExtra("progress", 0));
                    progressBar.setSecondaryProgress(progressBar.getMax());
                } else if (intent.hasExtra("progress")) {
                    progressBar.setProgress(intent.getIntExtra("progress", 0));
                }
            }
        }
    };
}
