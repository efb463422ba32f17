/*
 * Keeps an image slider pager in step with the app's configuration. Each refresh() compares cached
 * copies of the slide mode, interval and theme settings with AppConfig and redraws only what
 * changed. The first redraw creates the pager adapter and the auto-scroller and resets the caches,
 * so that pass treats every non-default setting as new. After the settings pass it resizes and
 * restyles the pager, updates the scroll interval, and reloads the slides from StreamDatabase when
 * they differ from the adapter's. Last, it shows or hides the pager from the current page, the
 * player state and the slide mode, and a click on a slide runs that slide's link.
 */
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
 * Passes itself to SlidePagerAdapter as the click listener, so slide clicks arrive in onClick().
 */
public final class SlideController implements View.OnClickListener {

    private static final String TAG = "SlideController";

    private ActivityMain activity;
    /**
     * Created together with the adapter in initSlider(), and null until the first redraw().
     */
    private SlideAutoScroller autoScroller;
    private SlidePagerAdapter adapter;
    private ViewPager viewPager;

    private boolean initialized;

    /**
     * Cached copies of the last applied settings. resetState() returns them to defaults so that
     * the next comparisons against AppConfig report changes.
     */
    private String slideMode;
    private int slideInterval;
    private long themeId;
    private boolean slideThemed;
    private String slideColorText;
    private String slideColorBackground;
    private String colorText;
    private String colorBackground;
    private String colorBorder;
    private int margin;
    private int padding;
    private int corner;
    private int border;
    private int slideHeight;

    /**
     * Looks the pager up in the activity's layout, so the activity's content view must already be
     * set; adapter and auto-scroller are not created until the first redraw().
     */
    public SlideController(ActivityMain activity) {
        this.activity = activity;
        viewPager = (ViewPager) activity.findViewById(R.id.slider_viewpager);
        setupScroller();

        resetState();
        initialized = false;
    }

    /**
     * Replaces the ViewPager's private mScroller field with a DurationScroller that has a 3000
     * duration and a custom easing, which slows page changes. A reflection failure is logged and
     * leaves the pager's own scroller in place.
     */
    private void setupScroller() {
        try {
            Interpolator interpolator = new Interpolator() {
                public float getInterpolation(float t) {
                    // Quintic ease-out: (t-1)^5 + 1 maps 0 to 0 and 1 to 1, and t = 0.5 gives 1 -
                    // 0.03125 = 0.96875, so most of the movement happens early.
                    return 1 + (t -= 1) * t * t * t * t;
                }
            };

            final Field scrollerField = viewPager.getClass().getDeclaredField("mScroller");
            // The field is private, so access must be opened before set(), or set() throws
            // IllegalAccessException.
            scrollerField.setAccessible(true);
            DurationScroller scroller = new DurationScroller(activity, interpolator);
            scroller.setDuration(3000);
            scrollerField.set(viewPager, scroller);

        } catch (NoSuchFieldException e) {
            Log.w(TAG, "setScroller() NoSuchFieldException: " + e.getMessage());

        } catch (IllegalArgumentException e) {
            Log.w(TAG, "setScroller() IllegalArgumentException: " + e.getMessage());

        } catch (IllegalAccessException e) {
            Log.w(TAG, "setScroller() IllegalAccessException: " + e.getMessage());
        }
    }

    /**
     * The null check builds the adapter and the auto-scroller only once. The caches are then
     * cleared so that the checks in the same redraw() see every setting as changed.
     */
    private void initSlider() {
        if (adapter == null) {
            adapter = new SlidePagerAdapter(activity, this, R.layout.slider_item);
            // The scroller starts with the interval from appData, and checkModeChanged() later
            // pushes changes through setInterval().
            autoScroller = new SlideAutoScroller(viewPager, AppConfig.appData.slideInterval, adapter);
            viewPager.setAdapter(adapter);
        }

        resetState();
        initialized = true;
    }

