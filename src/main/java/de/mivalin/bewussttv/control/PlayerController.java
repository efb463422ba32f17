/*
 * Runs one media player at a time in the activity's player frame, and the state field picks which
 * of the three player kinds is live. Pause, resume, fullscreen and position calls go to that
 * player. playMedia leads to play, which releases the current player, makes a position model for
 * the item and calls startPlayback. startPlayback runs the connection check and then the resume
 * check. Either check may open a dialog, and onDialogResult records the answer and calls
 * startPlayback again. Player callbacks save the position through storePosition, and the static
 * saved fields carry a snapshot from suspendForRecycle to restoreFromRecycle.
 */
package de.mivalin.bewussttv.control;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.dialog.DialogResultListener;
import de.mivalin.bewussttv.dialog.MessageDialog;
import de.mivalin.bewussttv.player.ExoPlayerMediaPlayer;
import de.mivalin.bewussttv.player.GalleryMediaPlayer;
import de.mivalin.bewussttv.player.PlayerCallback;
import de.mivalin.bewussttv.player.YoutubeMediaPlayer;
import de.mivalin.bewussttv.theme.ElementItem;
import de.mivalin.bewussttv.theme.MediaPositionModel;
import de.mivalin.bewussttv.ui.AppUtils;
import de.mivalin.bewussttv.ui.NetworkUtils;
import de.mivalin.bewussttv.views.AspectRatioFrameLayout;

public class PlayerController implements DialogResultListener, PlayerCallback {

    /**
     * Static, so every instance shares them: suspendForRecycle writes them and restoreFromRecycle
     * reads them and then clears most of them.
     */
    private static ElementItem savedMedia;
    private static String savedTitle;
    private static boolean savedFullscreen;
    private static boolean savedPlaying;
    private static int savedState;
    private static int savedType;

    private ActivityMain activity;

    /**
     * At most one of these is in use, the one matching state; each release method sets its field
     * back to null.
     */
    private YoutubeMediaPlayer videoPlayer;
    private ExoPlayerMediaPlayer streamPlayer;
    private GalleryMediaPlayer downloadPlayer;

    private ElementItem media;
    /**
     * Created in play() for the current media id; checkResume and storePosition dereference it, so
     * they need play() to have run first.
     */
    private MediaPositionModel resumeInfo;
    private String title;

    private boolean fullscreen;
    private boolean ready;
    private boolean autoPlay;

    private int orientation;
    /**
     * Choices made this session for the mobile-data and resume dialogs: 0 means not answered, 2
     * the right button and 1 the other; reset() puts both back to 0.
     */
    private int wifiChoice;
    private int resumeChoice;

    // 451 = audio, 452 = video, 453 = YouTube, 454 = gallery
    private int type;
    // 0 = off, 1 = YouTube player, 2 = stream player, 3 = download player
    private int state;

    private LinearLayout mainLayout;
    private FrameLayout bottomLayout;
    private AspectRatioFrameLayout playerLayout;

    public PlayerController(ActivityMain activity) {
        this.activity = activity;
        this.initViews();
    }

    private void pauseVideo() {
        this.videoPlayer.pause();
    }

    private void pauseStream() {
        this.streamPlayer.pause();
    }

    private void pauseDownload() {
        this.downloadPlayer.pause();
    }

    private void resumeVideo() {
        this.videoPlayer.resume();
    }

    private void resumeStream() {
        this.streamPlayer.play();
    }

    private void resumeDownload() {
        this.downloadPlayer.play();
    }

    /**
     * True only when the stream player is current and reports itself active; suspendForRecycle and
     * restoreFromRecycle leave the player alone in that case.
     */
    private boolean isStreamReady() {
        if (this.state == 2) {
            return this.streamPlayer.isActive();
        }
        return false;
    }
    
