/*
 * Drives the app's toolbar by copying app data and theme settings from AppConfig into cached
 * fields and redrawing the logo or title, the icon, the menu button and the player buttons only
 * when a cached value changes. update() is the public entry point; refresh() runs both change
 * checks, and each check stores the new values, so a second call with the same config draws
 * nothing. Clicks on the player buttons go to activity.manager.player, the menu button opens a
 * popup with search and history items, and a long press on the logo or title resets to categories.
 * refreshIcons() shows or hides the menu and player buttons from the cached flags and the player
 * state.
 */
package de.mivalin.bewussttv.control;

import android.graphics.Color;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.views.ConfigurableImageView;

public final class ActionbarController implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {
    private ActivityMain activity;

    private Toolbar toolbar;
    private ActionBar actionBar;
    private AppBarLayout appBarLayout;

    private ImageView iconView;
    private ConfigurableImageView logoView;
    private TextView logoText;

    private ImageView stopButton;
    private ImageView pauseButton;
    private ImageView playButton;
    private ImageView menuButton;

    /**
     * Handler for taps on iconView, supplied through setClickListener; the controller itself
     * handles the menu, logo, title and player buttons.
     */
    private View.OnClickListener clickListener;

    /**
     * Set false by the constructor, so the first refresh() resets the cache once more before
     * drawing.
     */
    private boolean initialized;

    private long themeId;
    /**
     * Passed to getIconResource to pick the themed variant of every toolbar icon.
     */
    private int logoTheme;
    private int elevation;
    private boolean useLogo;
    private long logoId;
    private int logoAlignment;
    private String title;
    private long iconId;
    private long toggleIconId;
    private long menuIconId;
    private boolean searchEnabled;
    private boolean historyEnabled;
    private boolean shareEnabled;
    private boolean memorizeEnabled;
    private String backgroundColor;
    private String textColor;

    /**
     * Starts from reset values, including logoTheme -1, so the first refresh detects a change and
     * draws everything.
     */
    private void resetAndInit() {
        resetState();

        initialized = true;
    }

    public ActionbarController(ActivityMain main) {
        activity = main;

        appBarLayout = (AppBarLayout) activity.findViewById(R.id.appbarlayout_main);

        toolbar = (Toolbar) activity.findViewById(R.id.toolbar_main);
        // Zero insets let the custom icon, logo and title views start at the toolbar edge.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetStartWithNavigation(0);
        activity.setSupportActionBar(toolbar);

        actionBar = activity.getSupportActionBar();

        iconView = (ImageView) activity.findViewById(R.id.imageview_icon);
        logoView = (ConfigurableImageView) activity.findViewById(R.id.imageview_logo);
        logoText = (TextView) activity.findViewById(R.id.textview_logo);

        stopButton = (ImageView) activity.findViewById(R.id.imageview_player_stop);
        pauseButton = (ImageView) activity.findViewById(R.id.imageview_player_pause);
        playButton = (ImageView) activity.findViewById(R.id.imageview_player_play);

        menuButton = (ImageView) activity.findViewById(R.id.imageview_menu);

        clickListener = null;
        initialized = false;

        // The menu button, logo and title may be missing from the layout and are null-checked here
        // and in refresh(), while the three player buttons are used without a check.
        if(menuButton != null) menuButton.setOnClickListener(this);
        if(logoView != null) logoView.setOnLongClickListener(this);
        if(logoText != null) logoText.setOnLongClickListener(this);

        stopButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        // Without a support action bar, refresh never redraws anything.
        if(actionBar != null) {
            // The built-in title is blanked and hidden because the title text or logo is drawn by
            // logoText and logoView instead.
            actionBar.setTitle("");
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        } else
            Log.e("ActionbarController", "ActionbarHolder(): actionbar not found!");

        resetState();
    }

    /**
     * Empty strings, zero ids and false flags mean that any non-empty title or color, any non-zero
     * id and any enabled flag counts as a change on the next check.
     */
    private void resetState() {
        themeId = 0;
        logoTheme = -1;
        // Elevation starts at 4, so a theme with elevation 4 reports no change for this value.
        elevation = 4;
        title = "";
        useLogo = false;
        iconId = 0;
        logoId = 0;
        toggleIconId = 0;
        menuIconId = 0;
        searchEnabled = false;
        historyEnabled = false;
        shareEnabled = false;
        memorizeEnabled = false;
        logoAlignment = 0;
        backgroundColor = "";
        textColor = "";
    }

