/*
 * Embeds a PlayerFragment in a caller-given container and relays its playback events to a
 * PlayerCallback. The constructor packs the start settings into the fragment's arguments,
 * registers this object as the fragment's listener, and swaps the fragment into the container.
 * Control and query methods forward to the fragment while it exists. After release() clears the
 * reference, controls do nothing and queries return 0 or false. Events come back through the
 * PlaybackListener methods, which turn them into callback calls, each skipped when callback is
 * null.
 */
package de.mivalin.bewussttv.player;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.fragment.PlayerFragment;

public class ExoPlayerMediaPlayer implements PlaybackListener {

    /**
     * Kept so release() can remove the fragment with the same manager that added it.
     */
    private FragmentManager fragmentManager;
    /**
     * Null after release(); every method checks it before use.
     */
    private PlayerFragment fragment;
    /**
     * May be null; each event handler checks it before calling.
     */
    private PlayerCallback callback;

    @SuppressWarnings("ResourceType")
    public ExoPlayerMediaPlayer(ActivityMain activity, PlayerCallback callback, ViewGroup container, String title, long image, int type, String url, int position, boolean playing, boolean fullscreen) {
        this.callback = callback;

        fragmentManager = activity.getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("type", type);
        args.putBoolean("autoPlay", playing);
        args.putBoolean("fullscreen", fullscreen);
        args.putInt("position", position);
        args.putLong("image", image);

        // An empty title falls back to the url, e.g. title "" with url "x" gives the fragment the
        // title "x".
        if (title.isEmpty()) {
            args.putString("title", url);
        }
        else {
            args.putString("title", title);
        }

        fragment = new PlayerFragment();
        fragment.setArguments(args);
        // Routes the fragment's playback events to the PlaybackListener methods below.
        fragment.setCallback(this);

        // replace() takes out whatever fragment sits in the container, so a previous player's view
        // is swapped out. commit() only schedules the change, so the fragment is not attached yet
        // when the constructor returns.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        //noinspection ResourceType
        ft.replace(container.getId(), fragment);
        ft.commit();
    }

    @Override
    public void onStarted() {
        Log.d("MediaPlayerExoPlayer", "onStarted()");
        // A start is reported as onStateChanged(true), while onPlaying reports false.
        if (callback != null) {
            callback.onStateChanged(true);
        }
    }

    @Override
    public void onSeekTo(int to) {
        // Seeks are only logged and not passed to the callback.
        Log.d("MediaPlayerExoPlayer", "onSeekTo("+to+")");
    }

    @Override
    public void onError(String error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (fragment != null) {
            fragment.setPlayerFullscreen(fullscreen);
        }
    }

    @Override
    public void onEnded() {
        Log.d("MediaPlayerExoPlayer", "onEnded()");
        if (callback != null) {
            // The end of playback is always reported with repeat true and position 0.
            callback.onCompleted(true, 0);
        }
    }

    @Override
    public void onPlaying() {
        Log.d("MediaPlayerExoPlayer", "onPlaying()");
        if (callback != null) {
            callback.onStateChanged(false);
        }
    }

    /**
     * Both onPaused and onStopped report a pause at the current position.
     */
    @Override
    public void onPaused() {
        Log.d("MediaPlayerExoPlayer", "onPaused()");
        if (callback != null) {
            callback.onPaused(getPosition());
        }
    }

    @Override
    public void onStopped() {
        Log.d("MediaPlayerExoPlayer", "onStopped()");
        if (callback != null) {
            callback.onPaused(getPosition());
        }
    }

    public void stop() {
        if (fragment != null) {
            fragment.stop();
        }
    }

    public int getPosition() {
        // Returns 0 after release(), the same value as a position at the very start.
        return (fragment != null) ? fragment.getCurrentPosition() : 0;
    }

    public void release() {
        // The fragment is removed even while it is still buffering, so it cannot play on unseen.
        if (fragment != null) {

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.commit();
            // Clearing the reference makes a second release() a no-op and turns off every other
            // control.
            fragment = null;
        }
    }

    public void play() {
        if (fragment != null) {
            fragment.play();
        }
    }

    public void pause() {
        if (fragment != null) {
            fragment.pause();
        }
    }

    public boolean isPlaying() {
        return (fragment != null) && fragment.isPlaying();
    }

    public boolean isFullscreen() {
        return (fragment != null) && fragment.isPlayerFullscreen();
    }

    public boolean isActive() {
        // Asks the fragment whether live playback is running; false after release().
        return (fragment != null) && fragment.isLivePlaying();
    }
}
