/*
 * Plays a media URL taken from the fragment arguments in an ExoPlayer view, with its own header
 * and footer controls, a seek bar and a wait indicator. Events go to an optional PlaybackListener.
 * onStart reads the arguments, builds the metered data source factory and installs the cookie
 * handler. initPlayer then creates or reuses the player and prepares a source that
 * buildMediaSource picks from the URI. releasePlayer keeps the play-when-ready flag and the
 * position, so the next initPlayer resumes from there. PlayerListener turns player state changes
 * into wait-indicator, seek-bar and callback updates. hideRunnable and progressRunnable, both
 * posted on headerLayout, handle auto-hiding and progress refresh.
 */
package de.mivalin.bewussttv.fragment;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.image.ImageLoaderTask;
import de.mivalin.bewussttv.player.PlaybackListener;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.views.FullscreenFragment;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Plays the "url" argument with ExoPlayer. For fullscreen the root view moves between its
 * container and the drawer layout. Type 451 is a live stream that keeps running through onStart(),
 * onResume(), onPause() and onStop() while it is playing.
 */
public class PlayerFragment extends FullscreenFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        PlaybackControlView.VisibilityListener {

    /**
     * Static, so all instances share it. It feeds adaptive track selection in initPlayer and the
     * metered data source factory built in onStart.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // Accepts only cookies from the original server. onStart() installs this manager as the
        // process-wide default CookieHandler.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private ActivityMain activity;
    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;
    private SimpleExoPlayerView playerView;
    private ViewGroup container;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;
    private LinearLayout waitLayout;
    private FrameLayout overlayLayout;
    private View rootView;
    private SeekBar seekBar;
    private ImageView controlButton;
    private ImageView fullscreenButton;
    private TextView titleView;
    private TextView positionView;
    private TextView durationView;

    /**
     * Every call site checks for null, so without a listener no events are reported.
     */
    private PlaybackListener callback = null;

    private SimpleExoPlayer player;
    /**
     * Stays false from initPlayer until the first playback state 3, which then sets up the seek
     * range and fires onStarted.
     */
    private boolean playerReady;
    private DefaultTrackSelector trackSelector;
    /**
     * Set by onPlayerError and cleared by initPlayer. While it is true, every position
     * discontinuity saves the position.
     */
    private boolean hasError;
    /**
     * Compared by reference in onTracksChanged, so the support check runs once for each new track
     * group array.
     */
    private TrackGroupArray lastTrackGroups;

    private DataSource.Factory dataSourceFactory;
    private Handler eventHandler;

    private boolean autoPlay;
    /**
     * Start offset in milliseconds from the "position" argument. It is used only when no saved
     * resume window exists.
     */
    private int startPosition;
    /**
     * -1 means no saved position; clearPosition sets that value and savePosition replaces it.
     */
    private int resumeWindow;
    private long resumePosition;

    /**
     * True while the user drags the seek bar, so progressRunnable does not move the thumb under
     * the finger.
     */
    private boolean seeking;
    private String url;
    private boolean isStream = false;

