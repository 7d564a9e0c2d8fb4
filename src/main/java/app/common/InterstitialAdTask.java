/*
 * Requests a banner ad into the given AdView and preloads an interstitial, which the caller can
 * show later through showInterstitial. doInBackground does no ad work itself: it posts one
 * Runnable to the handler, so SDK initialization, the banner request and the interstitial load run
 * on the handler's thread and finish after the task has returned. The interstitial field is shared
 * between the load callback, the content callback and showInterstitial: a successful load sets it,
 * and a failed load or a shown ad clears it. A stored long preference, read with the package name
 * as the preferences file, gates both loading and showing; the value zero or a missing key blocks
 * both. adsEnabled is toggled by pauseAds, resumeAds and the message callback that resumeAds hands
 * to a remote config fetch.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.util.StatusCheck;

import gmin.app.reservations.pht.free.R;

public class InterstitialAdTask extends AsyncTask {
    Activity activity;
    Handler handler;
    private AdView adView;
    /**
     * Null until a load succeeds, and again after a failed load or once the ad has been shown;
     * showInterstitial checks it before anything else.
     */
    private InterstitialAd interstitial;
    /**
     * Starts true; pauseAds, resumeAds and messageCallback are the only writers.
     */
    private boolean adsEnabled = true;


    /**
     * Only stores references; no ad is requested until the task is executed and its posted
     * Runnable runs.
     */
    public InterstitialAdTask(Activity activity, Handler handler, AdView adView) {

        this.activity = activity;
        this.adView = adView;
        this.interstitial = null;
        this.handler = handler;



        LinearLayout ll = (LinearLayout)activity.findViewById(R.id.content_A_ll);
        LinearLayout ll2 = (LinearLayout)activity.findViewById(R.id.content_B_ll);

    }

    @Override
    protected void onPreExecute() {

    }


    @Override
    protected Integer doInBackground(Object... params) {



        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Initialization is started but not awaited, because the completion listener is
                // empty; the requests below go out straight after it.
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {

                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });

                AdConsentManager adConsentManager = new AdConsentManager();
                StatusCheck.check(activity);

                // Without an AdView only the banner step is skipped; the interstitial load further
                // down still runs.
                if(InterstitialAdTask.this.adView!=null) {
                    InterstitialAdTask.this.adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }
                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdOpened() {

                            super.onAdOpened();
                        }

                    });

                    try {

                        com.google.android.gms.ads.AdRequest adRequest = adConsentManager.createAdRequest(activity);

                        // A null request skips the banner load. Any exception while the request is
                        // built or loaded is swallowed, so the interstitial step still runs.
                        if (adRequest != null) {
                            InterstitialAdTask.this.adView.loadAd(adRequest);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                try {

                    // A separate request is built for the interstitial, and it is loaded only when
                    // the stored long is nonzero; with the key absent, the default 0 blocks the
                    // load.
                    com.google.android.gms.ads.AdRequest adRequest = adConsentManager.createAdRequest(activity);
                    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    if (adRequest != null && prefs.getLong(activity.getString(R.string.FCMRC_CMTX_7117), 0) != 0) {

                        InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                // With the field null, showInterstitial returns 1 until a later
                                // load succeeds.
                                interstitial = null;
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                interstitial = interstitialAd;
                                // The content callback is attached before the ad can be shown, so
                                // the dismiss and show events below are always delivered to it.
                                interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                                    @Override
                                    public void onAdDismissedFullScreenContent() {

                                        if(activity != null){

                                            try {

                                                // Once onAdDismissedFullScreenContent() fires, the activity is finished
                                                // 600 ms later on the handler.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.finish();
                                                    }
                                                }, 600);

                                            } catch (Exception e) {
                                            }

                                        }

                                    }
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {


                                    }
                                    @Override
                                    public void onAdShowedFullScreenContent() {

                                        // Cleared as soon as the ad is on screen, so a later
                                        // showInterstitial call returns 1 instead of showing the
                                        // same ad again.
                                        interstitial = null;
                                    }
                                });
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                }
            }

        });



        return 1;
    }


    /**
     * Only clears the flag; an interstitial that is already loaded stays in the field.
     */
    public void pauseAds(){

        this.adsEnabled = false;

    }

    /**
     * The flag is set at once, and the fetch then receives messageCallback, which turns the flag
     * off again if it is handed a message whose arg1 is 0.
     */
    public void resumeAds(){

        this.adsEnabled = true;

        RemoteConfigHelper remoteConfigHelper = new RemoteConfigHelper();
        remoteConfigHelper.fetchRemoteConfig(activity, messageCallback);


    }

    /**
     * arg1 0 disables and 1 enables; any other value leaves the flag unchanged, and a null message
     * returns early with no change. The callback returns false in every case.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(msg == null)
                return false;

            if(msg.arg1 == 0)
            {


                adsEnabled = false;

            }
            else if(msg.arg1 == 1){


                adsEnabled = true;

            }

            if(adsEnabled)
            {

            }

            return false;
        }
    };

    /**
     * Returns 0 once show has been called and 1 otherwise: no interstitial loaded, no activity, a
     * stored value of zero or a missing key, or an exception while reading the preference or
     * showing.
     */
    public int showInterstitial(){

        if (interstitial != null  && activity != null) {


            try {

                SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                // The same preference gate as the load is checked again, so a value set to zero
                // after the ad loaded still blocks showing.
                if(prefs.getLong(activity.getString(R.string.FCMRC_CMTX_7117), 0) != 0)
                {

                    interstitial.show(activity);
                    return 0;

                }

            }
            catch (Exception e)
            {
            }

        }

        return 1;
    }



}
