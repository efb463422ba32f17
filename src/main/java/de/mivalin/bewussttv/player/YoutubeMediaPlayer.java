/*
 * Wraps a YouTubePlayerSupportFragment behind a PlayerCallback. The constructor stores the start
 * settings, places the fragment in the container and starts asynchronous initialization with this
 * object as the listener. On success, the player is kept and this object is registered for
 * playback, fullscreen and state events. The video is then loaded at the stored position, and
 * onLoaded pauses it if autoPlay is false. Until then youTubePlayer is null and the controls do
 * nothing. A failed initialization shows a dialog and reports an empty error string. release()
 * frees the player and removes the fragment.
 */
package de.mivalin.bewussttv.player;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.dialog.DialogResultListener;
import de.mivalin.bewussttv.dialog.MessageDialog;

public class YoutubeMediaPlayer implements DialogInterface.OnCancelListener,
		YouTubePlayer.PlaybackEventListener, YouTubePlayer.OnInitializedListener,
		YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.OnFullscreenListener,
		DialogResultListener {

	/**
	 * Used as the context for the error dialogs.
	 */
	private ActivityMain activity;
	private String videoId;
	private FragmentManager fragmentManager;
	private YouTubePlayerSupportFragment mPlayerFragment;
	private PlayerCallback callback;
	private boolean autoPlay;
	/**
	 * Set from the constructor, then updated by onFullscreen, so isFullscreen() returns the
	 * player's last reported state.
	 */
	private boolean fullscreen;
	/**
	 * Start time in milliseconds, handed to loadVideo once initialization succeeds.
	 */
	private int position;
	/**
	 * The first onStopped only sets this flag, and later ones report a pause.
	 */
	private boolean stopped;
	private boolean ended;
	/**
	 * Null until onInitializationSuccess and again after release().
	 */
	private YouTubePlayer youTubePlayer;

	public YoutubeMediaPlayer(ActivityMain activity, PlayerCallback callback, ViewGroup parent, String videoId,
							  int position, boolean autoPlay, boolean fullscreen){
		this.activity = activity;
		this.fragmentManager = activity.getSupportFragmentManager();

		this.callback = callback;
		
		this.autoPlay = autoPlay;
		this.fullscreen = fullscreen;
		this.position = position;

		// set video id
		this.videoId = videoId;

		youTubePlayer = null;
		stopped = false;
		ended = false;
		// An exception from creating, initializing or committing is only logged, which leaves
		// youTubePlayer null so the controls do nothing.
		try {
			mPlayerFragment = new YouTubePlayerSupportFragment();
			// The result arrives later through onInitializationSuccess or onInitializationFailure
			// on this object.
			mPlayerFragment.initialize(" ", this);

			// add the fragment to the placeholder container
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(parent.getId(), mPlayerFragment);
			ft.commit();
		}
		catch (Exception e) {
			Log.e("MediaPlayerYoutube", "initialisation failed:", e);
		}

		Log.d("MediaPlayerYoutube", "vPlaceholder: "+parent+", Id: "+parent.getId());
	}

	@Override
	public void onPlaying() {
		Log.d("MediaPlayerYoutube", "onPlaying()");
		if (callback != null) {
			// Playing maps to onStateChanged(false) and onVideoStarted maps to true, as in the
			// other players.
			callback.onStateChanged(false);
		}
	}
	
	@Override
	public void onSeekTo(int millis) {
		Log.d("MediaPlayerYoutube", "onSeekTo("+millis+")");
	}

    @Override
    public void onDialogResult(int requestCode, int dialogResult) {
        // Only 777, the request code the error dialogs in onInitializationFailure are created
        // with, leads to an empty error report. Other codes are ignored.
        if (requestCode == 777) {
            if (callback != null) {
                callback.onError("");
            }
        }
    }

	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason){
		Log.d("MediaPlayerYoutube", "onError("+errorReason.toString()+")");

		// UNAUTHORIZED_OVERLAY is only logged. Every other reason reaches the callback as its
		// toString() text.
		if (errorReason != YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY) {
			if (callback != null) {
				callback.onError(errorReason.toString());
			}
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		Log.e("MediaPlayerYoutube", "onInitializationFailure('"+errorReason.toString()+"')");

		// Recoverable failures use the library's own dialog. Any other reason is mapped to a
		// message, and reasons missing from the switch keep message_yte_error.
		if (errorReason.isUserRecoverableError()) {

			// show the library's own error dialog where it offers one,
			// otherwise display a message for the result
			errorReason.getErrorDialog(activity, 777, this).show();

		}
		else {
			int detailId = R.string.message_yte_error;
			switch (errorReason) {
				case NETWORK_ERROR:
					detailId = R.string.message_yte_network_error;
					break;
				case INTERNAL_ERROR:
					detailId = R.string.message_yte_internal_error;
					break;
				case SERVICE_INVALID:
					detailId = R.string.message_yte_service_invalid;
					break;
				case SERVICE_MISSING:
					detailId = R.string.message_yte_service_missing;
					break;
				case SERVICE_DISABLED:
					detailId = R.string.message_yte_service_disabled;
					break;
				case DEVELOPER_KEY_INVALID:
					detailId = R.string.message_yte_key_invalid;
					break;
				case ERROR_CONNECTING_TO_SERVICE:
					detailId = R.string.message_yte_connecting_to_service;
					break;
				case INVALID_APPLICATION_SIGNATURE:
					detailId = R.string.message_yte_invalid_app_signature;
					break;
				case CLIENT_LIBRARY_UPDATE_REQUIRED:
					detailId = R.string.message_yte_lib_update_required;
					break;
				case SERVICE_VERSION_UPDATE_REQUIRED:
					detailId = R.string.message_yte_vers_update_required;
					break;
			}

            MessageDialog dialog = new MessageDialog(activity, this, 777);
            dialog.setTitle(R.string.title_yt_error);
            dialog.setContent(detailId);
            dialog.setPositiveText(R.string.title_close);
            dialog.show();
		}
		// This runs after either dialog is shown. A later dialog result with code 777 reports
		// another empty error.
		if (callback != null) {
			callback.onError("");
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
										   boolean wasRestored) {
		Log.d("MediaPlayerYoutube", "onInitializationSuccess()");

		// Storing the player makes the control methods work.
		youTubePlayer = player;

		// set playback event listener
		youTubePlayer.setPlaybackEventListener(this);

		youTubePlayer.setFullscreen(fullscreen);
		
		// set fullscreen listener
		youTubePlayer.setOnFullscreenListener(this);

		// set state change listener
		youTubePlayer.setPlayerStateChangeListener(this);

		// hand the video id and start position to the player
		youTubePlayer.loadVideo(videoId, position);
	}
	
	@Override
	public void onLoaded(String tag){
		Log.d("MediaPlayerYoutube", "onLoaded('"+tag+"')");

		if (callback != null) {
			callback.onPrepared();
		}

		// loadVideo starts playback by itself, so with autoPlay false the video is paused as soon
		// as it has loaded.
		if(!autoPlay){
			youTubePlayer.pause();
		}
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
		Log.d("MediaPlayerYoutube", "onFullscreen("+isFullscreen+")");
		// Keeps the flag in step with changes made inside the player, such as the user toggling
		// fullscreen.
		fullscreen = isFullscreen;
	}

	@Override
	public void onPaused() {
		Log.d("MediaPlayerYoutube", "onPaused()");
		if (callback != null) {
			// The position is reported in milliseconds.
			callback.onPaused(getPosition());
		}
	}

	@Override
	public void onBuffering(boolean isBuffering) {
		Log.d("MediaPlayerYoutube", "onBuffering()");
		if (callback != null) {
			callback.onBufferingChanged(isBuffering);
		}
	}

	@Override
	public void onStopped() {
		Log.d("MediaPlayerYoutube", "onStopped()");
		// The first stop after construction is swallowed. From the second one on, each reports
		// onPaused with the current position.
		if (stopped && (callback != null)) {
			callback.onPaused(getPosition());
		}
		else if(!stopped) {
			stopped = true;
		}
	}

    public void setFullscreen(boolean fullscreen) {
        // Before initialization the request is dropped. The field changes only when onFullscreen
        // reports back.
        if (youTubePlayer != null) {
		    youTubePlayer.setFullscreen(fullscreen);
        }
    }

	@Override
	public void onLoading() {
		Log.d("MediaPlayerYoutube", "onLoading()");
		if (callback != null) {
			// Loading is reported as onBuffering() with no argument.
			callback.onBuffering();
		}
	}

	@Override
	public void onAdStarted() {
		// Ads are only logged.
		Log.d("MediaPlayerYoutube", "onAdStarted()");
		
	}
	
	@Override
	public void onVideoStarted() {
		Log.d("MediaPlayerYoutube", "onVideoStarted()");
		if (callback != null) {
			callback.onStateChanged(true);
		}
	}

	@Override
	public void onVideoEnded() {
		Log.d("MediaPlayerYoutube", "onVideoEnded()");
		// Marks the end so that stop() no longer reports the position through onProgress.
		ended = true;
		if (callback != null) {
			// The end is reported with repeat true and position 0, as in the other players.
			callback.onCompleted(true, 0);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Do nothing
	}
	
	public boolean isPlaying(){
		return (youTubePlayer != null) && youTubePlayer.isPlaying();
	}
	
	public int getPosition(){
		int pos = 0;
		if(youTubePlayer != null){
			// Milliseconds from the player; 0 before initialization or after release().
			pos = youTubePlayer.getCurrentTimeMillis();
		}

		Log.d("MediaPlayerYoutube", "position() = "+pos);
		return pos;
	}
	
	public void resume(){
		Log.d("MediaPlayerYoutube", "resume()");
		if (youTubePlayer != null) {
			youTubePlayer.play();
		}
	}
	
	public void pause(){
		try
		{
			// The player is paused only while it is playing. An IllegalStateException from the
			// player is logged and not rethrown.
			if ((youTubePlayer != null) && youTubePlayer.isPlaying()) {
				youTubePlayer.pause();
			}
		}
		catch(IllegalStateException e)
		{
			Log.e("MediaPlayerYoutube", "pause - IllegalStateException", e);
		}
	}
	
	public void stop(){
		try
		{
			// The player is paused, not stopped, and only while it is playing, so onProgress fires
			// only in that case.
			if ((youTubePlayer != null) && youTubePlayer.isPlaying()) {
				// The current position is passed to onProgress before halting, except after the video
				// has ended.
				if ((callback != null) && !ended) {
					callback.onProgress(getPosition());
				}
				youTubePlayer.pause();
			}
		}
		catch(IllegalStateException e)
		{
			Log.e("MediaPlayerYoutube", "stop - IllegalStateException", e);
		}
	}

	public void release(){
		if (youTubePlayer != null) {
			// Clearing the reference makes the controls do nothing and lets a second release()
			// skip this step.
			youTubePlayer.release();
			youTubePlayer = null;
		}
		if (mPlayerFragment != null) {
			// Removes the fragment from the container. Clearing the reference makes a repeat call
			// a no-op.
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(mPlayerFragment);
			ft.commit();
			mPlayerFragment = null;
		}
	}

	public boolean isFullscreen() {
		// Returns the stored flag rather than querying the player.
		return fullscreen;
	}
}
