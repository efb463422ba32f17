/*
 * Builds the navigation drawer's menu from app flags, theme colours and database links, and acts
 * on taps on its entries. refresh goes to drawItems, which rebuilds only when hasChanged finds a
 * difference from the cached theme values or link list. A rebuild first fills items with links,
 * entries for other apps and fixed entries, then styles the header and colours, then recreates the
 * menu. Each separator entry starts a new menu group. onNavigationItemSelected finds the tapped id
 * in items and acts on its type, and the other public methods open, close, lock or unlock the
 * start-edge drawer.
 */
package de.mivalin.bewussttv.control;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.sync.SyncReceiver;
import de.mivalin.bewussttv.theme.AppItem;
import de.mivalin.bewussttv.theme.LinksModel;
import de.mivalin.bewussttv.theme.MultiAppModel;
import de.mivalin.bewussttv.theme.NavbarModel;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.views.ResizableImageView;

import java.util.ArrayList;
import java.util.List;

public class SideBarController implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Cached copies that hasChanged compares with the current config; multiAppsEnabled is not
     * touched by resetState and starts false.
     */
    private boolean multiAppsEnabled;
    private boolean navbarLinksEnabled;
    private boolean initialized;

    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;

    private ActivityMain activity;
    /**
     * The entries behind the menu, in display order; built entries get the negative of the list
     * size at insertion as id, and menu ids are matched back to this list.
     */
    private List<NavbarModel> items;

    private String backgroundColor;
    private String textColor;
    private long themeId;
    private long headerImageId;

    public SideBarController(ActivityMain activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
        this.drawer = (DrawerLayout) this.activity.findViewById(R.id.drawerlayout_main);
        
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_main);

        // drawerToggle stays null if either view is missing, and syncToggle and
        // onConfigurationChanged dereference it without a check.
        if (this.drawer != null && toolbar != null) {
            // Both overridden callbacks have the activity rebuild its options menu, so it reacts to the
            // drawer in either direction.
            this.drawerToggle = new ActionBarDrawerToggle(this.activity, this.drawer, toolbar, 0, 0) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    SideBarController.this.activity.invalidateOptionsMenu();
                }
    
                @Override
                public void onDrawerClosed(View drawerView) {
                    SideBarController.this.activity.invalidateOptionsMenu();
                }
            };
            // The toolbar indicator is off; the drawer is opened through onClick instead, for any
            // view that uses this controller as its click listener.
            this.drawerToggle.setDrawerIndicatorEnabled(false);
            this.drawerToggle.setDrawerSlideAnimationEnabled(false);
    
            this.drawer.addDrawerListener(drawerToggle);
            this.drawerToggle.syncState();
        }

        this.resetState();
        // markReset clears the caches again and sets this on the first drawItems call.
        this.initialized = false;
    }

    private void markReset() {
        this.resetState();
        this.initialized = true;
    }

    private void resetState() {
        this.themeId = 0;
        this.navbarLinksEnabled = false;
        this.headerImageId = 0;
        this.textColor = "";
        this.backgroundColor = "";
    }

    /**
     * Also updates the cached fields to the current values, so the next call compares against
     * them; all six fields are updated before the list check can return early. Then the database's
     * visible links are compared with items: a different size, or any pair failing isSameAs,
     * returns true at once.
     */
    private boolean hasChanged() {
        AppItem app = AppConfig.appData;
        ThemeItem theme = AppConfig.settings;
        boolean changed = false;

        if (this.navbarLinksEnabled != app.useNavbar) {
            this.navbarLinksEnabled = app.useNavbar;
            changed = true;
        }
        if (this.multiAppsEnabled != app.useMulti) {
            this.multiAppsEnabled = app.useMulti;
            changed = true;
        }
        if (this.themeId != theme.id) {
            this.themeId = theme.id;
            changed = true;
        }
        if (this.headerImageId != theme.navbar) {
            this.headerImageId = theme.navbar;
            changed = true;
        }
        if (!this.backgroundColor.equals(theme.navbarColorBackground)) {
            this.backgroundColor = theme.navbarColorBackground;
            changed = true;
        }
        if (!this.textColor.equals(theme.navbarColorText)) {
            this.textColor = theme.navbarColorText;
            changed = true;
        }
        
        List<NavbarModel> list = new StreamDatabase(this.activity).getVisibleLinks();
        if (list.size() == this.items.size()) {
            for(int i = 0; i < list.size(); i++) {
                if (!list.get(i).isSameAs(this.items.get(i))) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return changed;
    }

    @SuppressLint("InflateParams")
    private void drawItems() {
        Log.d("SideBarController", "draw()");
        if (!this.initialized) {
            this.markReset();
        }
        if (this.hasChanged()) {

            AppItem app = AppConfig.appData;
            ThemeItem theme = AppConfig.settings;

            // Links appear only when the app has option L and the navbar flag is on; otherwise the
            // existing list is emptied in place.
            if (app.hasOptionL() && this.navbarLinksEnabled) {
                this.items = new StreamDatabase(this.activity).getVisibleLinks();
            } else {
                this.items.clear();
            }
            if (app.useMulti) {
                this.addMultiAppItems();
            }

            // Fixed entries are always appended last, so the menu is never empty after a rebuild.
            this.addStaticItems();

            NavigationView navigationView = (NavigationView) this.activity.findViewById(R.id.navigationview_sidebar);
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setBackgroundColor(AppUtils.parseColor(this.backgroundColor));

            // The header is inflated only the first time and reused on later rebuilds.
            View headerView = navigationView.getHeaderView(0);
            if (headerView == null) {
                headerView = LayoutInflater.from(this.activity).inflate(R.layout.sidebar_header, null);
                navigationView.addHeaderView(headerView);
            }

            TextView titleText = (TextView) headerView.findViewById(R.id.textview_sidebar_title);
            ResizableImageView headerImage = (ResizableImageView) headerView.findViewById(R.id.imageview_sidebar);

            titleText.setTextColor(AppUtils.parseColor(this.textColor));
            titleText.setText(AppConfig.getAppTitle());
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerView.getResources().getDimension(R.dimen.navbar_title_size));

            // A positive header image id swaps the title text for the image, which ImageLoaderTask
            // is given to fill.
            if (this.headerImageId > 0) {
                titleText.setVisibility(View.GONE);
                headerImage.setVisibility(View.VISIBLE);
                new ImageLoaderTask(headerImage, this.headerImageId);

            } else {
                titleText.setVisibility(View.VISIBLE);
                headerImage.setVisibility(View.GONE);
            }

            // All four states get the same text colour, so entries look the same whether enabled,
            // checked or pressed.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled},   // disabled
                    new int[]{android.R.attr.state_enabled},    // enabled
                    new int[]{-android.R.attr.state_checked},   // unchecked
                    new int[]{android.R.attr.state_pressed}     // pressed
            };

            int[] colors = new int[]{
                    AppUtils.parseColor(this.textColor),
                    AppUtils.parseColor(this.textColor),
                    AppUtils.parseColor(this.textColor),
                    AppUtils.parseColor(this.textColor)
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);

            navigationView.setItemTextColor(colorStateList);
            navigationView.setItemIconTintList(colorStateList);

            Menu menu = navigationView.getMenu();
            // The menu is cleared and rebuilt from items on every changed draw; group starts at 1
            // and each separator moves later entries into the next group.
            menu.clear();

            // item types: 1 = link, 2 = separator, 3 = sync, 4 = settings, 6 = other app
            int group = 1;
            for (NavbarModel item : this.items) {
                if (item.type == 2) {
                    group++;
                    continue;
                }
                // The long id is cast to int here, and onNavigationItemSelected uses the same cast
                // to find the entry again.
                MenuItem menuItem = menu.add(group, (int) item.id, 0, item.title);

                if (AppConfig.appData.useNavbarIcons) {
                    int iconResource = 0;
                    switch (item.type) {
                        case 1:
                            // A link whose type is above 400 uses its own type's icon, and any
                            // other link uses the fixed icon code 481.
                            LinksModel link = new LinksModel(this.activity, item.link);
                            if (link.type > 400) {
                                iconResource = theme.getIconResource(theme.defaultTheme, link.type);
                            } else {
                                iconResource = theme.getIconResource(theme.defaultTheme, 481);
                            }
                            break;
                        case 3:
                            iconResource = theme.getIconResource(theme.defaultTheme, 306);
                            break;
                        case 4:
                            iconResource = theme.getIconResource(theme.defaultTheme, 302);
                            break;
                        case 6:
                            iconResource = theme.getIconResource(theme.defaultTheme, 310);
                            break;
                    }
                    // An icon resource of 0, from an unmatched type or a missing icon, leaves the
                    // item without an icon.
                    if (iconResource > 0) {
                        menuItem.setIcon(this.activity.getResources().getDrawable(iconResource));
                    }
                }
                menuItem.setEnabled(true);
                menuItem.setVisible(true);
            }
        }
    }

    /**
     * Adds a separator only if entries already exist, then one entry per tile except the current
     * app. For example, with 3 entries the separator gets id -3 and the first tile -4.
     */
    private void addMultiAppItems() {
        Log.d("SideBarController", "addMultiAppItems()");
        List<MultiAppModel> tiles = new StreamDatabase(this.activity).getTiles();
        if (tiles.size() != 0) {
            if (this.items.size() > 0) {
                this.items.add(new NavbarModel(-this.items.size(), 2, 0, "", 0));
            }
            for (MultiAppModel tile : tiles) {
                if (tile.id != AppConfig.appState.id) {
                    this.items.add(new NavbarModel(-this.items.size(), 6, tile.id, tile.title, tile.icon));
                }
            }
        }
    }

    /**
     * Order: separator if the list is not empty, optional imprint link with its separator, sync,
     * settings, separator, then link 1. Starting empty with no imprint, the ids are 0, -1, -2 and
     * -3.
     */
    private void addStaticItems() {
        LinksModel item;

        Log.d("SideBarController", "addStaticItems()");
        if (this.items.size() > 0) {
            this.items.add(new NavbarModel(-this.items.size(), 2, 0, "", 0));
        }

        if (AppConfig.appData.imprint > 0) {
            item = new LinksModel(this.activity, AppConfig.appData.imprint);
            this.items.add(new NavbarModel(-this.items.size(), 1, item.id, item.title, 0));
            this.items.add(new NavbarModel(-this.items.size(), 2, 0, "", 0));
        }

        this.items.add(new NavbarModel(-this.items.size(), 3, 0, this.activity.getString(R.string.title_sync_manually), 0));
        this.items.add(new NavbarModel(-this.items.size(), 4, 0, this.activity.getString(R.string.title_settings), 0));
        this.items.add(new NavbarModel(-this.items.size(), 2, 0, "", 0));

        item = new LinksModel(this.activity, 1);
        this.items.add(new NavbarModel(-this.items.size(), 1, item.id, item.title, 0));
    }

    public void refresh() {
        this.drawItems();
    }

    /**
     * Does nothing while the drawer is locked or already open.
     */
    private void openDrawer() {
        if (this.isDrawerUnlocked() && !this.isDrawerOpen()) {
            this.drawer.openDrawer(GravityCompat.START);
        }
    }

    private boolean isDrawerUnlocked() {
        return this.drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Pass any configuration change to the drawer toggles
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The first entry with a matching id wins. Settings (page 11) opens only if it is not already
     * showing. An other-app entry reloads only when changeMultiApp returns true. Always returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Log.d("SideBarController", "onNavigationItemSelected(id = " + item.getItemId() + ")");
        // The drawer is closed before the action, so a page change or reload happens behind a
        // closing drawer.
        this.closeDrawer();

        for (NavbarModel entry : this.items) {
            // The loop stops at the first match, so a later entry that shares the id is never
            // reached.
            if ((int) entry.id == item.getItemId()) {
                switch (entry.type) {
                    case 1:
                        entry.runLinkById(this.activity, entry.link);
                        break;

                    case 3:
                        SyncReceiver.requestSync(this.activity, false);
                        break;

                    case 4:
                        if (this.activity.manager.currentPage != 11) {
                            this.activity.manager.showPage(11, 1);
                        }
                        break;

                    case 6:
                        if (AppConfig.changeMultiApp(entry.link)) {
                            this.activity.manager.reload();
                        }
                        break;
                }
                break;
            }
        }
        return true;
    }

    public void syncToggle() {
        this.drawerToggle.syncState();
    }

    public void closeDrawer() {
        if (this.isDrawerOpen()) {
            this.drawer.closeDrawer(GravityCompat.START);
        }
    }

    public boolean isDrawerOpen() {
        return this.drawer.isDrawerOpen(GravityCompat.START);
    }

    @Override
    public void onClick(View view) {
        this.openDrawer();
    }

    /**
     * Closes the drawer before locking it shut and hides the navigation view, which unlockDrawer
     * reverses.
     */
    public void lockDrawer() {
        this.closeDrawer();
        this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        
        NavigationView navigationView = (NavigationView) this.activity.findViewById(R.id.navigationview_sidebar);
        navigationView.setVisibility(View.GONE);
    }

    public void unlockDrawer() {
        this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        NavigationView navigationView = (NavigationView) this.activity.findViewById(R.id.navigationview_sidebar);
        navigationView.setVisibility(View.VISIBLE);
        // Clears any background drawable before applying the cached colour, which stays empty
        // until the first drawItems call.
        navigationView.setBackground(null);
        navigationView.setBackgroundColor(AppUtils.parseColor(this.backgroundColor));
    }
}
