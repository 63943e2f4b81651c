package com.rallabex.puzzleapps

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import app.puzzle.AdCategory
import app.puzzle.AdConfig
import app.puzzle.AppUtils
import app.puzzle.PuzzleItem
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.rallabex.fineartpuzzlegamesfree.R
import java.util.Date

const val LOG_TAG_BASE = "BaseApplication"

//A central place for accessing ads or data related to puzzle
open class BaseApplication: MultiDexApplication(), Application.ActivityLifecycleCallbacks {
    private var currentActivity: Activity? = null

    private lateinit var appOpenAdManager: AppOpenAdManager

    companion object {
        var interstitialAd: InterstitialAd? = null
        var puzzleItems: ArrayList<PuzzleItem> =
            ArrayList()

        class InterstitialLoadCallback : InterstitialAdLoadCallback(){
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                Log.d(LOG_TAG_BASE, "onAdLoaded: INTERSTITIAL FAILED TO LOAD")
                // The reference is shared through the companion, so a failed load clears it for
                // every caller.
                interstitialAd = null
            }

            override fun onAdLoaded(interstitial: InterstitialAd) {
                super.onAdLoaded(interstitial)
                Log.d(LOG_TAG_BASE, "onAdLoaded: INTERSTITIAL LOADED")
                interstitialAd = interstitial
            }
        }

        /** Request an ad */
        fun loadInterstitialAd(context: Context) {
            //Load interstitial ad
            if(interstitialAd != null){
                Log.d(LOG_TAG_BASE, "Interstitial is not null, aborting load...")
                return
            }

            val adRequest = AdRequest.Builder().build()

            InterstitialAd.load(
                context,
                context.getString(R.string.interstitial_ad_id),
                adRequest, InterstitialLoadCallback()
            )
        }