    /**
     * Returns true to let playback go on. A zero position, a stored resume answer (start_only with
     * start_store_set) or resumeChoice 2 keeps the saved position. A stored start-over answer or
     * resumeChoice 1 writes 0 first. Otherwise dialog 1002 shows the saved time and false is
     * returned, and onDialogResult carries on.
     */
    private boolean checkResume() {
        Log.d("PlayerController", "canResume()");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
        boolean startOnly = settings.getBoolean("start_only", false);
        boolean startStoreSet = settings.getBoolean("start_store_set", false);
        
        if (this.resumeInfo.position == 0 || (startOnly && startStoreSet) || resumeChoice == 2) {
            Log.d("PlayerController", "canResume() ... position == 0, overwritten or allowed");
            return true;

        } else if ((!startOnly && startStoreSet) || resumeChoice == 1) {
            Log.d("PlayerController", "canResume() ... not allowed");
            // Writes 0 through the position model before startPlayback reads resumeInfo.position.
            this.storePosition(0);
            return true;

        } else {
            MessageDialog dialog = new MessageDialog(this.activity, this, 1002);
            dialog.setTitle(R.string.dialog_resume_from_start_title);
            dialog.setContent(String.format(this.activity.getString(R.string.dialog_resume_from_start_message), AppUtils.formatTime(resumeInfo.position, true)));
            dialog.setPositiveText(R.string.title_yes);
            dialog.setNegativeText(R.string.title_no);
            dialog.setCheckbox(R.string.dialog_dont_ask_again, false);
            dialog.disableCancel();
            dialog.show();
        }
        return false;
    }

    /**
     * With no network, returns false after a toast. Wifi or ethernet always passes. On other
     * networks, a stored permission (wifi_only false with wifi_store_set) or wifiChoice 2 passes.
     * If the dialog was never answered and nothing is stored, dialog 1001 is shown. Any other case
     * shows the no-wifi toast; wifi_only defaults to true, so a stored answer without that key
     * still blocks.
     */
    private boolean checkConnection() {
        if (!NetworkUtils.isNetworkAvailable(this.activity)) {
            this.showMessage(R.string.message_no_connection);

        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
            boolean wifiOnly = settings.getBoolean("wifi_only", true);
            boolean wifiStoreSet = settings.getBoolean("wifi_store_set", false);

            if (NetworkUtils.isWifiOrEthernetConnected(this.activity) || (!wifiOnly && wifiStoreSet) || wifiChoice == 2) {
                return true;

            } else if (wifiChoice == 0 && !wifiStoreSet) {
                MessageDialog dialog = new MessageDialog(this.activity, this, 1001);
                dialog.setTitle(R.string.dialog_transfer_title);
                dialog.setContent(R.string.dialog_transfer_message);
                dialog.setCheckbox(R.string.dialog_dont_ask_again, false);
                dialog.setPositiveText(R.string.title_yes);
                dialog.setNegativeText(R.string.title_no);
                dialog.disableCancel();
                dialog.show();

            } else {
                this.showMessage(R.string.message_no_wifi_connection);
            }
        }
        return false;
    }

    @Override
    public void onPrepared() {}

    @Override
    public void onPaused(int position) {
        // Persists the pause position, then lets the action bar redraw its icons for the new
        // player state.
        this.storePosition(position);
        this.activity.manager.actionBar.refreshIcons();
    }

    @Override
    public void onBufferingChanged(boolean buffering) {}

