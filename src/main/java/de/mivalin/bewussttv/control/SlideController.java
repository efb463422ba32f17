package de.mivalin.bewussttv.control;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.database.StreamDatabase;
import de.mivalin.bewussttv.slider.DurationScroller;
import de.mivalin.bewussttv.slider.SlideAutoScroller;
import de.mivalin.bewussttv.slider.SlidePagerAdapter;
import de.mivalin.bewussttv.theme.AppItem;
import de.mivalin.bewussttv.theme.SlideModel;
import de.mivalin.bewussttv.theme.ThemeItem;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Drives the slide ViewPager. It caches the last applied settings and slide list, redraws only on
 * change, and shows or hides the pager for the current page.
 */
public final class SlideController implements View.OnClickListener {

    private static final String TAG = "SlideController";

    private ActivityMain activity;
    private SlideAutoScroller indicator;
    private SlidePagerAdapter adapter;
    private ViewPager viewPager;

    private boolean initialized;

    private String slideMode;
    private int moduleId;
    private long lastVersion;
    private boolean enabledFlag;
    private String titleText;
    private String subtitleText;
    private String labelText;
    private String captionText;
    private String footerText;
    private int sizeA;
    private int sizeB;
    private int sizeC;
    private int sizeD;
    private int slideCount;

    public SlideController(ActivityMain pActivity) {
        activity = pActivity;
        viewPager = (ViewPager) activity.findViewById(R.id.slider_viewpager);
        // The custom scroller goes in before any adapter exists. The adapter and auto scroller are
        // created on the first redraw().
        setupScroller();

        resetState();
        initialized = false;
    }

    private void setupScroller() {
        try {
            Interpolator sInterpolator = new Interpolator() {
                public float getInterpolation(float t) {
                    // Quintic ease-out, 1 + (t-1)^5: 0 maps to 0 and 1 to 1, but 0.5 already maps
                    // to 0.96875, so pages move fast and settle slowly.
                    return 1 + (t -= 1) * t * t * t * t;
                }
            };

            // ViewPager has no public way to set its scroller, so its private mScroller field is
            // replaced to make a page change take 3000 ms. If the field is missing or
            // inaccessible, the failure is only logged and the pager keeps its own scroller.
            final Field mScroller = viewPager.getClass().getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            DurationScroller scroller = new DurationScroller(activity, sInterpolator);
            scroller.setDuration(3000);
            mScroller.set(viewPager, scroller);

        } catch (NoSuchFieldException e) {
            Log.w(TAG, "setScroller() NoSuchFieldException: " + e.getMessage());

        } catch (IllegalArgumentException e) {
            Log.w(TAG, "setScroller() IllegalArgumentException: " + e.getMessage());

        } catch (IllegalAccessException e) {
            Log.w(TAG, "setScroller() IllegalAccessException: " + e.getMessage());
        }
    }

    private void initSlider() {
        // Adapter and auto scroller are built only once; later calls only reset the cached state.
        if (adapter == null) {
            adapter = new SlidePagerAdapter(activity, this, R.layout.slider_item);
            indicator = new SlideAutoScroller(viewPager, AppConfig.appData.slideInterval, adapter);
            viewPager.setAdapter(adapter);
        }

        // Resetting the cache makes the following checks compare against the defaults, so any
        // current value that differs from them gets applied.
        resetState();
        initialized = true;
    }

    private void resetState() {
        slideMode = "off";
        moduleId = 0;
        lastVersion = 0;
        enabledFlag = false;
        titleText = "";
        subtitleText = "";
        labelText = "";
        captionText = "";
        footerText = "";
        sizeA = 0;
        sizeB = 0;
        sizeC = 0;
        sizeD = 0;
        slideCount = 0;
    }

    private boolean isVisible() {
        return viewPager.getVisibility() == View.VISIBLE;
    }

    /**
     * slideMode mirrors AppConfig.getApiUrl() and moduleId mirrors appData.slideInterval. A change
     * in either updates the cache and returns true.
     */
    private boolean checkModuleChanged() {
        boolean redraw = false;

        if (!slideMode.equals(AppConfig.getApiUrl())) {
            slideMode = AppConfig.getApiUrl();
            redraw = true;
        }

        AppItem appItem = AppConfig.appData;
        if (moduleId != appItem.slideInterval) {
            moduleId = appItem.slideInterval;
            redraw = true;
        }

        return redraw;
    }

