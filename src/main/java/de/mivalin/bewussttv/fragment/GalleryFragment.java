/*
 * Runs a gallery as a slideshow. onStart builds a GalleryModel from the arguments and resets the
 * page state, then onResume either starts playback or shows the current page. While playing,
 * autoPlayRunnable is posted on headerLayout every gallery.delay milliseconds and moves one page
 * on. loadPage is the one place that swaps the page view in frameLayout and keeps currentIndex,
 * the seek bar and the position text in step. The optional PlaybackListener hears about play,
 * pause, stop, seek and end. Fullscreen mode moves rootView into the activity's DrawerLayout and
 * hides the CoordinatorLayout.
 */
package de.mivalin.bewussttv.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.player.PlaybackListener;
import de.mivalin.bewussttv.theme.GalleryElementModel;
import de.mivalin.bewussttv.theme.GalleryModel;
import de.mivalin.bewussttv.ui.AnimationFactory;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.views.FullscreenFragment;
import de.mivalin.bewussttv.views.ZoomImageView;

/**
 * Handles clicks for the control button, the fullscreen button and every page's ZoomImageView, and
 * listens to the seek bar so that dragging it picks a page.
 */
public class GalleryFragment extends FullscreenFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ActivityMain activity;
    private View rootView;
    /**
     * The parent passed to onCreateView. Leaving fullscreen adds rootView back here after removing
     * it from drawerLayout.
     */
    private ViewGroup container;
    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;
    private LinearLayout headerLayout;
    private FrameLayout frameLayout;
    private LinearLayout footerLayout;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView descriptionView;
    private ImageView controlButton;
    private ImageView fullscreenButton;
    private TextView positionView;
    private TextView durationView;

    /**
     * Created again in each onStart. getMaxIndex, loadPage and the autoplay delay all read it, so
     * those calls must not run before the first onStart.
     */
    private GalleryModel gallery;

    /**
     * True from startAutoPlay until stopAutoPlay, and the value isPlaying() returns.
     */
    private boolean playing;
    /**
     * Set by stopAutoPlay and cleared by startAutoPlay. When it is true at onResume(), playback resumes
     * instead of only showing the current page.
     */
    private boolean autoPlayPending;
    /**
     * Zero-based page index. The seek bar progress uses the same value, and positionView shows it
     * plus one.
     */
    private int currentIndex = 0;
    /**
     * The page view currently in frameLayout. It is null until loadPage runs after onStart, and
     * play() treats that null as meaning nothing has been shown yet.
     */
    private ZoomImageView currentImageView;
    private PlaybackListener listener = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If this is null, coordinatorLayout and drawerLayout stay null. Then isGalleryFullscreen()
        // is always false and setGalleryFullscreen never moves views.
        activity = (ActivityMain) getActivity();

        if (activity != null) {
            coordinatorLayout = (CoordinatorLayout) activity.findViewById(R.id.coordinaterlayout_main);
            drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerlayout_main);
        }

        this.container = container;
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        headerLayout = (LinearLayout) rootView.findViewById(R.id.gallery_header);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.gallery_frame);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.gallery_footer);
        titleView = (TextView) rootView.findViewById(R.id.gallery_title);
        seekBar = (SeekBar) rootView.findViewById(R.id.gallery_seekbar);
        descriptionView = (TextView) rootView.findViewById(R.id.gallery_description);
        controlButton = (ImageView) rootView.findViewById(R.id.gallery_control);
        fullscreenButton = (ImageView) rootView.findViewById(R.id.gallery_fullscreen);
        positionView = (TextView) rootView.findViewById(R.id.gallery_position);
        durationView = (TextView) rootView.findViewById(R.id.gallery_duration);
        return rootView;
    }

    @Override
    protected void onFullscreenChanged(boolean isFullscreen) {

    }

    /**
     * Null is allowed, because every callback site checks for it first.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    // True while the gallery is shown fullscreen (main layout hidden).
    public boolean isGalleryFullscreen() {
        return coordinatorLayout != null && coordinatorLayout.getVisibility() == View.GONE;
    }

    // Starts playback unless it is already running.
    public void play() {
        // When currentImageView is null, no page is shown yet, so the current index is loaded and
        // onStarted is sent. Otherwise playback continues from the visible page and onPlaying is
        // sent.
        if (!isPlaying()) {
            startAutoPlay();

            boolean started = currentImageView == null;
            if (started) {
                loadPage(currentIndex);
            }

            if (listener != null) {
                if (!started) {
                    listener.onPlaying();
                } else {
                    listener.onStarted();
                }
            }
        }
    }

    /**
     * Differs from stop() only in the listener callback. Both go through stopAutoPlay, which sets
     * autoPlayPending, so onResume() resumes playback afterwards.
     */
    public void pause() {
        if (isPlaying()) {
            stopAutoPlay();

            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    public void stop() {
        if (isPlaying()) {
            stopAutoPlay();

            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns elements.size() - 1, so an empty gallery gives -1 and loadPage accepts no index. The
     * seek bar max and the durationView total come from this value.
     */
    public int getMaxIndex() {
        return gallery.elements.size() - 1;
    }

    public void setGalleryFullscreen(boolean isFullscreen) {
        // Returns at once when the requested mode already holds, so rootView is never removed or
        // added twice. Zoom is enabled only if the gallery allows it and the new mode is
        // fullscreen.
        if (isFullscreen != isGalleryFullscreen()) {
            if (currentImageView != null) {
                currentImageView.setZoomable(gallery.canZoom && isFullscreen);
            }

            if (coordinatorLayout != null && drawerLayout != null) {
                if (isFullscreen) {
                    enableImmersiveMode();

                    // Moves rootView from the fragment container into the DrawerLayout. Setting
                    // the CoordinatorLayout to GONE is what isGalleryFullscreen later reads as the
                    // fullscreen mode.
                    container.removeView(rootView);
                    coordinatorLayout.setVisibility(View.GONE);
                    drawerLayout.addView(rootView);

                    fullscreenButton.setImageResource(R.drawable.ic_white_fullscreen_exit);
                    // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX keeps the
                    // size from being scaled a second time.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getResources().getDimensionPixelSize(R.dimen.gallery_fullscreen_title_size));
                    descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getResources().getDimensionPixelSize(R.dimen.gallery_fullscreen_content_size));
                } else {
                    disableImmersiveMode();

                    drawerLayout.removeView(rootView);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    container.addView(rootView);

                    fullscreenButton.setImageResource(R.drawable.ic_white_fullscreen);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getResources().getDimensionPixelSize(R.dimen.gallery_title_size));
                    descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getResources().getDimensionPixelSize(R.dimen.gallery_content_size));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        if (args != null) {
            // Reads the argument keys "gallery", "autoPlay", "position" and "fullscreen". Any key
            // that is missing falls back to 0 or false.
            long galleryId = args.getLong("gallery", 0L);

            gallery = new GalleryModel(activity, galleryId);
            if (gallery.valid) {
                titleView.setText(gallery.title);
                // The description stays hidden until loadPage shows it, which happens only when
                // showContent is set and the page's text is non-empty.
                descriptionView.setVisibility(View.GONE);
            }

            autoPlayPending = args.getBoolean("autoPlay", false);
            currentIndex = args.getInt("position", 0);
            setGalleryFullscreen(args.getBoolean("fullscreen", false));
        } else {
            gallery = new GalleryModel(activity, 0L);

            autoPlayPending = false;
            currentIndex = 0;

            // no arguments given: stop playback shortly afterwards
            headerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, 1000L);
        }

        setScreenOn(true);

        // Reset after reading the arguments. A null currentImageView makes the next loadPage
        // create a view even for the same index, so an image kept from before is removed.
        playing = false;
        currentImageView = null;
        frameLayout.removeAllViews();

        controlButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);

        seekBar.setProgress(currentIndex);
        seekBar.setMax(getMaxIndex());
        seekBar.setOnSeekBarChangeListener(this);

        // SRC_IN tints only the drawn pixels of the progress drawable with the configured color
        // and keeps its shape.
        int progressColor = AppUtils.parseColor(AppConfig.settings.progressColor);
        seekBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);

        // The labels are one-based. For example, index 0 of a 5-element gallery shows "1" and "5".
        positionView.setText(String.valueOf(currentIndex + 1));
        durationView.setText(String.valueOf(getMaxIndex() + 1));
    }

    /**
     * Posts the next advance even when already playing, which is how autoPlayRunnable keeps the
     * chain going after each page. Only the first call switches the icon to pause and shows the
     * controls with auto-hide.
     */
    private void startAutoPlay() {
        if (!playing) {
            playing = true;
            autoPlayPending = false;

            controlButton.setImageResource(R.drawable.ic_white_pause);
            showControls(true);
        }

        headerLayout.postDelayed(autoPlayRunnable, gallery.delay);
    }

    /**
     * Always removes the queued advance. Only when it was playing does it switch to the play icon
     * and show the controls without auto-hide, which also cancels any pending hide.
     */
    private void stopAutoPlay() {
        if (playing) {
            playing = false;
            autoPlayPending = true;

            controlButton.setImageResource(R.drawable.ic_white_play);
            showControls(false);
        }

        headerLayout.removeCallbacks(autoPlayRunnable);
    }

    /**
     * Advances one page per tick. With 3 elements the ticks go 0→1→2. The next tick goes back to
     * page 0, stops, leaves fullscreen and reports onEnded.
     */
    Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentIndex < getMaxIndex()) {
                loadPage(currentIndex + 1);
                startAutoPlay();
            } else {
                loadPage(0);
                stopAutoPlay();
                setGalleryFullscreen(false);

                if (listener != null) {
                    listener.onEnded();
                }
            }
        }
    };
    /**
     * Posted by scheduleHideControls 1500 ms after playback starts or after a tap on the page.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private void showControls(boolean autoHide) {
        // The enter animations run only when the controls were hidden, so repeated taps just
        // restart the auto-hide timer.
        if (headerLayout.getVisibility() != View.VISIBLE) {
            headerLayout.setVisibility(View.VISIBLE);
            headerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_top));
            footerLayout.setVisibility(View.VISIBLE);
            footerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_bottom));
            controlButton.setVisibility(View.VISIBLE);
        }

        if (autoHide) {
            scheduleHideControls();
        } else {
            cancelHideControls();
        }
    }

    private void hideControls() {
        if (headerLayout.getVisibility() == View.VISIBLE) {
            headerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_top));
            headerLayout.setVisibility(View.GONE);
            footerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_bottom));
            footerLayout.setVisibility(View.GONE);
            controlButton.setVisibility(View.GONE);
        }
    }

    private void cancelHideControls() {
        headerLayout.removeCallbacks(hideControlsRunnable);
    }

    /**
     * Hides only during playback, so paused controls stay on screen. Cancelling first keeps at
     * most one hide queued, and the 1500 ms count restarts on each call.
     */
    private void scheduleHideControls() {
        cancelHideControls();
        if (isPlaying()) {
            headerLayout.postDelayed(hideControlsRunnable, 1500L);
        }
    }

    private void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    private void toggleGalleryFullscreen() {
        Log.d("FragmentGallery", "toggleFullscreen() -> " + isFullscreen());
        setGalleryFullscreen(!isGalleryFullscreen());
    }

    @Override
    public void onClick(View v) {
        Log.d("FragmentGallery", "onClick(" + v.getClass().getSimpleName() + ") - Id = " + v.getId());
        // Page images share this listener. A tap on one only reveals the controls, which hide
        // again after 1.5 s if playing.
        if (v instanceof ZoomImageView) {
            showControls(true);
        } else {
            switch (v.getId()) {
                case R.id.gallery_control:
                    togglePlayPause();
                    break;

                case R.id.gallery_fullscreen:
                    toggleGalleryFullscreen();
                    break;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d("FragmentGallery", "onProgressChanged(" + progress + ", " + fromUser + ")");
        // Only drags by the user load a page. loadPage's own setProgress reports fromUser as
        // false, so it does not trigger another load.
        if (fromUser) {
            loadPage(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("FragmentGallery", "onStartTrackingTouch()");

        // Holds back the pending advance during a drag so the slideshow does not move under the
        // user's finger. The controls stay visible while dragging.
        if (playing) {
            headerLayout.removeCallbacks(autoPlayRunnable);
        }
        cancelHideControls();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d("FragmentGallery", "onStopTrackingTouch()");

        // Restarts the full delay from the page the drag picked, then reports that page to the
        // listener, since onProgressChanged already made it current.
        if (playing) {
            headerLayout.postDelayed(autoPlayRunnable, gallery.delay);
            scheduleHideControls();
        }

        if (listener != null) {
            listener.onSeekTo(currentIndex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (autoPlayPending) {
            play();
        } else {
            // With no playback to resume, the current page is loaded and the controls stay up
            // without auto-hide.
            loadPage(currentIndex);
            showControls(false);
        }
    }

    @Override
    public void onPause() {
        // Cancels the pending advance and auto-hide, and marks autoPlayPending so the next onResume()
        // resumes.
        pause();
        super.onPause();
    }

    private boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * Ignores indexes out of range, and reloads the same index only when no view is shown. Each
     * load makes a new ZoomImageView and starts an ImageLoaderTask for it. Title, description,
     * seek bar and position label then follow the new index.
     */
    private void loadPage(int index) {
        if (index >= 0 && index <= getMaxIndex()) {
            if (!isCurrent(index) || currentImageView == null) {
                GalleryElementModel element = gallery.elements.get(index);
                ZoomImageView imageView = new ZoomImageView(rootView.getContext());
                imageView.setZoomable(gallery.canZoom && isFullscreen());
                imageView.setOnClickListener(this);
                new ImageLoaderTask(imageView, element.image, true);

                if (currentImageView != null) {
                    if (gallery.animation > 0) {
                        // The direction flag is computed before currentIndex changes. Going from 4
                        // to 3 gives true, the backwards variant, and going from 3 to 4 gives
                        // false.
                        AnimationFactory factory = new AnimationFactory(activity, gallery.animation, index < currentIndex);
                        imageView.setAnimation(factory.createEnterAnimation());
                        currentImageView.setAnimation(factory.createExitAnimation());
                    }
                    // The exit animation is set before this removal. Child 0 is the previous page,
                    // because each load adds exactly one view and removes the one before it.
                    frameLayout.removeViewAt(0);
                }

                if (gallery.showContent) {
                    titleView.setText(element.title);
                    descriptionView.setText(element.description);

                    AppUtils.setVisible(descriptionView, !element.description.isEmpty());
                }

                frameLayout.addView(imageView);
                currentImageView = imageView;

                currentIndex = index;
                seekBar.setProgress(currentIndex);
                positionView.setText(String.valueOf(currentIndex + 1));
            }
        }
    }
}
