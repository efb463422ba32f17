/*
 * Hosts the main screen and hands navigation and lifecycle events to the AppController in manager,
 * which onCreate creates. It also offers actions that open other apps: file viewers, YouTube,
 * email, a browser or PayPal. A download goes through startDownloadWithPermission. On Android M
 * and later it may ask for storage permission and keep the id in pendingId until
 * onRequestPermissionsResult calls it again, and the loaded file comes back through onFileLoaded.
 * A local receiver, registered only between onResume and onPause, passes "syncComplete" broadcasts
 * to the controller. onStart and onStop switch AppConfig's active flag on and off.
 */
package de.mivalin.bewussttv;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.app.AppController;
import de.mivalin.bewussttv.download2.FileLoadListener;
import de.mivalin.bewussttv.download2.FileLoaderTask;
import de.mivalin.bewussttv.theme.ActionModel;
import de.mivalin.bewussttv.theme.FileModel;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.util.CrashHandler;

import java.io.File;

public class ActivityMain
        extends AppCompatActivity
        implements FileLoadListener {
    private boolean initialized;
    /**
     * Content id waiting for a permission answer; 0 means nothing waits. It is set before the
     * permission check so that the grant callback can retry with the same id.
     */
    private long pendingId;

    /**
     * Called only by syncReceiver. Any other action or a null action is ignored, although the
     * receiver's filter already lets only "syncComplete" through.
     */
    private void handleSyncIntent(Intent intent) {
        Log.d("ActivityMain", "onSynchronize(" + intent + ")");
        String action = intent.getAction();
        if (action != null && action.equals("syncComplete")) {
            this.manager.onSyncComplete(intent);
        }
    }

    /**
     * Below Android M the permission is granted at install time, so the download starts at once.
     * Both request branches use code 777, which onRequestPermissionsResult matches to come back
     * here after a grant. In that second pass the check succeeds and the download starts.
     */
    public void startDownloadWithPermission(long id) {
        boolean permit;
        this.pendingId = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                permit = true;
            } else {
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Denied before: the user is told why, then asked again.
                    Toast.makeText(this, R.string.toast_storage_access_rationale, Toast.LENGTH_LONG).show();
                    this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
                    permit = false;
                } else {
                    this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
                    permit = false;
                }
            }
        } else {
            permit = true;
        }
        if (permit) {
            // This activity is passed twice because it serves as both the Context and the
            // FileLoadListener, whose onFileLoaded receives the result.
            new FileLoaderTask(this, this, id);
            // the id stays pending while a permission request is open
            this.pendingId = 0L;
        }
    }

    @Override
    public void onFileLoaded(FileModel fileModel, File file) {
        Uri uri;
        if (file != null && file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);
                // Lets the viewer read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            // fileModel.mime picks the viewer. If no app handles it, ActivityNotFoundException below
            // shows the not-found toast.
            intent.setDataAndType(uri, fileModel.mime);
            try {
                this.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                Log.e("ActivityMain", "actionDownload(" + file + ", " + fileModel.mime + ")", ex);
                Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
            }
            catch (Exception ex) {
                Log.e("ActivityMain", "actionDownload(" + file + ", " + fileModel.mime + ")", ex);
                Toast.makeText(this, R.string.error_file_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openYoutube(String code) {
        Uri uri = Uri.parse("vnd.youtube:" + code);
        Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
        Uri webUri = Uri.parse("http://www.youtube.com/watch?v=" + code);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);

        try {
            this.startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Log.w("ActivityMain", e.getClass().getName() + ": actionYoutube(" + code + "): youtube app not found\n" + e.getMessage());
                this.startActivity(webIntent);
            } catch (ActivityNotFoundException ex) {
                Log.e("ActivityMain", e.getClass().getName() + ": actionYoutube(" + code + "): " + e.getMessage());
                Toast.makeText(this, R.string.error_player_not_found, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Builds a custom dialog from R.layout.dialog instead of a themed AlertDialog, so its colours
     * come from the "dialog" and "dialogButton" keys of AppConfig.settings. The OK button only
     * dismisses it.
     */
    public void showMessageDialog(String title, String message) {
        final ThemeItem settings = AppConfig.settings;
        final Dialog dialog = new Dialog(this);
        // It must precede setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // Removing the window background drops the default frame, so only the layout's own
            // styled background is visible.
            window.setBackgroundDrawable(null);
        }

        LinearLayout dialogLayout = (LinearLayout) dialog.findViewById(R.id.dialog_layout);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_message);
        Button dialogOk = (Button) dialog.findViewById(R.id.dialog_ok);
        dialogTitle.setText(title);
        dialogMessage.setText(message);
        dialogOk.setText(R.string.title_ok);
        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View it) {
                dialog.dismiss();
            }
        });
        settings.applyBackgroundStyle(dialogLayout, "dialog");
        settings.applyTextColor(dialogTitle, "dialog");
        settings.applyTextColor(dialogMessage, "dialog");
        settings.applyBackgroundStyle(dialogOk, "dialogButton");
        settings.applyTextColor(dialogOk, "dialogButton");
        dialog.show();

    }

    /**
     * The id goes to the controller in a Bundle under the key "content", together with mode 10.
     */
    public void sendContentRequest(long id) {
        Bundle dataBundle = new Bundle();
        dataBundle.putLong("content", id);
        this.manager.showMode(10, dataBundle, 1);
    }

    public void openPaypal(String account) {
        this.openWebUrl("https://paypal.me/" + account);
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" limits the choice to email apps. EXTRA_EMAIL must be a
     * String array, even for one recipient. When resolveActivity finds no app, nothing happens and
     * no toast is shown. The catch only covers an app that disappears between resolving and
     * starting.
     */
    public void sendEmail(String email, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            try {
                this.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                Log.e("ActivityMain", ex.getClass().getName() + ": actionEMail(" + email + ", " + subject + "): " + ex.getMessage());
                Toast.makeText(this, R.string.error_email_activity_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openWebUrl(String url) {

        if (url != null && !url.isEmpty()) {
            String webUrl = url;
            if (!url.toLowerCase().startsWith("http")) {
                webUrl = "http://" + url;
            }

            if (!AppConfig.appData.useBrowser) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                try {
                    this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    Log.e("ActivityMain", ex.getClass().getName() + ": actionWeb(" + webUrl + "): " + ex.getMessage());
                    Toast.makeText(this, R.string.error_browser_not_found, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Bundle dataBundle = new Bundle();
                dataBundle.putString("web", webUrl);
                this.manager.showMode(16, dataBundle, 1);
            }
        }
    }

    public void restart() {
        // Passing zero animations on both sides hides the close and reopen from the user.
        this.finish();
        this.overridePendingTransition(0, 0);
        Intent intent = new Intent(this, ActivityMain.class);
        // The last two clear the task before the new instance starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        Log.d("ActivityMain", "onBackPressed()");
        // navigateBack returns true when the controller handled the back press itself. Only when
        // it returns false does the default behaviour run, which finishes the activity.
        if (!this.manager.navigateBack(false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle restoredState) {
        super.onRestoreInstanceState(restoredState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ActivityMain", "onConfigurationChanged(" + newConfig + ")");
        super.onConfigurationChanged(newConfig);
        this.manager.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        if (AppConfig.isLoggedIn() && !AppConfig.settings.colorSchema.isEmpty()) {
            String themeName = "AppTheme." + AppConfig.settings.colorSchema;
            int themeId = AppUtils.getResourceId(this, themeName, "style");
            Log.d("ActivityMain", "set Theme to " + themeName);
            this.setTheme(themeId);
        }

        this.setContentView(R.layout.activity_main);
        this.manager = new AppController(this);
        if (savedInstanceState == null) {
            ActionModel.record(this, 1000, 0L, 0, 0L, "");
        }
    }

    @Override
    protected void onPause() {
        // Unregistering before pausing pairs with the registration in onResume.
        // LocalBroadcastManager does not queue broadcasts, so a "syncComplete" sent while the
        // activity is paused never reaches it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncReceiver);
        this.manager.onPause();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onStart, so manager.onStart follows the first showPage(9, 0).
        super.onPostCreate(savedInstanceState);
        this.manager.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 777:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startDownloadWithPermission(this.pendingId);
                } else {
                    Toast.makeText(this, R.string.toast_storage_access_denied, Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.manager.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.syncReceiver, new IntentFilter("syncComplete"));
    }

    @Override
    protected void onStart() {
        Log.d("ActivityMain", "onStart()");
        super.onStart();
        // initialized limits the initial showPage(9, 0) to once per activity instance, not once
        // per return to the foreground.
        if (!this.initialized) {
            if (AppConfig.isLoggedIn()) {
                this.manager.onDestroy();
            }
            this.manager.showPage(9, 0);
            this.initialized = true;
        }
        // AppConfig stays active from onStart until onStop; the splash screen also sets this flag.
        AppConfig.setActive(true);
    }

    @Override
    protected void onStop() {
        AppConfig.setActive(false);
        super.onStop();
    }

    /**
     * Registered in onResume and unregistered in onPause.
     */
    final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityMain.this.handleSyncIntent(intent);
        }
    };
    /**
     * Null until onCreate assigns it. Every lifecycle callback after that, the receiver and the
     * permission paths all dereference it.
     */
    public AppController manager;

}
