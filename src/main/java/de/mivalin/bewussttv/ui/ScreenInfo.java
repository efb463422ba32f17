/*
 * Measures a root view once, at construction, and stores the screen dimensions and system bar
 * sizes in pixels for later reads through the getters. Width and height are stored in portrait
 * order, so width is never the longer side. The app bar size comes from the app's own dimension
 * resource, and the status and navigation bar sizes come from platform dimensions looked up by
 * name. Whether a soft navigation bar exists is asked of the window manager service through
 * reflection. Any value that cannot be found stays 0.
 */
package de.mivalin.bewussttv.ui;

import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import de.mivalin.bewussttv.R;

import java.lang.reflect.InvocationTargetException;

/**
 * Describes main elements of the screen.
 *
 * @see #measure(View).
 */
public final class ScreenInfo {
    private int width, height, statusBarHeight, actionBarHeight, navigationBarHeight, navigationBarHeightLand;
    private boolean softNavigationBar, navigationBarMove;

    public ScreenInfo(View root) {
        measure(root);
    }

    /**
     * The root must already be laid out. Before layout its width and height are 0, so both stored
     * dimensions would be 0.
     */
    private void measure(View root) {
        reset();

        final Resources resources = root.getResources();
        // Swapping in landscape keeps width as the shorter side. A 1920 x 1080 root is landscape
        // and gives width 1080 and height 1920.
        boolean land = root.getWidth() > root.getHeight();

        width = land ? root.getHeight() : root.getWidth();
        height = land ? root.getWidth() : root.getHeight();

        // Read from this app's appbar_height resource rather than from the platform.
        actionBarHeight = resources.getDimensionPixelSize(R.dimen.appbar_height);

        // the status bar is there with or without a soft navigation bar
        int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform does not define the name, and then the height
        // stays 0.
        if (identifier > 0) {
            statusBarHeight = resources.getDimensionPixelSize(identifier);
        }

        // detect soft navigation bar
        softNavigationBar = hasNavigationBar();

        if (softNavigationBar) {
            // on devices that are not tablets the navigation bar
            // moves to the side of the screen in landscape.
            navigationBarMove = resources.getConfiguration().smallestScreenWidthDp < 600;

            identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (identifier > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(identifier);
            }

            // navigation bar size in landscape mode
            identifier = resources.getIdentifier(
                    navigationBarMove ? "navigation_bar_width" : "navigation_bar_height_landscape",
                    "dimen",
                    "android");

            // navigationBarHeightLand therefore holds the side bar's width when navigationBarMove
            // is true, and otherwise the bottom bar's landscape height.
            if (identifier > 0) {
                navigationBarHeightLand = resources.getDimensionPixelSize(identifier);
            }

            // check it one more
            softNavigationBar = hasNavigationBar();
        }
    }

    private void reset() {
        // Every field returns to 0 before measuring, so a dimension whose lookup fails reads as 0.
        width = height = statusBarHeight = actionBarHeight = navigationBarHeight = navigationBarHeightLand = 0;
        softNavigationBar = navigationBarMove = false;
    }

    /**
     * Reaches the non-public ServiceManager and IWindowManager classes through reflection to ask
     * the window service whether a navigation bar exists. Any of the listed reflection failures is
     * logged and reported as false, so a device where these classes are unreachable reads as
     * having no soft bar.
     */
    private Boolean hasNavigationBar() {
        boolean has = false;

        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");

            IBinder serviceManager = (IBinder) serviceManagerClass.getMethod("getService", String.class).invoke(serviceManagerClass, "window");

            Class<?> windowManagerStub = Class.forName("android.view.IWindowManager$Stub");

            Object windowManager = windowManagerStub.getMethod("asInterface", IBinder.class).invoke(windowManagerStub, serviceManager);

            has = (Boolean) windowManager.getClass().getMethod("hasNavigationBar").invoke(windowManager);

        } catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.w("Screen", "Couldn't determine whether the device has a navigation bar", e);
            has = false;
        }

        return has;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getActionBarHeight() { return actionBarHeight; }
    public boolean isSoftNavigationBar() { return softNavigationBar; }
    public int getNavigationBarHeight() { return navigationBarHeight; }
    public int getNavigationBarHeightLand() { return navigationBarHeightLand; }
    public boolean isNavigationBarMove() { return navigationBarMove; }
    public int getStatusBarHeight() { return statusBarHeight; }

    @Override
    public String toString() {
        return "Screen{"
                + "width=" + width + ", height=" + height + ", statusBarHeight=" + statusBarHeight
                + ", actionBarHeight=" + actionBarHeight + ", navigationBarHeight="
                + navigationBarHeight + ", navigationBarHeightLand=" + navigationBarHeightLand
                + ", isSoftNavigationBar=" + softNavigationBar
                + ", navigationBarMove=" + navigationBarMove
                + "}";
    }
}
