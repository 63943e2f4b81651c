/*
 * Runs the launch screen: it installs the system splash screen, plays a loading animation and
 * requests user consent. Then it initializes the ads SDK once, either from the consent callback or
 * at once if consent already allows ads. The start button appears when the app-open ad load
 * callback fires or after an 8 second timer, whichever comes first, and the `navigationStarted`
 * flag lets only one of them act. Tapping the button shows the app-open ad; when that completes,
 * it starts an interstitial load, opens `MainActivity` and finishes.
 */
package com.rallabex.puzzleapps

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import consent.ConsentHelper
import consent.FormError
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.MobileAds
import com.inmobi.sdk.InMobiSdk
import com.rallabex.fineartpuzzlegamesfree.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import app.puzzle.AdConfig
import app.puzzle.AppUtils
import common.ConsentManager
import databinding.ActivityStartBinding

class StartActivity : AppCompatActivity() {
    private lateinit var binding: ActivityStartBinding
    /**
     * Set by the first `showStartButton` call, so the timer and the ad callback cannot both reveal
     * the button.
     */
    private val navigationStarted = AtomicBoolean(false)
    /**
     * Set by the first `initializeMobileAdsSdk` call, because `onCreate` can reach that method
     * twice.
     */
    private val adsInitStarted = AtomicBoolean(false)
    private val gdprConsentKey = "IABTCF_gdprApplies"


    private fun initializeMobileAdsSdk() {
        // `getAndSet` returns the old value, so only the first caller gets past this check and
        // later calls return here.
        if (adsInitStarted.getAndSet(true)) {
            return
        }

        // Start initialize here
        showLoadingAnimation()
        MobileAds.initialize(this) { initializationStatus ->
        }

        val consent = JSONObject()
        try {
            consent.put(
                InMobiSdk.IM_GDPR_CONSENT_AVAILABLE,
                ConsentHelper.getInstance(applicationContext).consentStatus == ConsentHelper.OBTAINED
            )
            consent.put(
                "gdpr",
                PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt(gdprConsentKey, 0)
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // callback in 8 seconds
        (MainScope()).launch {
            // This is a fallback after 8000 ms in case the ad callback is slow or never comes. If
            // the callback already revealed the button, the guard in `showStartButton` makes this
            // call do nothing.
            delay(8000)
            Log.d("appdebug", "startAnimationAndLoadAds: Ad loading time is GREATER that MAX_AD_LOADING_TIME")
            showStartButton()
        }

        // load ad, callback function will be called too
        (this.application as? BaseApplication)?.loadAppOpenAd(this,
            object : AppUtils.Callback {
                override fun run(){
                    // The ad callback can arrive after the user has left the screen, and then the
                    // button is not shown.
                    if (!isFinishing) {
                        Log.d("appdebug", "openAdFinished: Callback called")
                        showStartButton()
                    }
                }
            }
        )
    }


    fun showStartButton() {
        if (navigationStarted.getAndSet(true)) {
            return
        }

        // The flag has already been set here, so if the activity is finishing, no later call will
        // reveal the button.
        if (isFinishing) {
            return
        }

        binding.startButton.visibility = View.VISIBLE
        hideLoadingAnimation()
    }


    fun showLoadingAnimation() {
        // Playback is started only when idle, so repeated calls do not restart the animation from
        // the beginning.
        if (!binding.animationView.isAnimating) {
            val animationView: LottieAnimationView = findViewById(R.id.animationView)
            animationView.playAnimation()
        }

        binding.loadingLayout.visibility = View.VISIBLE
        binding.animationView.visibility = View.VISIBLE
    }

    fun hideLoadingAnimation() {
        // Hiding `loadingLayout` hides the animation with it, even though `animationView` itself
        // keeps its visibility.
        binding.animationView.cancelAnimation()
        binding.loadingLayout.visibility = View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        (this.application as? BaseApplication)?.releaseAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before `super.onCreate`.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // show layout
        binding = ActivityStartBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // user click START
        binding.startButton.setOnClickListener { view->
            binding.startButton.visibility = View.INVISIBLE
            (this.application as? BaseApplication)?.showAppOpenAd(this, object : BaseApplication.AdShowCompleteListener{

                // Runs once the app-open ad flow finishes, so the next screen opens only after the
                // ad. An interstitial is requested first, so it can load while `MainActivity`
                // starts.
                override fun onComplete() {
                    AdConfig.loadInterstitialAd(
                        this@StartActivity,
                        AdConfig.getPrimaryAdUnit(), AdConfig.getSecondaryAdUnit(), 0
                    )
                    startActivity(
                        Intent(
                            this@StartActivity,
                            MainActivity::class.java
                        )
                    )
                    this@StartActivity.finish()
                }
            })


        }

        // The Lottie animation is loaded from the app's assets by file name.
        binding.animationView.setAnimation("splash_animation.json")

        // show loading animation
        showLoadingAnimation()

        // request consent, regardless of whether we can load ads
        ConsentManager.getInstance(this).requestConsent(
            this@StartActivity
            , { hideLoadingAnimation() }
            , { consentError: FormError? ->
                if (consentError != null) {
                    Log.w("appdebug", String.format("%s: %s", consentError.errorCode, consentError.message))
                }
                // This runs whether or not the consent form reported an error, so ads are still
                // initialized after a failed form.
                initializeMobileAdsSdk()
            }
        )

        // if allowed to load ads, then initializeMobileAdsSdk
        if (ConsentManager.getInstance(this).canRequestAds()) {
            // Consent kept from an earlier session can allow ads at once. If the consent callback
            // runs later as well, the flag in `initializeMobileAdsSdk` turns that second call into
            // a no-op.
            initializeMobileAdsSdk()
        }
    }
}