    /**
     * Defaults are mode "off", zero numbers, empty strings and slideThemed false, so a setting
     * equal to its default is not seen as a change.
     */
    private void resetState() {
        slideMode = "off";
        slideInterval = 0;
        themeId = 0;
        slideThemed = false;
        slideColorText = "";
        slideColorBackground = "";
        colorText = "";
        colorBackground = "";
        colorBorder = "";
        margin = 0;
        padding = 0;
        corner = 0;
        border = 0;
        slideHeight = 0;
    }

    private boolean isVisible() {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both read as hidden.
        return viewPager.getVisibility() == View.VISIBLE;
    }

    /**
     * slideMode mirrors AppConfig.getSlideMode() and slideInterval mirrors appData.slideInterval. A change
     * in either updates the cache and returns true.
     */
    private boolean checkModeChanged() {
        boolean redraw = false;

        if (!slideMode.equals(AppConfig.getSlideMode())) {
            slideMode = AppConfig.getSlideMode();
            redraw = true;
        }

        AppItem appItem = AppConfig.appData;
        if (slideInterval != appItem.slideInterval) {
            slideInterval = appItem.slideInterval;
            redraw = true;
        }

        return redraw;
    }

    /**
     * Copies every setting into its cached field even when the result stays false, so each change
     * is seen once. A new theme id, a toggled slideThemed or a new slideHeight always forces a
     * redraw.
     */
    private boolean checkSettingsChanged() {
        boolean redraw = false;

        //check for updated theme
        ThemeItem settings = AppConfig.settings;
        if (themeId != settings.id) {
            //theme changed, need redraw
            themeId = settings.id;
            redraw = true;
        }

        if (slideThemed != settings.slideThemed) {
            //enabled changed, need redraw
            slideThemed = settings.slideThemed;
            redraw = true;
        }

        // By this point slideThemed already holds the new value. For the two slide colours, redraw
        // stays false only if it was false and slideThemed is true; in every other case a change
        // sets it. The cache is updated either way.
        if (!settings.slideColorText.equals(slideColorText)) {
            if (!redraw && slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            slideColorText = settings.slideColorText;
        }
        if (!settings.slideColorBackground.equals(slideColorBackground)) {
            if (!redraw && slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            slideColorBackground = settings.slideColorBackground;
        }
        // For the general colours, the border colour and the box sizes below, the test is
        // reversed: a change leaves redraw false only if it was false and slideThemed is false,
        // and otherwise sets it.
        if (!settings.colorText.equals(colorText)) {
            if (!redraw && !slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            colorText = settings.colorText;
        }
        if (!settings.colorBackground.equals(colorBackground)) {
            if (!redraw && !slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            colorBackground = settings.colorBackground;
        }
        if (!settings.colorBorder.equals(colorBorder)) {
            if (!redraw && !slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            colorBorder = settings.colorBorder;
        }

        if (margin != settings.margin) {
            if (!redraw && !slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            margin = settings.margin;
        }
        if (padding != settings.padding) {
            if (!redraw && !slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            padding = settings.padding;
        }
        if (corner != settings.corner) {
            if (!redraw && !slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            corner = settings.corner;
        }
        if (border != settings.border) {
            if (!redraw && !slideThemed) {
                redraw = false;
            } else {
                redraw = true;
            }
            border = settings.border;
        }

        // slideHeight is the pager height on a 1080 scale used in redraw().
        if (slideHeight != settings.slideHeight) {
            slideHeight = settings.slideHeight;
            redraw = true;
        }

        return redraw;
    }

    /**
     * Reads the slides again from a new StreamDatabase and compares them with the adapter. A
     * different count answers true at once; otherwise the slides are compared pairwise with
     * isSameAs() until the first mismatch. The adapter must exist, so this runs only after
     * initSlider().
     */
    private boolean slidesChanged() {
        boolean result = false;
        StreamDatabase database = new StreamDatabase(activity);

        List<SlideModel> newSlides = database.getSlides();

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

    /**
     * Settings are checked before the slides, so that when the slides are unchanged a settings
     * change still refreshes the adapter. Visibility comes last, so shouldShow() sees the new mode
     * and slide count.
     */
    private void redraw() {
        Log.d(TAG, "draw()");

        // Must run first: the checks below use adapter and autoScroller, which exist only after
        // initSlider().
        if (!initialized) {
            initSlider();
        }

        boolean settingsChanged = checkSettingsChanged();
        if (settingsChanged) {
            // Resize ViewPager
            if (slideHeight > 0) {
                // With slideHeight 0 or an unknown screen width of 0, the pager keeps its current
                // height.
                if (AppConfig.screenWidth > 0) {
                    // Using the smaller side gives the same height in portrait and landscape.
                    int smallestSide = (AppConfig.screenHeight > AppConfig.screenWidth) ?
                            AppConfig.screenWidth : AppConfig.screenHeight;
                    // For example, a 1280x720 screen and slideHeight 150 give (720*150+539)/1080 =
                    // 100 pixels.
                    ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                    // height is given relative to 1080, scaled to the smaller screen side and rounded
                    layoutParams.height = (smallestSide * slideHeight + 539) / 1080;
                    viewPager.setLayoutParams(layoutParams);
                    Log.d(TAG, "doRedraw(): height=" + layoutParams.height);
                }
            }

            // Restyles the pager background under the "slide" key on every settings change,
            // including when its height was left alone.
            AppConfig.settings.applyBackgroundStyle(viewPager, "slide");
        }

        // Runs on every redraw, so a new mode reaches slideMode before shouldShow() reads it
        // below.
        if (checkModeChanged()) {
            autoScroller.setInterval(slideInterval);
        }

        // A changed list is read from the database a second time and handed over whole; a settings
        // change alone only calls refresh() on the current slides.
        if (slidesChanged()) {
            StreamDatabase database = new StreamDatabase(activity);
            adapter.setSlides(database.getSlides());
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
        // The null check lets resume() call this before the first redraw(), and in that case it
        // returns false.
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
        // Only slide containers react. The view's tag is read as the SlideModel it shows, and a
        // missing tag is ignored.
        if (id == R.id.slide_relativelayout) {
            final SlideModel slide = (SlideModel) view.getTag();
            if (slide != null) {
                Log.d(TAG, "onClick(name: '" + slide.title + "', Modul-ID: " + slide.id + ")");
                slide.runLinkById(activity, slide.link);
            }
        }
    }

    /**
     * autoScroller is null until the first redraw(), so pause and resume before that do nothing.
     */
    public void pause() {
        if (autoScroller == null) {
            return;
        }
        autoScroller.stop();
    }

    public void resume() {
        // shouldShow() is false while the adapter is null, so before initialization this returns
        // before autoScroller is touched.
        if (!shouldShow() || autoScroller == null) {
            return;
        }
        autoScroller.start();
    }

    /**
     * Public entry point for a full pass over settings, slides and visibility.
     */
    public void refresh() {
        redraw();
    }

    /**
     * Expects redraw() to have created autoScroller, as it has whenever redraw() calls this;
     * auto-scrolling stops along with the view.
     */
    public void hide() {
        Log.d(TAG, "hide()");
        viewPager.setVisibility(View.GONE);
        autoScroller.stop();
    }

    public void show() {
        Log.d(TAG, "show()");
        // Re-checks shouldShow(), so a call while the conditions fail hides a visible pager
        // instead of showing it.
        if (shouldShow()) {
            viewPager.setVisibility(View.VISIBLE);
            autoScroller.start();
        } else if (isVisible()) {
            hide();
        }
        Log.d(TAG, "shown: " + (viewPager.getVisibility() == View.VISIBLE));
    }
}