    @Override
    public void onCompleted(boolean repeat, int position) {
        this.storePosition(position);
        // If the player still reports playing, fullscreen is dropped through a runnable posted 5
        // ms later on the player layout; otherwise the player is released and its area hidden.
        if (isPlaying()) {
            this.playerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayerController.this.updateSurface(false);
                }
            }, 5);

        } else {
            this.stop();
        }
    }

    @Override
    public void onBuffering() {}

    @Override
    public void onProgress(int position) {
        this.storePosition(position);
    }

    @Override
    public void onStateChanged(boolean ready) {
        this.activity.manager.actionBar.refreshIcons();
    }

    @Override
    public void onError(String message) {
        // Releases the player and hides its area before any toast; an empty message gives no
        // toast, and the message must not be null.
        this.stop();
        this.activity.manager.actionBar.refreshIcons();

        if (!message.isEmpty()) {
            this.showToast(message);
        }
    }

    /**
     * Status is a bit mask, for example 6 has 6 & 2 = 2 and 6 & 4 = 4: right button and checkbox
     * both set. editor.apply runs only after startPlayback, so the session choice fields, not the
     * new preferences, are what let the rerun pass the checks.
     */
    @Override
    public void onDialogResult(int requestCode, int status) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
        SharedPreferences.Editor editor = settings.edit();
        
        // bit 2 = right button pressed, bit 4 = checkbox checked
        boolean rightButton = ((status & 2) == 2);
        boolean checkboxState = ((status & 4) == 4);

        if (requestCode == 1001) {
            if (rightButton) {
                this.wifiChoice = 2;
                // The rerun now passes checkConnection through wifiChoice 2 and goes on to the
                // resume check.
                this.startPlayback();
            } else {
                this.wifiChoice = 1;
                this.stop();
            }

            // Written on every answer, but checkConnection honours it only once wifi_store_set has
            // been set by a ticked checkbox.
            editor.putBoolean("wifi_only", !rightButton);

            if (checkboxState) {
                editor.putBoolean("wifi_store_set", true);
            }

        } else if (requestCode == 1002) {
            if (rightButton) {
                this.resumeChoice = 2;
            } else {
                this.resumeChoice = 1;
                this.storePosition(0);
            }
            if (checkboxState) {
                editor.putBoolean("start_store_set", true);
            }

            // Stores the answer; checkResume treats it as binding only together with
            // start_store_set.
            editor.putBoolean("start_only", rightButton);
            // Reruns both checks; checkConnection still passes through the earlier network state
            // or wifiChoice, and checkResume now passes through resumeChoice.
            this.startPlayback();
        }

        editor.apply();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("PlayerController", "configurationChanged()");
        // The stored orientation is updated every time, but the layout is only redone when it
        // actually changed and a player exists.
        boolean orientationChanged = (this.orientation != newConfig.orientation);
        this.orientation = newConfig.orientation;

        if (orientationChanged && this.state != 0) {
            this.refresh(false);
        }
    }

    /**
     * Opens fullscreen only if start_fullscreen is on (default true) and the current player is not
     * fullscreen. isFullscreen is read before play() releases that player.
     */
    public void playMedia(ElementItem media, String title, int type, boolean autoPlay) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean startFullscreen = settings.getBoolean("start_fullscreen", true);
        
        this.play(media, title, type, autoPlay, startFullscreen && !this.isFullscreen());
    }

    /**
     * Every position update, from callbacks or resets, goes through here into the per-media
     * position model.
     */
    private void storePosition(int position) {
        Log.d("PlayerController", "storePosition("+position+")");
        this.resumeInfo.setPosition(this.activity, position);
    }

    private void showMessage(int messageId) {
        this.showToast(this.activity.getString(messageId));
    }

    private void showToast(String message) {
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }

    private void initViews() {
        this.mainLayout = (LinearLayout) this.activity.findViewById(R.id.linearlayout_main);
        this.bottomLayout = (FrameLayout) this.activity.findViewById(R.id.framelayout_bottom);
        this.playerLayout = (AspectRatioFrameLayout) this.activity.findViewById(R.id.framelayout_player);
        // Kept so onConfigurationChanged can tell a real orientation change from any other
        // configuration change.
        this.orientation = this.activity.getResources().getConfiguration().orientation;

        this.ready = false;
        
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.playerLayout.getLayoutParams();
        // The player height is set to a fifth of the screen height, for example 1920 gives 384;
        // when the height is unknown (0), the layout's own height stays.
        if (AppConfig.screenHeight > 0) {
            layoutParams.height = AppConfig.screenHeight / 5;
        }
        
        this.reset();
    }

    /**
     * Sets state, media, type and both session choices back to their idle values and empties the
     * player frame; resumeInfo, autoPlay and fullscreen keep their last values.
     */
    private void reset() {
        this.state = 0;
        this.media = null;
        this.title = "";
        this.type = 0;
        this.wifiChoice = 0;
        this.resumeChoice = 0;

        this.playerLayout.setAnimation(null);
        this.playerLayout.removeAllViews();
    }

    private void play(ElementItem media, String title, int type, boolean autoPlay, boolean fullscreen) {
        Log.d("PlayerController", "play()");

        // Releasing first means a new player never coexists with the old one in the same frame.
        if (this.state > 0) {
            this.releasePlayer();
        }

        this.media = media;
        this.title = title;
        this.type = type;
        this.autoPlay = autoPlay;
        this.fullscreen = fullscreen;

        // The media must not be null: its id selects the saved position used for resuming.
        this.resumeInfo = new MediaPositionModel(activity, media.id);
        
        this.startPlayback();
    }

    private void startVideo(String videoId, int position, boolean autoPlay, boolean fullscreen) {
        this.videoPlayer = new YoutubeMediaPlayer(this.activity, this, this.playerLayout, videoId, position, autoPlay, fullscreen);
    }

    private void startStream(String title, long imageId, int type, String url, int position, boolean autoPlay, boolean fullscreen) {
        // Only video (452) opens fullscreen. Audio (451) shares this player but does not.
        this.streamPlayer = new ExoPlayerMediaPlayer(this.activity, this, this.playerLayout, title, imageId, type, url, position, autoPlay, fullscreen && type == 452);
    }

    private void startDownload(String title, long galleryId, int position, boolean autoPlay, boolean fullscreen) {
        this.downloadPlayer = new GalleryMediaPlayer(this.activity, this, this.playerLayout, title, galleryId, position, autoPlay, fullscreen);
    }

    /**
     * Stop, then release, then null, so later calls that check state never reach a released player
     * through this field.
     */
    private void releaseStream() {
        this.streamPlayer.stop();
        this.streamPlayer.release();
        this.streamPlayer = null;
    }

    private void releaseVideo() {
        this.videoPlayer.stop();
        this.videoPlayer.release();
        this.videoPlayer = null;
    }

    private void releaseDownload() {
        this.downloadPlayer.stop();
        this.downloadPlayer.release();
        this.downloadPlayer = null;
    }

    private void releasePlayer() {
        // A fullscreen player gives the main layout back before it goes.
        this.updateSurface(false);
        if (this.state == 1) {
            this.releaseVideo();

        } else if (this.state == 2) {
            this.releaseStream();

        } else if (this.state == 3) {
            this.releaseDownload();
        }
        // Sets state back to 0, so every state-based dispatch becomes a no-op until a new player
        // starts.
        this.reset();
    }

    private void storeCurrentPosition() {
        if (this.state == 1) {
            this.storePosition(this.videoPlayer.getPosition());

        } else if (this.state == 2) {
            this.storePosition(this.streamPlayer.getPosition());

        } else if (this.state == 3) {
           this.storePosition(this.downloadPlayer.getPosition());
        }
    }

    /**
     * The && keeps the resume dialog from appearing until the connection check has passed. Types
     * 451 and 452 both use the stream player, with the audio or video url respectively.
     */
    private void startPlayback() {
        if (this.checkConnection() && this.checkResume()) {
            // Each branch also needs the media to offer that format; if none matches, state stays
            // 0 and no player is built, though showPlayer still runs.
            if (this.type == 453 && this.media.canPlayYoutube()) {
                this.state = 1;
                this.startVideo(this.media.youtube, this.resumeInfo.position, this.autoPlay, this.fullscreen);

            } else if (this.type == 451 && this.media.canPlayAudio()) {
                this.state = 2;
                this.startStream(this.title, this.media.image, this.type, this.media.audio, this.resumeInfo.position, this.autoPlay, this.fullscreen);

            } else if (this.type == 452 && this.media.canPlayVideo()) {
                this.state = 2;
                this.startStream(this.title, this.media.image, this.type, this.media.video, this.resumeInfo.position, this.autoPlay, this.fullscreen);

            } else if (this.type == 454) {
                this.state = 3;
                this.startDownload(this.title, this.media.gallery, this.resumeInfo.position, this.autoPlay, this.fullscreen);
            }
            this.showPlayer();
        }
    }
    
    /**
     * The slider is hidden before the layout is redone for the current orientation and the player
     * frame is made visible.
     */
    private void showPlayer() {
        Log.d("PlayerController", "show()");
        this.activity.manager.slider.hide();
        this.refresh(false);
        this.playerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of showPlayer: refresh(true) forces the portrait layout before the slider
     * returns.
     */
    private void hidePlayer() {
        Log.d("PlayerController", "hide()");
        this.playerLayout.setVisibility(View.GONE);
        this.activity.manager.actionBar.refreshIcons();
        this.refresh(true);
        this.activity.manager.slider.show();
    }

    public void stop() {
        Log.d("PlayerController", "stop()");
        this.releasePlayer();
        this.hidePlayer();
    }

    public void updateLayout(int orientation) {
        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) this.mainLayout.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) this.bottomLayout.getLayoutParams();
        
        // Anything other than landscape gets the stacked layout: the main layout sits above the
        // bottom frame, which spans the full width.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            mainParams.addRule(RelativeLayout.ABOVE, R.id.framelayout_bottom);
            bottomParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.playerLayout.setFixed(0);
        } else {
            // removeRule exists only from API 17; older versions clear the ABOVE rule by setting
            // its anchor to 0.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mainParams.removeRule(RelativeLayout.ABOVE);
            } else {
                mainParams.addRule(RelativeLayout.ABOVE, 0);
            }
            bottomParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // In landscape the YouTube player (state 1) gets setFixed(0) like portrait, while the
            // other players get setFixed(2).
            if (this.state != 1) {
               this.playerLayout.setFixed(2);
            } else {
                this.playerLayout.setFixed(0);
            }
        }
    }

    public void refresh(boolean hide) {
        Log.d("PlayerController", "refresh("+hide+")");
        // With hide set, the portrait layout is used whatever the real orientation.
        this.updateLayout(hide ? Configuration.ORIENTATION_PORTRAIT : this.orientation);
    }
    
    public void pause() {
        Log.d("PlayerController", "pause()");
        if (this.state == 1) {
            this.pauseVideo();
        } else if (this.state == 2) {
            this.pauseStream();
        } else if (this.state == 3) {
            this.pauseDownload();
        }
    }

    public void updateSurface(boolean fullscreen) {
        if (this.state == 1) {
            this.videoPlayer.setFullscreen(fullscreen);
        } else if (this.state == 2) {
            this.streamPlayer.setFullscreen(fullscreen);
        } else if (this.state == 3) {
            this.downloadPlayer.setFullscreen(fullscreen);
        }
    }

    public void resume() {
        Log.d("PlayerController", "resume()");
        if (this.state == 1) {
            this.resumeVideo();
        } else if (this.state == 2) {
            this.resumeStream();
        } else if (this.state == 3) {
            this.resumeDownload();
        }
    }

    /**
     * Needs an active player: reset() sets media to null.
     */
    public long getMediaId() {
        return this.media.id;
    }

    public boolean isActive() {
        return (this.state != 0);
    }

    /**
     * Returns false when no player is active (state 0).
     */
    public boolean isFullscreen() {
        boolean fullscreen = false;
        if (this.state == 1) {
            fullscreen = this.videoPlayer.isFullscreen();

        } else if (this.state == 2) {
            fullscreen = this.streamPlayer.isFullscreen();

        } else if (this.state == 3) {
            fullscreen = this.downloadPlayer.isFullscreen();
        }
        return fullscreen;
    }
    
    /**
     * Snapshots the controller before the stream-ready check. A paused player has its position
     * saved and is torn down, to be rebuilt by restoreFromRecycle; a playing one is only paused
     * and stays built. The log prints the negation of isPlaying.
     */
    public void suspendForRecycle() {
        Log.d("PlayerController", "recyclePause("+!this.isPlaying()+")");
        savedState = this.state;
        savedPlaying = this.isPlaying();
        savedMedia = this.media;
        savedTitle = this.title;
        savedType = this.type;
        savedFullscreen = this.isFullscreen();

        if (!this.isStreamReady()) {
            if (!savedPlaying) {
                this.storeCurrentPosition();
                this.stop();
            } else {
                this.pause();
            }
        }
    }
    
    /**
     * A player that was playing resumes only if it was fullscreen. One that was paused is rebuilt
     * through play() paused and as fullscreen as it was. With no snapshot the player area is
     * hidden.
     */
    public void restoreFromRecycle() {
        Log.d("PlayerController", "recycleResume("+(savedState != 0)+")");
        if(savedState != 0) {
            if (!this.isStreamReady()) {
                if (savedPlaying) {
                    if (savedFullscreen) {
                        this.resume();
                    }
                } else {
                    this.play(savedMedia, savedTitle, savedType, savedPlaying, savedFullscreen);
                }
            }
            // savedTitle is not cleared here; it is simply overwritten by the next suspend.
            savedState = 0;
            savedType = 0;
            savedMedia = null;
            savedFullscreen = false;
            savedPlaying = false;
        } else {
            this.hidePlayer();
        }
    }
    
    public boolean isPlaying() {
        boolean playing = false;
        if (this.state == 1) {
            playing = this.videoPlayer.isPlaying();

        } else if (this.state == 2) {
            playing = this.streamPlayer.isPlaying();

        } else if (this.state == 3) {
            playing = this.downloadPlayer.isPlaying();
        }
        return playing;
    }
    
    /**
     * Each test compares type with one code; type is 0 after reset, so with no player all four are
     * false.
     */
    public boolean isStreamType() {
        return type == 451;
    }
    
    public boolean isLiveType() {
        return type == 452;
    }
    
    public boolean isVodType() {
        return type == 453;
    }

    public boolean isDownloadType() {
        return type == 454;
    }
}
