package de.mivalin.bewussttv.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.control.ActionbarController;
import de.mivalin.bewussttv.control.BackgroundController;
import de.mivalin.bewussttv.control.InterstitialController;
import de.mivalin.bewussttv.control.PlayerController;
import de.mivalin.bewussttv.control.SideBarController;
import de.mivalin.bewussttv.control.SlideController;
import de.mivalin.bewussttv.fragment.CategoriesFragment;
import de.mivalin.bewussttv.fragment.DialogFragment;
import de.mivalin.bewussttv.fragment.ElementListFragment;
import de.mivalin.bewussttv.fragment.ImageFragment;
import de.mivalin.bewussttv.fragment.HistoryListFragment;
import de.mivalin.bewussttv.fragment.SearchFragment;
import de.mivalin.bewussttv.fragment.SettingsFragment;
import de.mivalin.bewussttv.fragment.WebViewFragment;
import de.mivalin.bewussttv.theme.ActionModel;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.AnimationFactory;

/**
 * Owns the UI controllers and the page history. It switches the single content fragment by mode
 * id.
 */
public final class AppController {

    public ActionbarController  actionBar;
    public BackgroundController background;
    public SlideController      slider;
    public SideBarController    sideBar;
	public PlayerController  player;
    private Fragment         currentFragment;
    public  int             currentPage;
    private NavigationHistory backStack;
	private ActivityMain activity;
    private int  orientation;
    private InterstitialController interstitial;

    public AppController(ActivityMain activity) {
        this.activity = activity;
        initControllers();
    }

