/*
 * Base for fragments that switch the host window between normal and fullscreen display and can
 * keep the screen on. Once the activity exists, it fetches the window and decor view, applies a
 * "fullscreen" argument and listens for system UI visibility changes. Every UI call does nothing
 * while the window or decor view is missing. setFullscreen writes the system UI flags and reports
 * each real change to the subclass through onFullscreenChanged, and run, as a Runnable, enters
 * fullscreen. On destroy it detaches the listener, leaves fullscreen and clears keep-screen-on.
 */
package de.mivalin.bewussttv.views;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public abstract class FullscreenFragment extends Fragment implements Runnable  {

    //--------------------------------------------------------------------------------------------//
    // Class members
    //--------------------------------------------------------------------------------------------//
    private boolean fullscreen;
    private View decorView;
    private Window window;
    /**
     * onStop removes any pending run of this fragment from this handler, so run cannot enter
     * fullscreen after the fragment stops.
     */
    private Handler handler = new Handler();

    private void attachUiListener() {
        if (decorView != null) {
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // This runs when the system shows the status bar again. setFullscreen
                            // ignores unchanged values, so it acts only while the fragment's own
                            // flag is false.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                setFullscreen(true);
                            }
                        }
                    });
        }
    }

    private void detachUiListener() {
        if (decorView != null) {
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }
    }

    public static boolean isImmersiveSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    public void enableImmersiveMode() {
        if (decorView != null) {
            // Adds the hide and layout flags to the current visibility bits instead of replacing
            // them, and leaves the fullscreen field and onFullscreenChanged untouched;
            // disableImmersiveMode likewise only removes these four bits.
            int uiOptions = decorView.getSystemUiVisibility();

            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;                                    //Hides the status bar.
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;                             //Keeps the layout from moving when the system bars are hidden and shown.
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;                        //Lays out as if the nav bar were hidden.
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;                               //Hides the nav bar.

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public void disableImmersiveMode() {
        if (decorView != null) {

            int uiOptions = decorView.getSystemUiVisibility();

            uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;                                      //Shows the status bar.
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;                                //Ends the fullscreen layout.
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;                           //Ends the layout behind the nav bar.
            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;                                  //Shows the nav bar.

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // State is reset and looked up again from the current activity; if either lookup fails,
        // every system UI call below does nothing.
        fullscreen = false;
        decorView = null;
        window = null;

        if (getActivity() != null) {
            window = getActivity().getWindow();
            if (window != null) {
                decorView = window.getDecorView();
            }
        }

        Bundle args = getArguments();
        if (args != null) {
            // The argument is applied before the listener is attached; without arguments the
            // fragment starts out of fullscreen.
            setFullscreen(args.getBoolean("fullscreen", false));
        }
        attachUiListener();
    }

    protected abstract void onFullscreenChanged(boolean isFullscreen);

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * fullscreen is this fragment's own record of the mode; only this method and onActivityCreated
     * change it.
     */
    public void setFullscreen(boolean value) {
        Log.d("FragmentFullscreen", "setFullscreen(" + value + ")");
        // An unchanged value or a missing decor view makes the call do nothing, not even the
        // callback, and fullscreen keeps its old value.
        if (value != fullscreen && decorView != null) {
            if (value) {
                int mode;
                // From KitKat on, sticky immersive mode lets the bars reappear briefly on a swipe
                // and then hide again; older versions only hide the status bar and lay out beneath
                // it.
                if (isImmersiveSupported()) {
                    mode = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                } else {
                    mode = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                decorView.setSystemUiVisibility(mode);
            } else {
                // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag, including any
                // set by enableImmersiveMode.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            fullscreen = value;
            onFullscreenChanged(fullscreen);
        }
    }

    public void setScreenOn(boolean value) {
        if (window != null) {
            if (value) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(this);
        super.onStop();
    }

    public void run() {
        setFullscreen(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed first because it calls setFullscreen(true) whenever the status
        // bar becomes visible, and it would react to the exit below.
        detachUiListener();
        setFullscreen(false);
        setScreenOn(false);
    }
}
