package de.mivalin.bewussttv.control;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.dialog.DialogResultListener;
import de.mivalin.bewussttv.dialog.MessageDialog;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.views.ConfigurableImageView;

/**
 * Draws the main background as a theme image or a solid color; while active, an image pair from
 * setImageIds replaces the theme image.
 */
public final class BackgroundController implements DialogResultListener {

    private ActivityMain activity;
    private ConfigurableImageView backgroundView;

    private long lastImageId;

    private boolean wasActive;
    private boolean needsRedraw;

    private String backgroundColorName;
    private long imageId;
    /**
     * lastPosition caches the landscape background image id, and contentId caches the portrait
     * one.
     */
    private long lastPosition;
    private long contentId;
    private int fillMode;
    private boolean useBackground;

    /**
     * Id of the image last sent to the view; setting it to 0 forces the next load.
     */
    private long lastImage;
    private long imageId2;

    private int orientation;
    private int statusBarIcons;

    private boolean initialized;
    private String themeName;

    public BackgroundController(ActivityMain context) {
        activity = context;

        Log.d("BackgroundController", "doInit()");

        backgroundView = (ConfigurableImageView) activity.findViewById(R.id.imageview_main);

        resetValues();
        initialized = false;
    }

    private void initTheme() {
        resetValues();

        // themeName survives resetValues, so a theme switch is still detected after
        // re-initialization.
        if(themeName.isEmpty()) themeName = AppConfig.settings.colorSchema;
        initialized = true;
    }

    private void resetValues() {
        orientation = activity.getResources().getConfiguration().orientation;
        wasActive = false;
        needsRedraw = true;
        lastImage = 0;
        if(themeName == null) themeName = "";
        lastImageId = 0;
        statusBarIcons = -1;
        useBackground = false;
        backgroundColorName = "";
        fillMode = 0;
        contentId = 0;
        lastPosition = 0;
        imageId = 0;
        imageId2 = 0;
    }

    private boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean checkChanged() {
        boolean ret = false;

        ThemeItem s = AppConfig.settings;

        // A theme switch needs a restart. If the string resource is "n", the app restarts at once;
        // otherwise a dialog asks, and themeName is updated so the dialog appears only once per
        // switch.
        if(!s.colorSchema.equals(themeName)) {
            if(activity.getString(R.string.theme_change_dialog).equals("n"))
                activity.restart();
            else {
                MessageDialog dialog = new MessageDialog(activity, this, 1,
                        R.string.title_restart_theme, R.string.message_restart_theme);

                dialog.setPositiveText(R.string.title_restart);
                dialog.setNegativeText(R.string.title_close);

                dialog.show();

                themeName = AppConfig.settings.colorSchema;
            }
        }

        if(lastImageId != s.id) {
            ret = true;
            lastImageId = s.id;
        }

        // The status bar flags do not trigger a redraw. A value of 0 sets the light-bar flags, and
        // any other value clears them; this only applies from API 23.
        if(statusBarIcons != s.statusBarIcons) {
            statusBarIcons = s.statusBarIcons;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int sysUI = backgroundView.getSystemUiVisibility();

                if(statusBarIcons == 0) {
                    Log.d("BackgroundController", "statusBarIcons = " + statusBarIcons
                            + " - activate SYSTEM_UI_FLAG_LIGHT_STATUS_BAR");

                    sysUI |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    sysUI |= 0x10; // light navigation bar
                } else {
                    Log.d("BackgroundController", "statusBarIcons = " + statusBarIcons
                            + " - deactivate SYSTEM_UI_FLAG_LIGHT_STATUS_BAR");

                    sysUI &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    sysUI &= ~(0x10);
                }

                backgroundView.setSystemUiVisibility(sysUI);
            }
        }

        if(useBackground != s.useBackground) {
            ret = true;
            useBackground = s.useBackground;
        }

        // useBackground is updated above, so image id changes count only while an image is used,
        // and color changes only while it is not.
        if(contentId != s.background) {
            ret = ret || useBackground;
            contentId = s.background;
        }

        if(lastPosition != s.backgroundLand) {
            ret = ret || useBackground;
            lastPosition = s.backgroundLand;
        }

        if(fillMode != s.backgroundFill) {
            ret = ret || useBackground;
            fillMode = s.backgroundFill;
        }

        if(!backgroundColorName.equals(s.backgroundColor)) {
            ret = ret || !useBackground;
            backgroundColorName = s.backgroundColor;
        }

        return ret;
    }

    private void applyBackground() {
        if(!initialized) initTheme();

        // checkChanged runs first so the cached values update even when a redraw is already
        // pending.
        needsRedraw = checkChanged() || needsRedraw;

        if(needsRedraw) {

            // Orientation picks the id, and an active override above 0 wins. Example: in
            // landscape, override (0, 7) loads image 7, while (5, 0) falls back to the theme
            // landscape image.
            long v = isLandscape() ? lastPosition : contentId;
            long v2 = isLandscape() ? imageId2 : imageId;

            if(wasActive && v2 > 0) v = v2;

            if(useBackground || wasActive && v2 > 0) {
                // Reloading the same image is skipped; onConfigurationChanged clears lastImage to
                // force a reload.
                if(v != lastImage) {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);

                    backgroundView.setFillMode(fillMode);
                    new ImageLoaderTask(backgroundView, v, false);

                    lastImage = v;
                }
            } else {
                backgroundView.setImageDrawable(null);
                backgroundView.setBackgroundColor(AppUtils.parseColor(backgroundColorName));
                // The image is gone, so the next image loads even with the same id.
                lastImage = 0;
            }
        }

        needsRedraw = false;
    }

    public void update() {
        applyBackground();
    }

    @Override
    public void onDialogResult(int component, int result) {
        // Restarts only when result has the 2 bit set.
        if((result & 2) == 2)
            activity.restart();
    }

    /**
     * Either id above 0 makes the override active. A changed pair, or a switch between active and
     * inactive, redraws at once; passing (0, 0) reverts to the theme background.
     */
    public void setImageIds(long currentId, long currentId2) {
        // The first update would reset the ids set here, so it runs its setup now.
        if(!initialized) initTheme();

        boolean isActive = currentId > 0 || currentId2 > 0;

        boolean changed = false;

        if(wasActive != isActive)
            changed = true;
        else if(isActive)
            changed = imageId != currentId || imageId2 != currentId2;

        // A redraw still pending from reset(false) is kept.
        needsRedraw = changed || needsRedraw;

        if(needsRedraw) {
            wasActive = isActive;

            imageId = currentId;
            imageId2 = currentId2;

            update();
        }
    }

    /**
     * lastImage is cleared so that even the same id loads again for the new orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        boolean changed = orientation != newConfig.orientation;

        orientation = newConfig.orientation;

        if(changed) {
            needsRedraw = true;
            lastImage = 0;
            applyBackground();
        }
    }

    /**
     * A redraw is needed only if an override was active. When redraw is false, needsRedraw stays
     * set for the next update.
     */
    public void reset(boolean redraw) {
        needsRedraw = wasActive;
        wasActive = false;
        imageId = 0;
        imageId2 = 0;

        if(redraw && needsRedraw)
            applyBackground();
    }
}