    /**
     * Creates fragment for given mode with given arguments.
     * Available modes and parameter setup see fragment classes.
     *
     * @param identifier The mode identifier.
     * @param args The arguments.
     * @return The created fragment or null.
     */
    private Fragment createFragment(
            int identifier, Bundle args) {
        Fragment fragment = null;
        switch (identifier) {
            case 4:
                fragment = new DialogFragment();
                args.putInt("dialog", 5);
                break;
            case 5:
                fragment = new DialogFragment();
                args.putInt("dialog", 1);
                break;
            case 6:
                fragment = new DialogFragment();
                args.putInt("dialog", 2);
                break;
            case 7:
                fragment = new DialogFragment();
                args.putInt("dialog", 4);
                break;
            case 8:
                fragment = new DialogFragment();
                args.putInt("dialog", 3);
                break;
			case 17:
				fragment = new DialogFragment();
				args.putInt("dialog", 6);
				break;
            case 9:
                fragment = new CategoriesFragment();
                break;
            case 10:
                fragment = new ElementListFragment();
                break;
            case 11:
                fragment = new SettingsFragment();
                break;
            case 12:
                fragment = new SearchFragment();
                break;
            case 13:
                fragment = new HistoryListFragment();
                break;
            case 14:
                //no fragment for this mode
            	break;
            case 15:
                fragment = new ImageFragment();
                break;
            case 16:
            	fragment = new WebViewFragment();
				break;
			default:
				Log.e("AppController", "mode not found: "+ identifier);
				break;
        }
        if (fragment != null && args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * The terms dialog is used only when the state is "ok". Any other state name not listed leaves
     * the requested mode unchanged.
     */
    private int resolveMode(int mode) {
        if (AppConfig.syncStateName.equals("ok") &&
        		AppConfig.hasPendingTerms()) {
        	mode = 8;
        } else if (AppConfig.syncStateName.equals("expired")) {
            mode = 7;
        } else if (AppConfig.syncStateName.equals("locked")) {
            mode = 6;
        } else if (AppConfig.syncStateName.equals("deleted")) {
            mode = 5;
        } else if (AppConfig.syncStateName.equals("error")) {
            mode = 4;
        } else if (AppConfig.syncStateName.equals("no data")) {
        	mode = 17;
		}

        return mode;
    }

    /**
     * Tries to display another page.
     *
     * @param target The mode index.
     * @param animation A valid animation mode. Use 0 for default animation.
     */
    public void showPage(int target, int animation) {
        showMode(target, new Bundle(), animation);
    }

    /**
     * Navigates to mode or intercepting mode and pushes the shown mode to the back stack.
     *
     * @param target The mode identifier.
     * @param args Optional arguments for mode.
     * @param animation A valid animation mode. Use 0 for default animation.
     */
    public void showMode(int target, Bundle args, int animation) {
        // When a dialog intercepts, the requested page is saved with a copy of its arguments so it
        // can be shown again afterwards. The dialog starts from empty arguments.
        int nextMode = resolveMode(target);
        if (nextMode != target) {
            backStack.push(target, (Bundle) args.clone());
            args.clear();
            target = nextMode;
        }

        Fragment fragment = createFragment(target, args);
        if (fragment != null) {
            currentPage = target;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            ThemeItem theme = AppConfig.settings;
            AnimationFactory animations = new AnimationFactory(activity);

            // The old fragment is removed in its own transaction before the new one is placed.
            if (currentFragment != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (theme.useAnimation) {
                    animations.applyTransition(
                            theme.animation, animation == 2);
                    fragmentTransaction.setCustomAnimations(
                            animations.inAnimRes, animations.outAnimRes);
                }
                fragmentTransaction.remove(currentFragment); //old
                fragmentTransaction.commit();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The entry animation is skipped when the interstitial controller may show for this
            // mode.
            if (theme.useAnimation && currentFragment != null &&
                    !interstitial.isAllowed(currentPage)) {
                animations.applyTransition(
                        theme.animation, animation == 2);
                fragmentTransaction.setCustomAnimations(
                        animations.inAnimRes, animations.outAnimRes);
            }
            fragmentTransaction.replace(R.id.framelayout_fragment, fragment); //new
            fragmentTransaction.commit();
            // Runs after the commit and resets AppConfig.lastSyncState.
            clearState();
            currentFragment = fragment;
            backStack.push(target, args);
            interstitial.showIfAllowed(currentPage);
        }
    }

    /**
     * Refreshes the content if the sync changed data and came from the service
     * or the category list is shown.
     *
     * @param data The created intent with current sync state in its extras.
     */
    public void onSyncComplete(Intent data) {
        Log.d("AppController", "synchronize("+ data +")");
        // Refreshes only for changed data that came from the service or arrives while the category
        // list (mode 9) is shown.
        if (data.getBooleanExtra("changed", false) &&
                (data.getBooleanExtra("service", false) ||
                 getCurrentPage() == 9)) {
            reload();
        }
    }

    /**
     * Handles a back press.
     *
     * @param force If true, dialogs are left too.
     * @return Whether the event was consumed.
     */
    public boolean navigateBack(boolean force) {
        // Checks run in priority order: open drawer, open interstitial (left unconsumed for the
        // caller), fullscreen player, then history. A dialog is left only when forced.
        boolean consumed = true;
        Log.d("AppController", "backPressed("+ force +")");
        boolean isDialog = currentFragment instanceof DialogFragment;
        if (sideBar.isDrawerOpen()) {
            sideBar.closeDrawer();
        } else if (interstitial.isShowing()) {
            consumed = false;
        } else if (player.isFullscreen()) {
            player.updateSurface(false);
        } else if (!isDialog || force) {
            if (!backStack.canPop()) {
                // With no history left, the activity finishes but the task stays.
                finishActivity(false);
            } else {
                HistoryEntry entry = backStack.pop();
                showMode(entry.page, entry.args, 2);
            }
        }

        return consumed;
    }

    public void onStart() {
        sideBar.syncToggle();
    }

    /**
     * Screen orientation has changed
     *
     * @param newConfig The current configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a real orientation change is forwarded. The start value is taken in
        // initControllers.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            background.onConfigurationChanged(newConfig);
            sideBar.onConfigurationChanged(newConfig);
			player.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Pauses the slide and player controllers.
     */
    public void onPause() {
        slider.pause();
		player.suspendForRecycle();
    }

    /**
     * Resets the state after a changed sync and resumes the player and slide controllers.
     */
    public void onResume() {
        if (AppConfig.lastSyncState > 0) {
            clearState();
        }
        player.restoreFromRecycle();
        slider.resume();
    }

    /**
     * Handles an action sent by the activity.
     *
     * @param id Identifier for the action.
     */
    @SuppressWarnings("deprecation")
    public void performAction(int id) {
            // 1 exits and removes the task, 3 forces a back step, and 4 accepts the terms.
            switch (id) {
                case 1:
                    finishActivity(true);
                    break;
                case 3:
                    navigateBack(true);
                    break;
                case 4:
                    AppConfig.saveTermsAccepted();
                    // After accepting, the page the terms dialog interrupted is shown again.
                    // Without one, the history is cleared and the category list is shown.
                    if (backStack.canPop()) {
                        navigateBack(true);
                    } else {
                        backStack.clear();
                        showPage(9, 0);
                    }
                    break;
            }
    }

    public void onDestroy() {
    }

    /**
     * Closes the drawer, resets the background controller and reloads the category list.
     */
    public void reload() {
        sideBar.closeDrawer();
        background.reset(false);
        resetToCategories();
    }

    /**
     * Removes the current fragment, clears navigation history and shows the category list.
     */
    public void resetToCategories() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (currentFragment != null) {
            fragmentManager.beginTransaction().remove(currentFragment).commit();
        }

        backStack.clear();
        Bundle args = new Bundle();
        args.putInt("select", 0);
        showMode(9, args, 0);
    }

    /**
     * Calls finish on activity or finish and remove task and sends an exit trigger.
     *
     * @param remove Whether the whole task should be removed.
     */
    @SuppressWarnings("deprecation")
    private void finishActivity(boolean remove) {

        if (remove) {
            // finishAndRemoveTask exists only from Lollipop on. Older versions use finishAffinity.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                activity.finishAffinity();
            } else  {
                activity.finishAndRemoveTask();
            }
        } else {
            activity.finish();
        }

        ActionModel.record(
                activity, 1001, 0L, 0, 0L, "");
    }

    /**
     * Creates the controllers.
     */
    private void initControllers() {
        currentPage = 0;
        orientation = activity.getResources().getConfiguration().orientation;
        backStack = new NavigationHistory();
        actionBar = new ActionbarController(activity);
        background = new BackgroundController(activity);
        slider = new SlideController(activity);
        sideBar = new SideBarController(activity);
        player = new PlayerController(activity);

        // The drawer controller receives the action bar clicks.
        actionBar.setClickListener(sideBar);
        interstitial = new InterstitialController(activity);
    }

    /**
     * Updates the controllers and resets the last sync state.
     */
    private void clearState() {
        actionBar.update();
        background.update();
        sideBar.refresh();
        slider.refresh();
        AppConfig.lastSyncState = 0;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