    /**
     * Posted by scheduleHide with a 1500 ms delay and removed by cancelHide.
     */
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            hideControls();
        }
    };

    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // The loop runs only while the header is shown and a player exists. It posts itself
            // again every 250 ms while playing, so pausing or hiding the header ends it until
            // showControls posts it again.
            if (headerLayout.getVisibility() == View.VISIBLE && player != null) {
                if (!seeking) {
                    seekBar.setProgress(getCurrentPosition());
                }
                positionView.setText(AppUtils.formatTime(getCurrentPosition(), true));
                if (isPlaying()) {
                    headerLayout.postDelayed(this, 250);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        // With no activity, coordinatorLayout and drawerLayout stay null. setPlayerFullscreen then
        // does nothing and isPlayerFullscreen returns false.
        activity = (ActivityMain) getActivity();
        if (activity != null) {
            coordinatorLayout = (CoordinatorLayout) activity.findViewById(R.id.coordinaterlayout_main);
            drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerlayout_main);
        }

        // Kept so that setPlayerFullscreen can put rootView back into this parent when leaving
        // fullscreen.
        container = parent;
        // Inflated without attaching; the view is attached when the method returns it.
        rootView = inflater.inflate(R.layout.fragment_player, parent, false);
        headerLayout = (LinearLayout) rootView.findViewById(R.id.player_header);
        playerView = (SimpleExoPlayerView) rootView.findViewById(R.id.player_view);
        overlayLayout = (FrameLayout) rootView.findViewById(R.id.player_overlay);
        waitLayout = (LinearLayout) rootView.findViewById(R.id.player_wait);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.player_footer);
        titleView = (TextView) rootView.findViewById(R.id.player_title);
        seekBar = (SeekBar) rootView.findViewById(R.id.player_seekbar);
        controlButton = (ImageView) rootView.findViewById(R.id.player_control);
        fullscreenButton = (ImageView) rootView.findViewById(R.id.player_fullscreen);
        positionView = (TextView) rootView.findViewById(R.id.player_position);
        durationView = (TextView) rootView.findViewById(R.id.player_duration);

        // Starts without a player. onStart or onResume creates one, depending on Util.SDK_INT.
        player = null;
        playerReady = false;
        seeking = false;

        return rootView;
    }

    @Override
    protected void onFullscreenChanged(boolean isFull) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Returning here also skips reading the arguments, so a running live stream keeps its URL,
        // player and position.
        if (isLivePlaying() && isPlaying()) {
            /* a live stream is already playing, keep it running */
            return;
        }

        long image = 0;
        int type = 0;
        String title = "";
        Bundle args = getArguments();
        if (args != null) {
            // A missing "url" becomes "", and initPlayer still parses and prepares it.
            url = args.getString("url", "");
            title = args.getString("title", "");
            type = args.getInt("type", 0);
            image = args.getLong("image", 0);

            titleView.setText(title);

            autoPlay = args.getBoolean("autoPlay", false);
            startPosition = args.getInt("position", 0);
            // Fullscreen is applied before the player exists, because it only moves views.
            setPlayerFullscreen(args.getBoolean("fullscreen", false));
        } else {
            url = "";
            autoPlay = false;
            startPosition = 0;

            /* disable if should start without provided parameters */
            headerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, 1000);
        }

        /* type 451 marks a live stream */
        isStream = (type == 451);
        setScreenOn(type != 451);

        // Clearing the saved position makes a fresh start honor startPosition instead of a
        // position saved by an earlier release.
        clearPosition();
        // This metered factory serves the HLS and extractor sources directly and the DASH and
        // SmoothStreaming chunk loaders.
        dataSourceFactory = buildDataSource(true);
        eventHandler = new Handler();
        // The default is set only when it differs, so repeated starts keep the same process-wide
        // handler.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        overlayLayout.setOnClickListener(this);
        playerView.requestFocus();
        controlButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        int color = AppUtils.parseColor(AppConfig.settings.progressColor);
        // Tints the seek bar progress with the configured progress color.
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        positionView.setText(AppUtils.formatTime(0, true));
        durationView.setText(AppUtils.formatTime(0, true));

        // A live stream hides the fullscreen button and replaces the overlay contents with one
        // image. A positive image id goes to ImageLoaderTask; otherwise the default player
        // drawable is shown.
        if (type == 451) {
            fullscreenButton.setVisibility(View.GONE);

            final ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            overlayLayout.removeAllViews();
            overlayLayout.addView(imageView);
            if (image > 0) {
                new ImageLoaderTask(imageView, image, R.drawable.player);
            } else {
                imageView.setImageResource(R.drawable.player);
            }
        }

        // The player is created here only when Util.SDK_INT > 23. Otherwise onResume() creates it. onPause()
        // and onStop() release it under the matching condition, so creation and release stay paired.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    public void setCallback(PlaybackListener callback) {
        this.callback = callback;
    }

    /**
     * True when the coordinator layout is GONE. setPlayerFullscreen uses this as the fullscreen
     * marker.
     */
    public boolean isPlayerFullscreen() {
        return coordinatorLayout != null && coordinatorLayout.getVisibility() == View.GONE;
    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    /**
     * No callback fires here; onStarted or onPlaying comes from PlayerListener once the player
     * reaches state 3.
     */
    public void play() {
        if (!isPlaying()) {
            playVideo();
        }
    }

    /**
     * pause and stop both only clear play-when-ready and keep the player. They differ only in
     * which callback they fire.
     */
    public void pause() {
        if (isPlaying()) {
            pauseVideo();

            if (callback != null) {
                callback.onPaused();
            }
        }
    }

    public void stop() {
        if (isPlaying()) {
            pauseVideo();

            if (callback != null) {
                callback.onStopped();
            }
        }
    }

    public boolean isPlaying() {
        // Playing needs both player state 3 and getPlayWhenReady(). In any other state the play and pause guards
        // treat the player as stopped.
        return player != null && player.getPlaybackState() == 3 && player.getPlayWhenReady();
    }

    public int getCurrentPosition() {
        // Milliseconds narrowed to int; returns 0 when no player exists.
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null ? (int) player.getDuration() : 0;
    }

    public boolean isLivePlaying() {
        return isStream && isPlaying();
    }

    /**
     * initPlayer turns true into extension mode 2 and false into 0 for DefaultRenderersFactory.
     */
    public boolean preferExtensionDecoders() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_overlay:
                // A tap on the overlay shows the controls and schedules them to hide again.
                showControls(true);
                break;
            case R.id.player_control:
                onControlClick();
                break;
            case R.id.player_fullscreen:
                toggleFullscreen();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        // Cancelling the hide keeps the controls on screen during the drag.
        cancelHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        if (player != null) {
            // The progress is used as milliseconds, because the seek bar max is set to
            // getDuration.
            player.seekTo((long) seekBar.getProgress());
        }
        // scheduleHide only posts the hide when playing, so after a seek while paused the controls
        // stay up.
        scheduleHide();

        if (callback != null) {
            callback.onSeekTo(seekBar.getProgress());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-creates the player unless a live stream is playing. A player that already exists when
        // Util.SDK_INT > 23 is reused.
        if (!isLivePlaying() && (Util.SDK_INT <= 23 || player == null)) {
            initPlayer();
        }
    }

    @Override
    public void onPause() {
        // Release here pairs with creation in onResume() when Util.SDK_INT <= 23.
        if (!isLivePlaying() && Util.SDK_INT <= 23) {
            releasePlayer();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Release here pairs with creation in onStart() when Util.SDK_INT > 23.
        if (!isLivePlaying() && Util.SDK_INT > 23) {
            releasePlayer();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A live stream kept playing through onPause() and onStop() is released here.
        releasePlayer();
        super.onDestroy();
    }

    private boolean isWaitVisible() {
        return waitLayout.getVisibility() == View.VISIBLE;
    }

    private void showWait() {
        // The control button is hidden while the wait indicator is shown; hideWait brings it back
        // only if the header is visible.
        if (!isWaitVisible()) {
            waitLayout.setVisibility(View.VISIBLE);
            if (isHeaderVisible()) {
                controlButton.setVisibility(View.GONE);
            }
        }
    }

    private void hideWait() {
        if (isWaitVisible()) {
            waitLayout.setVisibility(View.GONE);
            if (isHeaderVisible()) {
                controlButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onControlClick() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    private void toggleFullscreen() {
        setPlayerFullscreen(!isPlayerFullscreen());
    }

    private void playVideo() {
        if (!isPlaying()) {
            // The pause icon is set even when no player exists yet.
            controlButton.setImageResource(R.drawable.ic_white_pause);
            if (player != null) {
                player.setPlayWhenReady(true);
            }
        }
    }

    private void pauseVideo() {
        if (isPlaying()) {
            controlButton.setImageResource(R.drawable.ic_white_play);
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }
    }

    private boolean isHeaderVisible() {
        return headerLayout.getVisibility() == View.VISIBLE;
    }

    private void showControls(boolean autoHide) {
        // The enter animations run only when the header was hidden. The progress loop is posted on
        // every call.
        if (!isHeaderVisible()) {
            headerLayout.setVisibility(View.VISIBLE);
            headerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_top));

            footerLayout.setVisibility(View.VISIBLE);
            footerLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_bottom));

            if (!isWaitVisible()) {
                controlButton.setVisibility(View.VISIBLE);
            }
        }
        headerLayout.postDelayed(progressRunnable, 250);
        // autoHide true hides after 1500 ms if playing; false cancels any pending hide, so the
        // controls stay, as after a pause.
        if (autoHide) {
            scheduleHide();
        } else {
            cancelHide();
        }
    }

    private void hideControls() {
        if (headerLayout.getVisibility() == View.VISIBLE) {
            headerLayout.startAnimation(AnimationUtils.loadAnimation(headerLayout.getContext(), R.anim.exit_to_top));
            headerLayout.setVisibility(View.GONE);

            footerLayout.startAnimation(AnimationUtils.loadAnimation(headerLayout.getContext(), R.anim.exit_to_bottom));
            footerLayout.setVisibility(View.GONE);

            controlButton.setVisibility(View.GONE);
        }
    }

    private void cancelHide() {
        headerLayout.removeCallbacks(hideRunnable);
    }

    private void scheduleHide() {
        // Removing first leaves at most one pending hide. Each call restarts the full 1500 ms
        // window.
        cancelHide();
        if (isPlaying()) {
            headerLayout.postDelayed(hideRunnable, 1500);
        }
    }

    private DataSource.Factory buildDataSource(boolean useBandwidthMeter) {
        // false gives a factory with a null meter, as used for the DASH and SmoothStreaming
        // manifest loaders.
        return createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Returns null and logs when Util.inferContentType reports a type other than 0 to 3.
     */
    private MediaSource buildMediaSource(Uri uri) {
        // 0 builds DASH, 1 SmoothStreaming, 2 HLS and 3 a plain extractor source. Any other value
        // falls to the logging default.
        int type = Util.inferContentType(uri);
        MediaSource mediaSource = null;
        switch (type) {
            case 0:
                // The outer factory has no bandwidth meter. The inner one uses the metered
                // dataSourceFactory built in onStart().
                mediaSource = new DashMediaSource(uri, buildDataSource(false),
                        new DefaultDashChunkSource.Factory(dataSourceFactory), eventHandler, null);
                break;
            case 1:
                mediaSource = new SsMediaSource(uri, buildDataSource(false),
                        new DefaultSsChunkSource.Factory(dataSourceFactory), eventHandler, null);
                break;
            case 2:
                mediaSource = new HlsMediaSource(uri, dataSourceFactory, eventHandler, null);
                break;
            case 3:
                mediaSource = new ExtractorMediaSource(uri, dataSourceFactory,
                        new DefaultExtractorsFactory(), eventHandler, null);
                break;
            default: {
                Log.e("FragmentExoPlayer", "Unsupported type: " + type + "(" + uri.toString() + ")");
                break;
            }
        }
        return mediaSource;
    }

    public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(activity, bandwidthMeter, createHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The user agent is the app title. Connect and read timeouts are 45000 ms each, and the
        // final true allows redirects between http and https.
        return new DefaultHttpDataSourceFactory(getString(R.string.app_title), bandwidthMeter, 45000, 45000, true);
    }

    public void setPlayerFullscreen(boolean fullscreen) {
        // Nothing happens when the requested state already holds, or when the coordinator or
        // drawer layout was not found.
        if (fullscreen != isPlayerFullscreen()) {
            if (coordinatorLayout != null && drawerLayout != null) {
                if (fullscreen) {
                    enableImmersiveMode();

                    // rootView is removed from its current parent before it is added to the other
                    // one, because addView throws when the child still has a parent.
                    container.removeView(rootView);
                    // Hiding the coordinator is the state that isPlayerFullscreen reads back.
                    coordinatorLayout.setVisibility(View.GONE);
                    drawerLayout.addView(rootView);
                    fullscreenButton.setImageResource(R.drawable.ic_white_fullscreen_exit);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getResources().getDimensionPixelSize(R.dimen.gallery_fullscreen_title_size));
                } else {
                    disableImmersiveMode();

                    drawerLayout.removeView(rootView);
                    coordinatorLayout.setVisibility(View.VISIBLE);
                    container.addView(rootView);
                    fullscreenButton.setImageResource(R.drawable.ic_white_fullscreen);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getResources().getDimensionPixelSize(R.dimen.gallery_title_size));
                }
            }
        }
    }

    private void initPlayer() {
        // Reset so the first ready state reads the duration and fires onStarted again.
        playerReady = false;
        // An existing player is reused; only the media source is rebuilt and prepared again.
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            lastTrackGroups = null;
            int extensionType = preferExtensionDecoders() ? 2 : 0;
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(getContext(), null, extensionType), trackSelector);
            player.addListener(new PlayerListener());

            playerView.setPlayer(player);
            playerView.setUseController(false);

            // autoPlay is applied only to a new player. releasePlayer stores the old player's getPlayWhenReady()
            // value into it so a rebuilt player resumes the same way.
            player.setPlayWhenReady(autoPlay);
        }

        Uri uri = Uri.parse(url);
        MediaSource mediaSource = buildMediaSource(uri);

        // A saved window from releasePlayer or an error wins over startPosition. For example, with
        // no saved window and startPosition 30000 the player seeks to 30000 ms and prepares
        // without resetting the position. With startPosition 0, prepare resets to the default
        // position.
        boolean haveResumePosition = resumeWindow != -1;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        } else if (startPosition > 0) {
            player.seekTo((long) startPosition);
            haveResumePosition = true;
        }
        player.prepare(mediaSource, !haveResumePosition, false);
        hasError = false;

        // The max set here may not match the real length yet; the first state 3 sets it again from
        // getDuration.
        seekBar.setProgress(startPosition);
        seekBar.setMax(getDuration());
    }

    private void releasePlayer() {
        if (player != null) {
            // Keeps whether the player was set to play, so initPlayer applies the same value to
            // the rebuilt player.
            autoPlay = player.getPlayWhenReady();
            // The position must be read before release, while the player is still usable.
            savePosition();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    private void savePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        // Negative content positions are clamped to 0.
        resumePosition = Math.max(0, player.getContentPosition());
    }

    private void clearPosition() {
        // initPlayer tests only resumeWindow, so resumePosition matters only after savePosition
        // overwrites it.
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }

    /**
     * True only when e.type is 0 and some cause in the chain of e.getSourceException() is a
     * BehindLiveWindowException.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != 0) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * One instance is added to each new player in initPlayer. It runs on the player's callbacks
     * and updates the views and the PlaybackListener.
     */
    private class PlayerListener extends Player.DefaultEventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // State 4 hides the wait indicator and reports onEnded.
                case 4:
                    hideWait();
                    if (callback != null) {
                        callback.onEnded();
                    }
                    break;
                case 2:
                    // State 2 shows the wait indicator. The next state 3, 4 or 1 hides it.
                    showWait();
                    break;
                case 3:
                    hideWait();
                    // The first ready state after initPlayer sets the seek range and duration text
                    // and fires onStarted. Later ones only update progress and fire onPlaying.
                    if (!playerReady) {
                        playerReady = true;

                        seekBar.setMax(getDuration());
                        seekBar.setProgress(getCurrentPosition());
                        durationView.setText(AppUtils.formatTime(getDuration(), true));

                        if (callback != null) {
                            callback.onStarted();
                        }
                    } else {
                        seekBar.setProgress(getCurrentPosition());

                        if (callback != null) {
                            callback.onPlaying();
                        }
                    }
                    // Each state 3 shows the controls with auto-hide, which also restarts the
                    // progress loop.
                    showControls(true);
                    break;
                case 1:
                    hideWait();
                    // Reported only after the player was ready and is not set to play. The
                    // controls are shown without auto-hide only when a callback is set.
                    if (playerReady && !playWhenReady) {
                        if (callback != null) {
                            showControls(false);
                            callback.onPaused();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // After an error each discontinuity records the current position for a later rebuild.
            if (hasError) {
                savePosition();
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Only the track type 2 and type 1 support values are checked. A match is logged, and
            // playback continues.
            if (trackGroups != lastTrackGroups) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTrackTypeRendererSupport(2) == 1) {
                        Log.e("FragmentExoPlayer", "onTracksChanged: " + PlayerFragment.this.getString(R.string.error_unsupported_video));
                    }
                    if (mappedTrackInfo.getTrackTypeRendererSupport(1) == 1) {
                        Log.e("FragmentExoPlayer", "onTracksChanged: " + PlayerFragment.this.getString(R.string.error_unsupported_audio));
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.e("FragmentExoPlayer", "onPlayerError()");
            String errorString = null;
            // A message is built only when e.type is 1. Other errors set hasError without calling
            // onError.
            if (e.type == 1) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null decoder name gives one of three messages: decoder query failure,
                    // missing secure decoder, or missing decoder for the MIME type. A named
                    // decoder gives the instantiation message.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = PlayerFragment.this.getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = PlayerFragment.this.getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = PlayerFragment.this.getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = PlayerFragment.this.getString(R.string.error_instantiating_decoder, decoderInitializationException.decoderName);
                    }
                }
            }
            if (errorString != null) {
                Log.e("FragmentExoPlayer", "onPlayerError: " + errorString);
                if (callback != null) {
                    callback.onError(errorString);
                }
            }
            hasError = true;
            // Behind the live window, the saved position is dropped and the source is prepared
            // again from the default position, which also clears hasError. Any other error saves
            // the position for the next rebuild.
            if (isBehindLiveWindow(e)) {
                clearPosition();
                initPlayer();
            } else {
                savePosition();
            }
        }
    }

}
