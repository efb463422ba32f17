/*
 * Keeps the main background view in step with the theme in AppConfig, caching theme values,
 * detecting changes and then showing either a background image or a plain color. A page can
 * override the image through setImageIds, reset clears that override, and the orientation picks
 * the landscape or portrait id. applyBackground is the single drawing path, reached from update(),
 * setImageIds, reset and onConfigurationChanged, and initTheme runs once before the first use. A
 * change of color schema restarts the activity, either directly or through a dialog whose answer
 * comes back to onDialogResult.
 */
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

public final class BackgroundController implements DialogResultListener {

    private ActivityMain activity;
    private ConfigurableImageView backgroundView;

    private long themeId;

    private boolean overrideActive;
    /**
     * Forces the next applyBackground to draw even when checkChanged finds nothing;
     * applyBackground clears it again.
     */
    private boolean needsRedraw;

    private String backgroundColorName;
    private long overrideId;
    private long backgroundLandId;
    private long backgroundId;
    private int fillMode;
    private boolean useBackground;

    /**
     * Id of the image last sent to the view, so the same id is not loaded twice; 0 means no image
     * is loaded.
     */
    private long lastImage;
    private long overrideLandId;

    private int orientation;
    /**
     * Set to -1 on reset so the first check always writes the system bar flags.
     */
    private int statusBarIcons;

    private boolean initialized;
    /**
     * Color schema the activity started with; resetValues keeps it and only replaces null with an
     * empty string.
     */
    private String themeName;

    public BackgroundController(ActivityMain main) {
        activity = main;

        Log.d("BackgroundController", "doInit()");

        backgroundView = (ConfigurableImageView) activity.findViewById(R.id.imageview_main);

        resetValues();
        initialized = false;
    }

    private void initTheme() {
        resetValues();

        // The name is filled only on the first init, so later resets still compare against the
        // schema the activity started with.
        if(themeName.isEmpty()) themeName = AppConfig.settings.colorSchema;
        initialized = true;
    }

    private void resetValues() {
        // Orientation is read from the current configuration so the first draw picks the matching
        // image id.
        orientation = activity.getResources().getConfiguration().orientation;
        overrideActive = false;
        needsRedraw = true;
        lastImage = 0;
        if(themeName == null) themeName = "";
        themeId = 0;
        statusBarIcons = -1;
        useBackground = false;
        backgroundColorName = "";
        fillMode = 0;
        backgroundId = 0;
        backgroundLandId = 0;
        overrideId = 0;
        overrideLandId = 0;
    }

    private boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean checkChanged() {
        boolean ret = false;

        ThemeItem s = AppConfig.settings;

        if(!s.colorSchema.equals(themeName)) {
            // A string resource of "n" restarts at once; any other value asks first with a dialog
            // using request code 1.
            if(activity.getString(R.string.theme_change_dialog).equals("n"))
                activity.restart();
            else {
                MessageDialog dialog = new MessageDialog(activity, this, 1,
                        R.string.title_restart_theme, R.string.message_restart_theme);

                dialog.setPositiveText(R.string.title_restart);
                dialog.setNegativeText(R.string.title_close);

                dialog.show();

                // Caching the new name on the dialog path stops the dialog from showing again on
                // the next check, even when it is closed without a restart.
                themeName = AppConfig.settings.colorSchema;
            }
        }

        if(themeId != s.id) {
            ret = true;
            themeId = s.id;
        }

        if(statusBarIcons != s.statusBarIcons) {
            statusBarIcons = s.statusBarIcons;

            // The flags are written only on API 23 and later; statusBarIcons 0 sets both light-bar
            // flags, which draw dark icons, and any other value clears them. This change is
            // applied at once and does not by itself ask for a redraw.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int sysUI = backgroundView.getSystemUiVisibility();

                if(statusBarIcons == 0) {
                    Log.d("BackgroundController", "statusBarIcons = " + statusBarIcons
                            + " - activate SYSTEM_UI_FLAG_LIGHT_STATUS_BAR");

                    sysUI |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    sysUI |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    Log.d("BackgroundController", "statusBarIcons = " + statusBarIcons
                            + " - deactivate SYSTEM_UI_FLAG_LIGHT_STATUS_BAR");

                    sysUI &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    sysUI &= ~(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }

                backgroundView.setSystemUiVisibility(sysUI);
            }
        }

        if(useBackground != s.useBackground) {
            ret = true;
            useBackground = s.useBackground;
        }

        if(backgroundId != s.background) {
            // Image ids and fill mode count as changes only while useBackground is on, and the
            // color only while it is off, as in the toolbar's theme check.
            ret = ret || useBackground;
            backgroundId = s.background;
        }

        if(backgroundLandId != s.backgroundLand) {
            ret = ret || useBackground;
            backgroundLandId = s.backgroundLand;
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

        // checkChanged runs first so its cached values update even when a redraw is already
        // pending.
        needsRedraw = checkChanged() || needsRedraw;

        if(needsRedraw) {

            // Example: in landscape with an override of (5, 0), overrideImageId is 0, so the
            // theme's landscape image is used, or the color when useBackground is off.
            long imageId = isLandscape() ? backgroundLandId : backgroundId;
            long overrideImageId = isLandscape() ? overrideLandId : overrideId;

            if(overrideActive && overrideImageId > 0) imageId = overrideImageId;

            if(useBackground || overrideActive && overrideImageId > 0) {
                // The same id as last time skips the load, even when a redraw was requested.
                if(imageId != lastImage) {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);

                    backgroundView.setFillMode(fillMode);
                    new ImageLoaderTask(backgroundView, imageId, false);

                    lastImage = imageId;
                }
            } else {
                backgroundView.setImageDrawable(null);
                backgroundView.setBackgroundColor(AppUtils.parseColor(backgroundColorName));
                // The image is gone, so the next image loads even with the same id.
                lastImage = 0;
            }
        }

        // Cleared on both paths, so a single call uses up the redraw request.
        needsRedraw = false;
    }

    public void update() {
        applyBackground();
    }

    @Override
    public void onDialogResult(int requestCode, int result) {
        // Bit 2 of the result restarts the activity; a result without it does nothing.
        if((result & 2) == 2)
            activity.restart();
    }

    public void setImageIds(long imageId, long imageLandId) {
        // The first update would reset the ids set here, so it runs its setup now.
        if(!initialized) initTheme();

        // Zero for both ids turns the override off; any id above zero turns it on.
        boolean isActive = imageId > 0 || imageLandId > 0;

        boolean changed = false;

        if(overrideActive != isActive)
            changed = true;
        else if(isActive)
            changed = overrideId != imageId || overrideLandId != imageLandId;

        // A redraw still pending from reset(false) is kept.
        needsRedraw = changed || needsRedraw;

        // The ids are stored only when a redraw is needed, and update() then draws with them.
        if(needsRedraw) {
            overrideActive = isActive;

            overrideId = imageId;
            overrideLandId = imageLandId;

            update();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        boolean changed = orientation != newConfig.orientation;

        orientation = newConfig.orientation;

        if(changed) {
            needsRedraw = true;
            // lastImage is cleared so the image for the new orientation loads even when both
            // orientations share one id.
            lastImage = 0;
            applyBackground();
        }
    }

    public void reset(boolean redraw) {
        // A redraw is needed only if an override was active; with redraw false the flag stays set
        // and the next update or setImageIds draws.
        needsRedraw = overrideActive;
        overrideActive = false;
        overrideId = 0;
        overrideLandId = 0;

        if(redraw && needsRedraw)
            applyBackground();
    }
}