    /**
     * Each check also stores the new value, so a second call without config changes returns false.
     * iconId holds the app icon id, so a new id counts as a new icon.
     */
    private boolean checkAppDataChanged() {
        // Example: after a reset title is empty, so a non-empty app title is stored and the method
        // returns true; called again with the same config, every comparison matches and it returns
        // false.
        boolean ret = false;

        if(!title.equals(AppConfig.getAppTitle())) {
            title = AppConfig.getAppTitle();
            ret = true;
        }

        if(iconId != AppConfig.getAppIconId()) {
            iconId = AppConfig.getAppIconId();
            ret = true;
        }

        if(searchEnabled != AppConfig.appData.useSearch) {
            searchEnabled = AppConfig.appData.useSearch;
            ret = true;
        }

        if(historyEnabled != AppConfig.appData.useHistory) {
            historyEnabled = AppConfig.appData.useHistory;
            ret = true;
        }

        if(shareEnabled != AppConfig.appData.useShare) {
            shareEnabled = AppConfig.appData.useShare;
            ret = true;
        }

        if(memorizeEnabled != AppConfig.appData.useMemorize) {
            memorizeEnabled = AppConfig.appData.useMemorize;
            ret = true;
        }

        return ret;
    }

    // Logo values only count while the logo is shown, colors only while it is not
    private boolean checkThemeChanged() {
        boolean ret = false;

        ThemeItem s = AppConfig.settings;

        // Theme id, logo theme, elevation, useLogo and both icon ids count as changes in every
        // case.
        if(themeId != s.id) {
            ret = true;
            themeId = s.id;
        }

        if(logoTheme != s.logoTheme) {
            ret = true;
            logoTheme = s.logoTheme;
        }

        if(elevation != s.logoElevation) {
            ret = true;
            elevation = s.logoElevation;
        }

        if(useLogo != s.useLogo) {
            ret = true;
            useLogo = s.useLogo;
        }

        if(logoId != s.logo) {
            // useLogo here is the value stored just above, so a new logo id asks for a redraw only
            // while the logo is on; with useLogo false the id is still cached but ret stays as it
            // was.
            ret = ret || useLogo;
            logoId = s.logo;
        }

        if(logoAlignment != s.logoAlignment) {
            ret = ret || useLogo;
            logoAlignment = s.logoAlignment;
        }

        if(menuIconId != s.menu) {
            ret = true;
            menuIconId = s.menu;
        }

        if(toggleIconId != s.toggle) {
            ret = true;
            toggleIconId = s.toggle;
        }

        if(!backgroundColor.equals(AppConfig.settings.logoColorBackground)) {
            ret = ret || !useLogo;
            backgroundColor = AppConfig.settings.logoColorBackground;
        }

        if(!textColor.equals(AppConfig.settings.logoColorText)) {
            ret = ret || !useLogo;
            textColor = AppConfig.settings.logoColorText;
        }

        return ret;
    }

    private void refresh() {
        Log.d("ActionbarController", "refresh() - useLogo: " + useLogo);

        // initialized is false only from the constructor until the first refresh, so this reset
        // runs once.
        if( !initialized) resetAndInit();

        if(actionBar != null) {
            // Both checks must always run because each one updates its cached values; writing
            // appDataChanged || checkThemeChanged() would skip the second call.
            boolean appDataChanged = checkAppDataChanged();
            boolean themeChanged = checkThemeChanged();

            ThemeItem s = AppConfig.settings;

            // A change in either group redraws the whole toolbar, not only the part whose value
            // changed.
            if(appDataChanged || themeChanged) {
                if(useLogo) {
                    // With a logo the toolbar turns transparent and the logo image loads into
                    // logoView at the cached alignment; without one the toolbar takes
                    // backgroundColor and logoText shows the title in textColor.
                    toolbar.setBackgroundColor(Color.TRANSPARENT);

                    if(logoView != null) logoView.setVisibility(View.VISIBLE);
                    if(logoText != null) logoText.setVisibility(View.GONE);

                    if(logoView != null) logoView.setVisibility(View.VISIBLE);

                    if(logoView != null) logoView.setAlignment(logoAlignment);

                    new ImageLoaderTask(logoView, logoId);

                } else {
                    toolbar.setBackgroundColor(AppUtils.parseColor(backgroundColor));

                    if(logoText != null) logoText.setText(title);
                    if(logoText != null) logoText.setTextColor(AppUtils.parseColor(textColor));

                    if(logoText != null) logoText.setVisibility(View.VISIBLE);
                    if(logoView != null) logoView.setVisibility(View.GONE);
                }

                // Icon - adjust to current theme

                long resId = useLogo ? toggleIconId : iconId;
                // With a logo, the icon view shows toggleIconId; without one, it shows the app icon
                // id cached in iconId.
                new ImageLoaderTask(iconView, resId, s.getIconResource(logoTheme, 399));

                // Menu icon - adjust to current theme
                resId = s.getMenuValue(305);
                // The menu button and the player buttons below get their images from the same
                // theme lookup, getIconResource with the cached logoTheme, so a logo theme change
                // restyles all of them together.
                new ImageLoaderTask(menuButton, resId, s.getIconResource(logoTheme, 305));

                // Player icons - adjust to current theme
                new ImageLoaderTask(stopButton, 0, s.getIconResource(logoTheme, 397));
                new ImageLoaderTask(pauseButton, 0, s.getIconResource(logoTheme, 396));
                new ImageLoaderTask(playButton, 0, s.getIconResource(logoTheme, 395));

                // An elevation of zero goes to appBarLayout.setTargetElevation, any other value to
                // the action bar's own elevation.
                if(elevation == 0) appBarLayout.setTargetElevation(elevation);
                else actionBar.setElevation((float)elevation);

                // Button visibility is refreshed only when something changed; a refresh with no
                // change leaves it as it was.
                refreshIcons();
            }
        }
    }

