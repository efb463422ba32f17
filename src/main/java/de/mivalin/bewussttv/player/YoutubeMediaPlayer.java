package de.mivalin.bewussttv.player;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.a.a.c;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.R;
import de.mivalin.bewussttv.dialog.DialogResultListener;
import de.mivalin.bewussttv.dialog.MessageDialog;

/**
 * Hosts the YouTube player fragment and forwards its events to a PlayerCallback. youTubePlayer
 * stays null until initialisation succeeds, so any control used before that does nothing.
 */
public class YoutubeMediaPlayer implements DialogInterface.OnCancelListener,
		c.b, c.c_2, c.d, c.e,
		DialogResultListener {

	private ActivityMain activity;
	private String videoId;
	private FragmentManager fragmentManager;
	private com.google.android.a.a.d mPlayerFragment;
	private PlayerCallback callback;
	private boolean autoPlay;
	private boolean fullscreen;
	private int position;
	private boolean stopped;
	private boolean ended;
	private c youTubePlayer;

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
		// A failure here is only logged. The object is still created, and youTubePlayer is then
		// never set.
		try {
			mPlayerFragment = new com.google.android.a.a.d();
			mPlayerFragment.a(" ", this);

			// add the fragment to the placeholder container
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(parent.getId(), mPlayerFragment);
			ft.commit();
		}
		catch (Exception e) {
			Log.e("MediaPlayerYoutube", "initialisation failed:", e);
		}

		// parent must not be null, even when the try block failed.
		Log.d("MediaPlayerYoutube", "vPlaceholder: "+parent+", Id: "+parent.getId());
	}

	@Override
	public void a() {
		Log.d("MediaPlayerYoutube", "onPlaying()");
		if (callback != null) {
			callback.onStateChanged(false);
		}
	}
	
	@Override
	public void a(int millis) {
		Log.d("MediaPlayerYoutube", "onSeekTo("+millis+")");
	}

    @Override
    public void onDialogResult(int requestCode, int dialogResult) {
        // 777 is the request code for both the library's error dialog and the MessageDialog, so a
        // result from either one arrives here.
        if (requestCode == 777) {
            if (callback != null) {
                callback.onError("");
            }
        }
    }

	@Override
	public void a(c.a errorReason){
		Log.d("MediaPlayerYoutube", "onError("+errorReason.toString()+")");

		// UNAUTHORIZED_OVERLAY is only logged and never reaches the callback.
		if (errorReason != c.a.UNAUTHORIZED_OVERLAY) {
			if (callback != null) {
				callback.onError(errorReason.toString());
			}
		}
	}

	@Override
	public void a(c.f provider, com.google.android.a.a.b errorReason) {
		Log.e("MediaPlayerYoutube", "onInitializationFailure('"+errorReason.toString()+"')");

		if (errorReason.a()) {

			// show the library's own error dialog where it offers one,
			// otherwise display a message for the result
			errorReason.a(activity, 777, this).show();

		}
		else {
			// Reasons not listed below keep this generic message.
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
		// This is sent in both branches, before any dialog is answered. A later dialog result for
		// 777 sends onError("") a second time.
		if (callback != null) {
			callback.onError("");
		}
	}

	@Override
	public void a(c.f provider, c player,
										   boolean wasRestored) {
		Log.d("MediaPlayerYoutube", "onInitializationSuccess()");

		// The listeners are registered before the video id is handed over, so this object is
		// already listening once loading begins.
		youTubePlayer = player;

		// set playback event listener
		youTubePlayer.a((c.b) this);

		// Applies the fullscreen state given to the constructor.
		youTubePlayer.a(fullscreen);
		
		// set fullscreen listener
		youTubePlayer.a((c.e) this);

		// set state change listener
		youTubePlayer.a((c.d) this);

		// hand the video id and start position to the player
		youTubePlayer.a(videoId, position);
	}
	
	@Override
	public void a(String tag){
		Log.d("MediaPlayerYoutube", "onLoaded('"+tag+"')");

		if (callback != null) {
			callback.onPrepared();
		}

		// Without autoPlay, the video is halted right after loading, using the same call that
		// pause() makes.
		if(!autoPlay){
			youTubePlayer.c();
		}
	}

	@Override
	public void a(boolean arg0) {
		Log.d("MediaPlayerYoutube", "onFullscreen("+arg0+")");
		// Keeps isFullscreen() in step with changes the player reports. setFullscreen() never
		// writes this field itself.
		fullscreen = arg0;
	}

	@Override
	public void b() {
		Log.d("MediaPlayerYoutube", "onPaused()");
		if (callback != null) {
			callback.onPaused(getPosition());
		}
	}

	@Override
	public void b(boolean arg0) {
		Log.d("MediaPlayerYoutube", "onBuffering()");
		if (callback != null) {
			callback.onReadyChanged(arg0);
		}
	}

	@Override
	public void c() {
		Log.d("MediaPlayerYoutube", "onStopped()");
		// The first call only sets the flag, and every later call reports a pause. Nothing in this
		// class clears stopped.
		if (stopped && (callback != null)) {
			callback.onPaused(getPosition());
		}
		else if(!stopped) {
			stopped = true;
		}
	}

    public void setFullscreen(boolean fullscreen) {
        if (youTubePlayer != null) {
		    youTubePlayer.a(fullscreen);
        }
    }

	@Override
	public void d() {
		Log.d("MediaPlayerYoutube", "onLoading()");
		if (callback != null) {
			callback.onBuffering();
		}
	}

	@Override
	public void e() {
		Log.d("MediaPlayerYoutube", "onAdStarted()");
		
	}
	
	@Override
	public void f() {
		Log.d("MediaPlayerYoutube", "onVideoStarted()");
		if (callback != null) {
			callback.onStateChanged(true);
		}
	}

	@Override
	public void g() {
		Log.d("MediaPlayerYoutube", "onVideoEnded()");
		// Marks the end so that stop() no longer reports a seek position.
		ended = true;
		if (callback != null) {
			callback.onCompleted(true, 0);
		}
	}

	/**
	 * Cancelling a dialog sends nothing, because onError("") was already sent when the failure was
	 * handled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Do nothing
	}
	
	public boolean isPlaying(){
		return (youTubePlayer != null) && youTubePlayer.d();
	}
	
	public int getPosition(){
		// Returns 0 before initialisation and after release.
		int pos = 0;
		if(youTubePlayer != null){
			pos = youTubePlayer.e();
		}

		Log.d("MediaPlayerYoutube", "position() = "+pos);
		return pos;
	}
	
	public void resume3(){
		Log.d("MediaPlayerYoutube", "resume()");
		if (youTubePlayer != null) {
			youTubePlayer.b();
		}
	}
	
	public void pause(){
		try
		{
			// Uses the same check as isPlaying(), so pausing a player that isn't playing does
			// nothing. IllegalStateException is logged and not rethrown.
			if ((youTubePlayer != null) && youTubePlayer.d()) {
				youTubePlayer.c();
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
			if ((youTubePlayer != null) && youTubePlayer.d()) {
				// The current position is passed to onProgress before halting, except after the video
				// has ended.
				if ((callback != null) && !ended) {
					callback.onProgress(getPosition());
				}
				youTubePlayer.c();
			}
		}
		catch(IllegalStateException e)
		{
			Log.e("MediaPlayerYoutube", "stop - IllegalStateException", e);
		}
	}

	public void release(){
		// A second call does nothing, because both fields are set to null.
		if (youTubePlayer != null) {
			youTubePlayer.a();
			youTubePlayer = null;
		}
		if (mPlayerFragment != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(mPlayerFragment);
			ft.commit();
			mPlayerFragment = null;
		}
	}

	public boolean isFullscreen() {
		return fullscreen;
	}
}
