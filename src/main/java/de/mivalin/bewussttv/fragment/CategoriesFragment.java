/*
 * Shows the stream categories two ways: as tabs over a pager with one page per category, or, in
 * landscape on screens that are not small, as a side list that drives the same pager. Every resume
 * reloads the categories from StreamDatabase. The first load creates both adapters and later loads
 * refresh them. Page changes record the selected position and id, and can swap the background
 * images. The category id is written to the arguments on pause and read back in loadData to move
 * the pager to that category again.
 */
package de.mivalin.bewussttv.fragment;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.adapter.CategoryAdapter;
import de.mivalin.bewussttv.adapter.ContentPagerAdapter;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.theme.CategoryItem;
import de.mivalin.bewussttv.theme.ThemeItem;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.views.LockableViewPager;

import java.util.List;

public class CategoriesFragment extends BaseFragment implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    private ContentPagerAdapter pagerAdapter;
    private CategoryAdapter categoryAdapter;
    private LockableViewPager pager;
    private LinearLayout categoryPanel;
    private ListView categoryList;
    private TabLayout tabs;

    private boolean ignoreSelection;
    /**
     * Pager position of the current category, used to highlight the matching row in the side list.
     */
    private int selectedPosition;
    /**
     * Id of the current category, saved under "category"; 0 means none has been chosen yet.
     */
    private long categoryId;

    private ColorStateList createTabColors(String colorNormal, String colorPressed, String colorSelect) {
        // A ColorStateList uses the first entry whose states match, so selected beats pressed, and
        // the empty state set must come last as the fallback.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}};
        int[] colors = new int[]{
                AppUtils.parseColor(colorSelect),
                AppUtils.parseColor(colorPressed),
                AppUtils.parseColor(colorNormal)};
        return new ColorStateList(states, colors);
    }

    private void tintTabs() {
        ThemeItem settings = AppConfig.settings;
        // The tab views are reached through the TabLayout's first child, which is expected to be a
        // ViewGroup; if it is missing, no tab is tinted.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        if (null != strip) {
            for (int i = 0; i < strip.getChildCount(); i++) {
                View tabView = strip.getChildAt(i);
                if (tabView != null)
                    tabView.setBackground(createStateDrawable(settings.tabColorBackground, settings.tabPressedColorBackground, settings.tabSelectColorBackground));
            }
        }
    }

    private StateListDrawable createStateDrawable(String colorNormal, String colorPressed, String colorSelect) {
        // As with the tab colours, states are matched in the order they were added, so the empty
        // default state goes last.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(AppUtils.parseColor(colorSelect)));
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(AppUtils.parseColor(colorPressed)));
        states.addState(new int[]{}, new ColorDrawable(AppUtils.parseColor(colorNormal)));
        return states;
    }

    private void selectCategory(int position) {
        selectedPosition = position;
        // Reads the id from the category adapter, so the adapter must exist before any page change
        // arrives.
        categoryId = categoryAdapter.getItemId(position);
        trackCategory(position);
    }

    private void updateForOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !AppConfig.isSmallScreen) {
            // Querformat: Tabs verstecken und Navigationsleiste anzeigen
            categoryPanel.setVisibility(View.VISIBLE);
            // The highlight is delayed by 250 ms so the list can create its rows first; getChildAt
            // counts visible rows, and a null row is skipped.
            categoryList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = categoryList.getChildAt(selectedPosition);
                    if (view != null) view.setSelected(true);
                }
            }, 250);
            tabs.setVisibility(View.GONE);
            // In landscape the pager can only be moved through clicks in the side list.
            pager.setSwipeable(false);
        } else {
            // Hochformat (oder überhaupt bei kleinen Bildschirmen): Tabs anzeigen, Navigationsleiste ausblenden
            categoryPanel.setVisibility(View.GONE);
            tabs.setVisibility(View.VISIBLE);
            pager.setSwipeable(true);
        }
    }

    private void trackCategory(int position) {
        // The bounds check also covers -1, which getSelectedTabPosition returns when no tab is
        // selected.
        if (AppConfig.appData.hasOptionB() && categoryAdapter != null && position >= 0 && position < categoryAdapter.getCount()) {
            CategoryItem category = (CategoryItem) categoryAdapter.getItem(position);
            activity.manager.background.setImageIds(category.background, category.backgroundLand);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_categories;
    }

    @Override
    protected void initViews() {
        categoryPanel = (LinearLayout) rootView.findViewById(R.id.linearlayout_categories);
        categoryList = (ListView) rootView.findViewById(R.id.list_listview);
        pager = (LockableViewPager) rootView.findViewById(R.id.pager_viewpager);
        tabs = (TabLayout) rootView.findViewById(R.id.fragment_tab);
        pager.addOnPageChangeListener(this);
        // Keeps 3 neighbouring pages alive above API 16 and 10 on older versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            pager.setOffscreenPageLimit(3);
        else
            pager.setOffscreenPageLimit(10);

        // The tabs take their titles from the pager adapter, which is only set later in
        // loadContent.
        tabs.setupWithViewPager(pager);

        categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoryList.setOnItemClickListener(this);
        categoryList.setOnItemSelectedListener(this);
        categoryList.setLongClickable(false);

        // The views may be recreated while this fragment instance lives on. Clearing the adapters
        // makes loadContent build new ones bound to the new list and pager.
        categoryAdapter = null;
        pagerAdapter = null;
        categoryId = 0;
        selectedPosition = 0;
        ignoreSelection = false;

        activity.manager.sideBar.unlockDrawer();
    }

    @Override
    protected void loadData() {
        // loadContent must run first, because the position lookup below needs categoryAdapter, and
        // tintTabs needs the tab views created from the pager's categories.
        loadContent();
        applyTheme();
        tintTabs();

        Bundle savedState = getArguments();
        if (null != savedState) {
            categoryId = savedState.getLong("category", 0);
            if (categoryId > 0) {
                int pagePos = categoryAdapter.findPosition(categoryId);
                // Only positions above 0 move the pager; with 0 it stays where it is.
                if (pagePos > 0)
                    pager.setCurrentItem(pagePos, false);
            }
        }
    }

    protected void applyTheme() {
        ThemeItem settings = AppConfig.settings;
        settings.applyDefaultMargins(categoryList);
        settings.applyDivider(categoryList, settings.showDividerCategory, settings.dividerCategory);
        tabs.setTabTextColors(createTabColors(settings.tabColorText, settings.tabPressedColorText, settings.tabSelectColorText));
    }

    protected void loadContent() {
        StreamDatabase db = new StreamDatabase(activity);
        List<CategoryItem> newItems = db.getCategories();
        // A null adapter means fresh views from initViews; otherwise both adapters receive the
        // same new list so the tabs and the side list stay aligned.
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter(newItems);
            pagerAdapter = new ContentPagerAdapter(getChildFragmentManager(), newItems);
            categoryList.setAdapter(categoryAdapter);
            pager.setAdapter(pagerAdapter);
        } else {
            categoryAdapter.setCategories(newItems);
            pagerAdapter.setCategories(newItems);
        }
        // Refreshes the background for the tab that is currently selected after the data reload.
        trackCategory(tabs.getSelectedTabPosition());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // Seitenwechsel im ViewPager: Kategorie übernehmen
    @Override
    public void onPageSelected(int position) {
        // Fires for swipes, tab taps and list clicks alike, so this is the single place where
        // categoryId changes.
        selectCategory(position);
    }

    @Override
    protected void saveState(Bundle bundle) {
        // Same key that loadData reads back on the next resume.
        bundle.putLong("category", categoryId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateForOrientation(newConfig.orientation);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) view.setSelected(true);
        ignoreSelection = true;
        // Jumps without animation; if the page changes, onPageSelected then records the category.
        pager.setCurrentItem(position, false);
        ignoreSelection = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onResume() {
        // super.onResume() already reloads the data through loadData, so the orientation layout is
        // applied to views that are already filled.
        super.onResume();
        // Orientation layout is applied on each onResume() call as well as on configuration changes.
        updateForOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
