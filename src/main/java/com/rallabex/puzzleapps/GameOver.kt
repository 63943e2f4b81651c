/*
 * Shows a puzzle's time and star rating with buttons to replay it, play the next puzzle, or go
 * back. The next puzzle is the entry after the current one's index in BaseApplication.puzzleItems,
 * wrapping to 0 at the end. If that puzzle is locked, a rewarded ad is preloaded in onCreate and
 * shown from the watch-ad button; onUserEarnedReward stores a flag and clears locked before
 * RewardAdCallback checks it on dismissal. The current puzzle and the puzzle list are saved in
 * onSaveInstanceState and restored in onCreate, so the next-puzzle lookup still works after the
 * activity is recreated.
 */
package com.rallabex.puzzleapps

import databinding.GameOverBinding
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.puzzle.AdCategory
import app.puzzle.AdConfig
import app.puzzle.AppUtils
import app.puzzle.PuzzleItem
import app.puzzle.SettingsFragment
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.rallabex.fineartpuzzlegamesfree.R

class GameOver : AppCompatActivity(), OnUserEarnedRewardListener {
    private lateinit var puzzleItem: PuzzleItem
    private lateinit var binding: GameOverBinding

    /**
     * Built once with this activity and attached to every rewarded ad in
     * RewardedAdLoader.onAdLoaded, so all rewarded dismissals pass through it.
     */
    private val rewardCallback = RewardAdCallback(this)

    /**
     * Holds a loaded rewarded ad that has not been shown yet, and is null while loading, once
     * showing starts, or after a failure; the watch-ad button shows it if set and otherwise starts
     * a load.
     */
    private var rewardedAd: RewardedAd? = null