    /**
     * Copies every setting into its cached field even when the result stays false, so each change
     * is seen once. A new version, a toggled enabledFlag or a new slideHeight always forces a
     * redraw.
     */
    private boolean checkSettingsChanged() {
        boolean redraw = false;

        //check for updated theme
        ThemeItem settings = AppConfig.settings;
        if (lastVersion != settings.id) {
            //version changed, need redraw
            lastVersion = settings.id;
            redraw = true;
        }

        if (enabledFlag != settings.slideThemed) {
            //enabled changed, need redraw
            enabledFlag = settings.slideThemed;
            redraw = true;
        }

        if (!settings.slideColorText.equals(titleText)) {
            if (!redraw && enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            titleText = settings.slideColorText;
        }
        if (!settings.slideColorBackground.equals(subtitleText)) {
            if (!redraw && enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            subtitleText = settings.slideColorBackground;
        }
        if (!settings.colorText.equals(labelText)) {
            if (!redraw && !enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            labelText = settings.colorText;
        }
        if (!settings.colorBackground.equals(captionText)) {
            if (!redraw && !enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            captionText = settings.colorBackground;
        }
        if (!settings.colorBorder.equals(footerText)) {
            if (!redraw && !enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            footerText = settings.colorBorder;
        }

        if (sizeA != settings.margin) {
            if (!redraw && !enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            sizeA = settings.margin;
        }
        if (sizeB != settings.padding) {
            if (!redraw && !enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            sizeB = settings.padding;
        }
        if (sizeC != settings.corner) {
            if (!redraw && !enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            sizeC = settings.corner;
        }
        if (sizeD != settings.border) {
            if (!redraw && !enabledFlag) {
                redraw = false;
            } else {
                redraw = true;
            }
            sizeD = settings.border;
        }

        // slideCount holds slideHeight, the pager height on a 1080 scale used in redraw().
        if (slideCount != settings.slideHeight) {
            slideCount = settings.slideHeight;
            redraw = true;
        }

        return redraw;
    }

    /**
     * Reads the stored slides and compares them with the adapter, first by count, then position by
     * position with isSameAs().
     */
    private boolean modulesChanged() {
        boolean result = false;
        StreamDatabase database = new StreamDatabase(activity);

        List<SlideModel> newSlides = database.getEntries();

        if (newSlides.size() != adapter.getCount()) {
            result = true;
        } else {
            for (int i = 0; i < newSlides.size(); i++) {
                if (!newSlides.get(i).isSameAs(adapter.getSlide(i))) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private void redraw() {
        Log.d(TAG, "draw()");

        // Must run first: the checks below use adapter and indicator, which exist only after
        // initSlider().
        if (!initialized) {
            initSlider();
        }

        boolean settingsChanged = checkSettingsChanged();
        if (settingsChanged) {
            // Resize ViewPager
            if (slideCount > 0) {
                // With slideCount 0 or an unknown screen width of 0, the pager keeps its current
                // height.
                if (AppConfig.screenWidth > 0) {
                    int smallestSide = (AppConfig.screenHeight > AppConfig.screenWidth) ?
                            AppConfig.screenWidth : AppConfig.screenHeight;
                    // For example, a 1280x720 screen and slideCount 150 give (720*150+539)/1080 =
                    // 100 pixels.
                    ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                    // height is given relative to 1080, scaled to the smaller screen side and rounded
                    layoutParams.height = (smallestSide * slideCount + 539) / 1080;
                    viewPager.setLayoutParams(layoutParams);
                    Log.d(TAG, "doRedraw(): height=" + layoutParams.height);
                }
            }

            AppConfig.settings.applyBackgroundStyle(viewPager, "slide");
        }

        if (checkModuleChanged()) {
            indicator.setInterval(moduleId);
        }

        // setSlides() gets a fresh read of the database. refresh() runs only when the slide list
        // was kept but the settings changed.
        if (modulesChanged()) {
            StreamDatabase database = new StreamDatabase(activity);
            adapter.setSlides(database.getEntries());
        } else if (settingsChanged) {
            adapter.refresh();
        }

        //hide or show
        if (shouldShow() && !isVisible()) {
            show();
        } else if (isVisible() && !shouldShow()) {
            hide();
        }
    }

    /**
     * True only when hasOptionW() is true, at least one slide exists and no player is
     * active. slideMode must also be "all" or match the page, ignoring case: "main" on page 9,
     * "content" on page 10.
     */
    private boolean shouldShow() {
        int c = activity.manager.getCurrentPage();
        boolean siActive = AppConfig.appData.hasOptionW();
        boolean adapterOnline = adapter != null && adapter.getCount() > 0;
        boolean isAll = slideMode.equalsIgnoreCase("all");
        boolean visibleOnMainPage = c == 9 && slideMode.equalsIgnoreCase("main");
        boolean visibleOnContentPage = c == 10 && slideMode.equalsIgnoreCase("content");
        boolean contentShown = activity.manager.player.isActive();

        return siActive &&
                adapterOnline &&
                (visibleOnMainPage || isAll || visibleOnContentPage) &&
                !contentShown;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Only slide items react, and a null tag is ignored.
        if (id == R.id.slide_relativelayout) {
            final SlideModel slide = (SlideModel) view.getTag();
            if (slide != null) {
                Log.d(TAG, "onClick(name: '" + slide.title + "', Modul-ID: " + slide.id + ")");
                slide.runLinkById(activity, slide.link);
            }
        }
    }

    /**
     * indicator is null until the first redraw(), so pause and resume before that do nothing.
     */
    public void pause() {
        if (indicator == null) {
            return;
        }
        indicator.stop();
    }

    public void resume() {
        if (!shouldShow() || indicator == null) {
            return;
        }
        indicator.start();
    }

    public void refresh() {
        redraw();
    }

    public void hide() {
        Log.d(TAG, "hide()");
        viewPager.setVisibility(View.GONE);
        indicator.stop();
    }

    /**
     * Re-checks shouldShow(), so a call while the slider should not show hides it instead.
     */
    public void show() {
        Log.d(TAG, "show()");
        if (shouldShow()) {
            viewPager.setVisibility(View.VISIBLE);
            indicator.start();
        } else if (isVisible()) {
            hide();
        }
        Log.d(TAG, "shown: " + (viewPager.getVisibility() == View.VISIBLE));
    }
}