        /**
         * Shows the interstitial ad on every second return to the main activity.
         * returns true if the interstitial ad is shown.
         */
        fun showInterstitialIfNeeded(
            context: Activity
        ): Boolean {
            val noOfGetBackToMainActivity = AppUtils.getPlayCount(context)
            Log.d(LOG_TAG_BASE, "showInterstitialIfNeeded: noOfGetBackToMainActivity = $noOfGetBackToMainActivity")
            // The ad is shown only on even counts, including 0. Counts 0, 2 and 4 show it, while 1
            // and 3 do not.
            return if (interstitialAd != null && noOfGetBackToMainActivity % 2 == 0) {
                interstitialAd?.show(context)
                Log.d(LOG_TAG_BASE, "showInterstitialIfNeeded: INTERSTITIAL NEEDS TO BE SHOWN")
                true
            } else {
                Log.d(LOG_TAG_BASE, "showInterstitialIfNeeded: INTERSTITIAL WILL NOT BE SHOWN")
                false
            }
        }
    }

    fun releaseAds(){
        interstitialAd = null
        // Resetting the count makes the next check see 0, which is even, so a loaded interstitial
        // would be shown then.
        AppUtils.resetPlayCount(this)
        // This drops only the held ad and leaves the loading and showing flags as they are.
        appOpenAdManager.clearAppOpenAd()
    }

    fun loadAppOpenAd(activity: Activity, callback: AppUtils.Callback?) {
        appOpenAdManager.loadAd(activity, callback)
    }

    fun showAppOpenAd(activity: Activity, onShowAdCompleteListener: AdShowCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener)
    }

    /**
     * AppOpenAdManager class is used to load and display the app open ad.
     */
    private inner class AppOpenAdManager {
        private var appOpenAd: AppOpenAd? = null
        private var isLoading = false
        private var isShowing = false

        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.  */
        private var loadTimeMillis: Long = 0

        /**
         * Load an ad.
         *
         * @param context the context of the activity that loads the ad
         */
        fun loadAd(context: Context, callback: AppUtils.Callback?) {
            // Do not load ad if there is an unused ad or one is already loading.
            Log.d(LOG_TAG_BASE, "loadOpenAppAd: STARTED")
            // If an ad is already loading, this call's callback is dropped and only the callback
            // of the running load is invoked. If a fresh ad is already held, the callback runs at
            // once and nothing is loaded.
            if (isLoading || isAdAvailable()) {
                if(!isLoading && isAdAvailable()) callback?.run()
                Log.d(
                    LOG_TAG_BASE,
                    "loadAd: isLoadingAd || isAdAvailable() = ${isLoading || isAdAvailable()}" +
                            " RETURN"
                )
                return
            }
            isLoading = true
            val request: AdRequest = AdRequest.Builder().build()
            AppOpenAd.load(
                context,
                context.getString(R.string.open_app_ad_id),
                request,
                if(resources.getString(R.string.orientation) == "landscape") AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Called when an app open ad has loaded.
                        Log.d(LOG_TAG_BASE, "onOpenAppAdLoaded.")
                        appOpenAd = ad
                        isLoading = false
                        loadTimeMillis = Date().time
                        callback?.run()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Called when an app open ad has failed to load.
                        Log.d(LOG_TAG_BASE, "onOpenAppFailedToLoad: ${loadAdError.message}")
                        // The callback runs on failure as well as success, so it only signals that
                        // loading has ended, not that an ad exists.
                        isLoading = false
                        callback?.run()
                    }
                })
        }

        fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: AdShowCompleteListener) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowing) {
                Log.d(LOG_TAG_BASE, "The app open ad is already showing.")
                return
            }

            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable()) {
                Log.d(LOG_TAG_BASE, "The app open ad is not ready yet.")
                // The listener is notified before loading so the caller can continue without
                // waiting for a new ad.
                onShowAdCompleteListener.onComplete()
                loadAd(activity, null)
                return
            }
            Log.d(LOG_TAG_BASE, "Will show ad.")
            appOpenAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {

                    // Called when fullscreen content is dismissed.
                    // Set the reference to null so isAdAvailable() returns false.
                    appOpenAd = null
                    // Clearing the flag lets the next show attempt proceed and lets
                    // onActivityStarted track activities again.
                    setShowingAd(false)
                    Log.d(LOG_TAG_BASE, "on APPOpenAd DismissedFullScreenContent.")
                    onShowAdCompleteListener.onComplete()
                    loadAd(activity, null)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    // Set the reference to null so isAdAvailable() returns false.
                    appOpenAd = null
                    setShowingAd(false)
                    Log.d(LOG_TAG_BASE, "onAdFailedToShowFullScreenContent: ${adError.message}")
                    onShowAdCompleteListener.onComplete()
                    loadAd(activity, null)
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(LOG_TAG_BASE, "onAdShowedFullScreenContent.")
                }
            })
            // This is set before showing so that onActivityStarted skips the ad's own activity
            // when recording currentActivity.
            isShowing = true
            appOpenAd!!.show(activity)
        }

        /** Check if ad exists and can be shown.  */
        private fun isAdAvailable(): Boolean {
            // An ad counts as usable for four hours after it loads. For example, one loaded at
            // 09:00 is shown at 12:59 but not at 13:00, so a new load is needed.
            return appOpenAd != null && wasLoadTimeLessThan(4)
        }

        /** Check if ad was loaded less than n hours ago.  */
        private fun wasLoadTimeLessThan(numHours: Long): Boolean {
            val dateDifference = Date().time - loadTimeMillis
            // 3,600,000 ms is one hour, so four hours is 14,400,000 ms.
            val numMilliSecondsPerHour: Long = 3600000
            return dateDifference < numMilliSecondsPerHour * numHours
        }

        fun clearAppOpenAd(){
            appOpenAd = null
        }
        fun isShowingAd(): Boolean = isShowing

        fun setShowingAd(showing: Boolean){
            isShowing = showing
        }
    }

    /**
     * Called when the app open ad flow is finished.
     */
    interface AdShowCompleteListener {
        fun onComplete()
    }

    /** ActivityLifecycleCallback methods.  */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // An ad activity is started when an ad is showing, which could be AdActivity class from Google
        // SDK or another activity class implemented by a third party mediation partner. Updating the
        // currentActivity only when an ad is not showing will ensure it is not an ad activity, but the
        // one that shows the ad.
        if (!appOpenAdManager.isShowingAd()) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Log.d(LOG_TAG_BASE, "onCreate: App is created")

        // This must be assigned before any lifecycle callback or ad method runs, because reading
        // the lateinit property earlier throws.
        appOpenAdManager = AppOpenAdManager()
        registerActivityLifecycleCallbacks(this)
        // Read the saved category, CATEGORY1 by default
        val selectedCategory = AdConfig.getPreference(
            this,
            AdConfig.getPrefsName(),
            AdConfig.getCategoryKey(),
            AdCategory.CATEGORY1.ordinal
        ) as Int
        loadInterstitialAd(applicationContext)
    }

    override fun onTerminate() {
        super.onTerminate()
        Log.d(LOG_TAG_BASE, "onTerminate: APP IS TERMINATED")
    }
}
