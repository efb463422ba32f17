/*
 * Loads and shows full-screen AdMob interstitials on a schedule kept as a timestamp in the default
 * SharedPreferences under a device key. showIfAllowed is called with the current page: from an
 * idle state it starts a load, otherwise it shows a loaded ad when isAllowed passes. The
 * AdListener callbacks move state along and push the next allowed time forward, and an option flag
 * in the app data turns ads off.
 */
package de.mivalin.bewussttv.control;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import de.mivalin.bewussttv.ActivityMain;
import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.ui.AppUtils;

public class InterstitialController extends AdListener {

    private InterstitialAd interstitial;
    /**
     * 0 and -1 allow a new load; 1 is set when a load starts; isShowing is true only at 3.
     */
    private int state;

    private ActivityMain activity;

    public InterstitialController(ActivityMain main) {
        activity = main;

        state = 0;

        MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");

        interstitial = new InterstitialAd(activity);

        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitial.setAdListener(this);

        scheduleFirst();
    }

    private void saveNextTime(int offset) {
        int nextInterstitialTime = AppUtils.getTimestamp();

        // Other offsets add nothing, so the stored time is simply now. Example: a click calls
        // saveNextTime(3), so the next ad is allowed 43200 seconds later.
        switch(offset) {
            case 1: nextInterstitialTime += 2 * 60 * 60; // 2h
                break;
            case 2: nextInterstitialTime += 6 * 60 * 60; // 6h
                break;
            case 3: nextInterstitialTime += 12 * 60 * 60; // 12h
                break;
            case 0: nextInterstitialTime += 15 * 60; // 15min
                break;
            default:
                break;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putInt(AppConfig.deviceKey("interstitial"), nextInterstitialTime);
        editor.apply();
    }

    private void scheduleFirst() {
        // A stored 0 means no time was saved yet, so the first run waits 15 minutes before any ad.
        if(getNextTime() == 0) saveNextTime(0);
    }

    private int getNextTime() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt(
                AppConfig.deviceKey("interstitial"), 0);
    }

    private void showIfReady() {
        if(canShow()) {
            state = 1;
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    private boolean canShow() {
        // Loading may start up to an hour before the next allowed time, so an ad can already be
        // loaded when showing becomes allowed.
        return !AppConfig.appData.hasOptionA() && !interstitial.isLoading() && !interstitial.isLoaded()
                && getNextTime() < AppUtils.getTimestampPlus(60 * 60);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        state = 2;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);

        Log.e("InterstitialController", "onAdFailedToLoad(" + errorCode + ")");

        // A failed load is retried no sooner than 15 minutes later, and state -1 lets the next
        // showIfAllowed start that load.
        saveNextTime(0);
        state = -1;
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();

        // Opening pushes the next ad two hours out; a click or leaving the app afterwards pushes
        // it to twelve hours.
        saveNextTime(1);
        state = 3;
    }

    public void showIfAllowed(int page) {
        // States 0 and -1 only start a load; once onAdLoaded has set state 2, a later call shows
        // the ad if isAllowed passes.
        if(state == 0 || state == -1)
            showIfReady();
        else if(isAllowed(page))
            interstitial.show();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();

        state = 0;
    }

    public boolean isAllowed(int page) {
        // Ads show only on page 10, once the stored time has passed, when one is loaded and while
        // the player is not active.
        return !AppConfig.appData.hasOptionA()
                && page == 10
                && getNextTime() < AppUtils.getTimestamp()
                && interstitial.isLoaded()
                && !activity.manager.player.isActive();
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();

        saveNextTime(3);
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();

        saveNextTime(3);
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();

    }

    public boolean isShowing() {
        return state == 3;
    }
}