    private void showMenu() {
        ThemeItem s = AppConfig.settings;

        PopupMenu popup = new PopupMenu(activity, menuButton);
        popup.setOnMenuItemClickListener(this);

        Menu menu = popup.getMenu();

        // Search is left out while page 12 is shown and history while page 13 is shown, the same
        // pages that onMenuItemClick opens for item ids 10 and 11.
        int page = activity.manager.getCurrentPage();

        if(searchEnabled && page != 12)
            addMenuItem(menu, Menu.FIRST, 10,
                    R.string.title_search, s.getIconResource(s.defaultTheme, 307));

        if(historyEnabled && page != 13)
            addMenuItem(menu, Menu.FIRST, 11,
                    R.string.title_history, s.getIconResource(s.defaultTheme, 308));

        popup.show();
    }

    private void addMenuItem(Menu menu, int groupId, int itemId, int titleResId, int iconResId) {

        // Every item gets order 0, so items appear in the order they are added: search before
        // history.
        MenuItem item = menu.add(groupId, itemId, 0, activity.getString(titleResId));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (iconResId > 0)
            item.setIcon(activity.getResources().getDrawable(iconResId));
    }

    @Override
    public void onClick(View v) {
        // The player buttons act only while the player is active, so taps at other times do
        // nothing; iconView is not handled here because setClickListener gives it its own
        // listener.
        switch(v.getId()) {
            case R.id.imageview_player_stop:
                if(activity.manager.player.isActive()) activity.manager.player.stop();
                break;
            case R.id.imageview_player_play:
                if(activity.manager.player.isActive()) activity.manager.player.resume();
                break;
            case R.id.imageview_player_pause:
                if(activity.manager.player.isActive()) activity.manager.player.pause();
                break;
            case R.id.imageview_menu:
                showMenu();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the logo and title consume the long press by returning true; any other view returns
        // false.
        boolean ret = false;

        switch(v.getId()) {
            case R.id.imageview_logo:
            case R.id.textview_logo:
                activity.manager.resetToCategories();
                ret = true;
                break;
        }

        return ret;
    }

    public void update() {
        refresh();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        // The listener goes straight onto iconView, and passing null removes any earlier handler.
        iconView.setOnClickListener(clickListener);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Item 10 opens page 12 and item 11 opens page 13, both with 1 as the second argument;
        // returning false reports the click as not consumed.
        if(item.getItemId() == 10)
            activity.manager.showPage(12, 1);
        else if(item.getItemId() == 11)
            activity.manager.showPage(13, 1);

        return false;
    }

    void refreshIcons() {
        Log.d("ActionbarController", "refreshIcons()");

        // The menu button is shown only when search or history is enabled. Play and pause take
        // turns: play shows while the player is active but not playing, pause while it is active
        // and playing, and pause's last argument is whether play is GONE at that moment.
        boolean showMenu = searchEnabled || historyEnabled;

        boolean active = activity.manager.player.isActive();
        boolean playback = activity.manager.player.isPlaying();

        if(menuButton != null) AppUtils.updateVisibility(menuButton, showMenu, true);
        AppUtils.updateVisibility(stopButton, active, true);
        AppUtils.setVisible(playButton, active && !playback);
        AppUtils.updateVisibility(pauseButton, active && playback, playButton.getVisibility() == View.GONE);
    }

    public void hideActionBar() {
        actionBar.hide();
    }

    public void showActionBar() {
        actionBar.show();
    }
}