    private class RewardAdCallback(private val over: GameOver) :
        FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d("GameOver", "Reward Ad was dismissed.")
            // Starts a silent preload straight away, so another tap can show an ad without
            // waiting.
            over.loadRewardedAd(false)
            // locked is cleared only by markRewardUnlocked from onUserEarnedReward, so a still-locked
            // puzzle here means no reward was recorded.
            if (over.getNextPuzzle().locked) {
                Toast.makeText(over, R.string.complete_video_ad, Toast.LENGTH_LONG).show()
            } else {
                over.openNextPuzzle()
            }
        }

        override fun onAdShowedFullScreenContent() {
            // Called when ad showed the fullscreen content.
            Log.d("GameOver", "Ad showed fullscreen content.")
            // Clearing it here means a finished ad is never shown again; a later tap either uses
            // the preload from onAdDismissedFullScreenContent or loads a new one.
            over.rewardedAd = null
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when ad fails to show.
            Log.d("GameOver", "Reward Ad failed to show.")
            over.rewardedAd = null
            Toast.makeText(over, R.string.error_msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * showLoading true means a tap is waiting: the spinner is shown, the ad is shown as soon as it
     * loads, and a failure shows a toast; false is a silent preload.
     */
    private fun loadRewardedAd(showLoading: Boolean) {
        if (showLoading) binding.adLoadingView.visibility = View.VISIBLE
        val adRequest = AdRequest.Builder().build()
        val adUnitId = getString(R.string.rewarded_ad_id)
        RewardedAd.load(this,
            adUnitId,
            adRequest,
            RewardedAdLoader(showLoading, this)
        )
    }

    /**
     * Called after the reward is earned: stores the flag for the given puzzle index and unlocks the next puzzle
     */
    private fun markRewardUnlocked(puzzleIndex: Int) {
        // The key is rewardKeyPrefix() plus "_" plus the index, so index 5 gives the prefix followed
        // by "_5".
        AdConfig.putValue(this, AdConfig.progressFileName(), AdConfig.rewardKeyPrefix() + "_" + puzzleIndex, true)

        // Unlock the next puzzle item
        getNextPuzzle().locked = false
    }

    private class RewardedAdLoader(
        private val showLoading: Boolean,
        private val over: GameOver
    ) : RewardedAdLoadCallback() {
        override fun onAdLoaded(rewardedAd: RewardedAd) {
            Log.d("GameOver", "Rewarded Ad was loaded.")
            over.rewardedAd = rewardedAd
            // The callback is set before any show, so dismissal and show failures reach
            // RewardAdCallback.
            over.rewardedAd?.setFullScreenContentCallback(over.rewardCallback)
            if (showLoading) {
                over.binding.adLoadingView.visibility = View.GONE
                // This activity is passed both as the activity and as the reward listener, so
                // onUserEarnedReward receives the reward.
                over.rewardedAd?.show(over, over)
            }
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            Log.d("GameOver", adError.message)
            if (showLoading) over.binding.adLoadingView.visibility = View.GONE
            // Cleared on failure so the next watch-ad tap starts a fresh load instead of showing
            // nothing.
            over.rewardedAd = null
            if (showLoading) {
                Toast.makeText(over, R.string.error_msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private val dismissCallback = PuzzleAdCallback()

    /**
     * Clears the shared interstitial and opens the next puzzle whether the ad was dismissed or
     * failed to show.
     */
    private inner class PuzzleAdCallback : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            // Called when ad showed the fullscreen content.
            Log.d("GameOver Ads", "Ad showed fullscreen content.")
        }

        override fun onAdDismissedFullScreenContent() {
            // Called when ad is dismissed.
            BaseApplication.interstitialAd = null
            Log.d("GameOver Ads", "Ad was dismissed, we should play next puzzle")
            openNextPuzzle()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Called when ad fails to show.
            BaseApplication.interstitialAd = null
            Log.d("GameOver Ads", "Ad failed to show, we should play next puzzle")
            openNextPuzzle()
        }
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        // Uses the same index as getNextPuzzle, so the locked flag this clears is the one
        // RewardAdCallback checks after dismissal.
        markRewardUnlocked(getNextPuzzleIndex())
    }

    override fun onBackPressed() {
        // Counted on every back press, before deciding whether an ad is due.
        AppUtils.incrementPlayCount(this)
        // When an ad is due and one is loaded, closing waits for the ad: on dismissal or failure
        // it clears the shared ad, starts loading the next one with the application context, then
        // runs back handling and finishes.
        if (BaseApplication.showInterstitialIfNeeded(this)) {
            val interstitialAd = BaseApplication.interstitialAd
            if (interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        BaseApplication.interstitialAd = null
                        BaseApplication.loadInterstitialAd(applicationContext)
                        // Qualified super reaches the activity's back handling; a bare super here
                        // would refer to FullScreenContentCallback.
                        super@GameOver.onBackPressed()
                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        BaseApplication.interstitialAd = null
                        BaseApplication.loadInterstitialAd(applicationContext)
                        super@GameOver.onBackPressed()
                        finish()
                    }
                })
            }
        }
        else {
            // No ad is due, so back closes the screen at once.
            super.onBackPressed()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = GameOverBinding.inflate(layoutInflater)
        setContentView(binding.root)

        AppUtils.loadBannerAd(binding.bannerAdView, this)

        if (savedInstanceState == null) {
            // Without an extra, this uses the puzzleItems entry at the saved category value,
            // which defaults to CATEGORY1's ordinal.
            puzzleItem = intent.getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey()) ?:
                BaseApplication.puzzleItems[AdConfig.getPref(this, AdConfig.prefsName(), AdConfig.categoryKey(), AdCategory.CATEGORY1.ordinal) as Int]
        } else {
            // On recreation the saved list replaces BaseApplication.puzzleItems, because
            // getNextPuzzle indexes into it.
            if (savedInstanceState.getParcelableArrayList<PuzzleItem>("PuzzleArrayList") != null) {
                val puzzleArrayList = savedInstanceState.getParcelableArrayList<PuzzleItem>("PuzzleArrayList") as ArrayList<PuzzleItem>
                BaseApplication.puzzleItems = puzzleArrayList
            }
            puzzleItem = savedInstanceState.getParcelable<PuzzleItem>(PuzzleItem.extraKey()) ?:
            BaseApplication.puzzleItems[AdConfig.getPref(this, AdConfig.prefsName(), AdConfig.categoryKey(), AdCategory.CATEGORY1.ordinal) as Int]
        }

        // Preloads only when the next puzzle is locked, since only then can the watch-ad button
        // need an ad.
        if (getNextPuzzle().locked) {
            loadRewardedAd(false)
        }

        // starViews is already allocated here because property initializers run at construction,
        // before onCreate.
        starViews[0] = findViewById(R.id.img_star_1)
        starViews[1] = findViewById(R.id.img_star_2)
        starViews[2] = findViewById(R.id.img_star_3)
        starViews[3] = findViewById(R.id.img_star_4)

        // The rate dialog is offered on each visit until the rateShownKey preference reads true.
        if (!(AdConfig.getPref(this, AdConfig.prefsName(), AdConfig.rateShownKey(), false) as Boolean)) {
            AppUtils.maybeShowRateDialog(this)
        }

        binding.timeText.text = AppUtils.formatDuration(puzzleItem.time)

        // The rating comes from preferences rather than from puzzleItem.
        val stars = AdConfig.getPref(this, AdConfig.prefsName(), AdConfig.starsKey(), SettingsFragment.defaultStars()) as Int
        updateStars(stars)

        // Replays the same puzzle; finish keeps this screen off the back stack.
        binding.playButton.setOnClickListener {
            val intent = Intent(applicationContext, GamePlayActivity::class.java)
                .putExtra(PuzzleItem.extraKey(), puzzleItem)
            startActivity(intent)
            finish()
        }

        // An unlocked next puzzle opens directly; a locked one first needs the reward dialog, then
        // either shows the preloaded ad or loads one with the spinner and shows it on arrival.
        binding.watchAdButton.setOnClickListener {
            if (!getNextPuzzle().locked) {
                openNextPuzzle()
            } else {
                AppUtils.showRewardDialog(this) {
                    if (rewardedAd != null) {
                        rewardedAd?.show(this, this)
                    } else {
                        loadRewardedAd(true)
                    }
                }
            }
        }

        binding.backButton.setOnClickListener { onBackPressed() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d("GameOver", "onSaveInstanceState: ")
        outState.putParcelable(PuzzleItem.extraKey(), puzzleItem)
        // Saved together with the puzzle so onCreate can rebuild the list that the index lookup
        // depends on.
        outState.putParcelableArrayList("PuzzleArrayList", BaseApplication.puzzleItems)
        super.onSaveInstanceState(outState)
    }

    /**
     * Index comes from getNextPuzzleIndex, so puzzleItems must be non-empty or this throws.
     */
    private fun getNextPuzzle() = BaseApplication.puzzleItems[getNextPuzzleIndex()]

    /**
     * Wraps around: with 10 items, index 8 gives 9 and index 9 gives 0.
     */
    private fun getNextPuzzleIndex() =
        if (puzzleItem.index < BaseApplication.puzzleItems.size - 1) puzzleItem.index + 1 else 0

    /**
     * finish removes this screen, so back from the next puzzle does not return here.
     */
    private fun openNextPuzzle() {
        startActivity(Intent(applicationContext, GamePlayActivity::class.java)
            .putExtra(PuzzleItem.extraKey(), getNextPuzzle()))
        finish()
    }

    /**
     * Four slots matching the four star image ids set in onCreate.
     */
    private val starViews = arrayOfNulls<ImageView>(4)

    /**
     * Expects stars from 0 to 4; for example 2 gives borders at slots 2 and 3, then filled stars
     * at slots 0 and 1.
     */
    private fun updateStars(stars: Int) {
        for (ind in stars until starViews.size) {
            starViews[ind]?.setImageResource(R.drawable.ic_star_border_24dp)
        }
        for (ind in 0 until stars) {
            starViews[ind]?.setImageResource(R.drawable.ic_star_filled_24dp)
        }
    }
}
