/*
 * Shows the puzzle picker: a snapping, scaling carousel of puzzles for the chosen category, a
 * category selector, a slide-in info panel and rewarded ads that unlock puzzles. The companion's
 * loadPuzzles rebuilds the shared BaseApplication.puzzleItems list from resource arrays and saved
 * progress, and the adapter and the click handlers index into that same list. onResume reloads it
 * each time, so unlocks and results from a finished game show up on return. A locked puzzle goes
 * through the reward dialog and the rewarded ad. The ad's reward callback clears the lock, and its
 * dismiss callback either starts the game or explains that the video must be watched to the end.
 */
package com.rallabex.puzzleapps

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.leochuan.ScaleLayoutManager
import com.rallabex.fineartpuzzlegamesfree.R
import databinding.MainBinding
import app.puzzle.AdCategory
import app.puzzle.AdConfig
import app.puzzle.AppUtils
import core.PuzzleFragment
import app.puzzle.PuzzleItem
import app.puzzle.PuzzleType
import app.puzzle.SettingsFragment
import puzzle.ui.PuzzleAdapter
import listeners.ValueChangedListener

class MainActivity : AppCompatActivity(), OnUserEarnedRewardListener {
    /**
     * Assigned in onCreate before any other member touches it, so nothing may read it earlier.
     */
    private lateinit var binding: MainBinding
    private var layoutManager: ScaleLayoutManager? = null
    private val snapHelper = LinearSnapHelper()
    private var adapter: PuzzleAdapter? = null
    private var infoShown = false
    /**
     * Stays 0 until the info panel is first shown or restored. With 0, hideInfo finds no fragment
     * and only clears the flag.
     */
    private var infoContainerId = 0
    /**
     * Ordinal of the chosen AdCategory. refreshCategoryList looks it up again with first(), which
     * throws if no category has that ordinal.
     */
    private var selectedCategory = AdCategory.CATEGORY1.ordinal

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppUtils.loadBannerAd(binding.bannerAdView, this)
        loadRewardAd(false)
        layoutManager =
            ScaleLayoutManager(
                ScaleLayoutManager.Builder(this, 0)
                    .setMinScale(0.75f)
                    .setOrientation(
                        if (resources.getString(R.string.orientation) != "landscape"
                        ) 1 else 0
                    )
            )
        binding.puzzleRecycler.layoutManager = layoutManager
        snapHelper.attachToRecyclerView(binding.puzzleRecycler)
        // The saved category is read before the selector is set up, so the selector opens on the
        // last played category.
        selectedCategory = AdConfig.readValue(this,
            AdConfig.prefsName(), AdConfig.categoryKey(), AdCategory.CATEGORY1.ordinal) as Int
        // The selector only makes sense with more than one category. With a single one it stays
        // invisible but keeps its layout space, and startGame still reads its index.
        if (AdCategory.values().size > 1) {
            binding.categorySelector.visibility = View.VISIBLE
            val items = ArrayList<String>(resources.getStringArray(R.array.category_names).toList())
            binding.categorySelector.setValues(items)
            binding.categorySelector.setSelectedIndex(selectedCategory)
            // Changing the category rebuilds the list immediately, and the index is kept so that
            // onResume and startGame use it.
            binding.categorySelector.setOnValueChangedListener(object : ValueChangedListener {
                override fun onValueChanged() {
                    selectedCategory = binding.categorySelector.getSelectedIndex()
                    refreshCategoryList(binding.categorySelector.getSelectedIndex())
                }
            })
        } else {
            binding.categorySelector.visibility = View.INVISIBLE
        }
        binding.infoButton.setOnClickListener { onInfoButtonClick(it) }
        // On a fresh start the info panel is hidden, so only a restore needs to set these.
        if (savedInstance != null) {
            // The flag and its container are restored. The fragment itself is restored by the
            // fragment manager.
            infoShown = savedInstance.getBoolean(STATE_FRAGMENT_KEY)
            if (infoShown) infoContainerId = R.id.infoFragmentContainer
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the flag is saved. onCreate rebuilds infoContainerId from it because only one
        // container is ever used.
        outState.putBoolean(STATE_FRAGMENT_KEY, infoShown)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the puzzles on every resume. Unlocks and best times saved elsewhere then appear
        // without a restart.
        refreshCategoryList(selectedCategory)
    }

    override fun onBackPressed() {
        // While the info panel is open, back only closes it. Otherwise it leaves the screen and
        // releases the ads held by the application.
        if (infoShown) {
            hideInfo()
        } else {
            super.onBackPressed()
            (application as? BaseApplication)?.releaseAds()
            finish()
        }
    }

    private fun onInfoButtonClick(v: View) {
        if (!infoShown) {
            showInfo(R.id.infoFragmentContainer)
        } else {
            hideInfo()
        }
    }

    /**
     * Loads a rewarded ad into rewardedAd. With showLoading false the ad is only cached. With true
     * the user has asked for an ad, so a spinner is shown, the ad is shown as soon as it loads,
     * and a failure is reported with a toast.
     */
    private fun loadRewardAd(showLoading: Boolean) {
        if (showLoading) {
            binding.loadingView.visibility = View.VISIBLE
        }
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            this,
            getString(R.string.rewarded_ad_id),
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("appdebug", adError.message)
                    if (showLoading) {
                        binding.loadingView.visibility = View.GONE
                    }
                    // Clears any cached ad, so the next tap on a locked puzzle calls
                    // loadRewardAd(true) again.
                    rewardedAd = null
                    if (showLoading) {
                        Toast.makeText(
                            this@MainActivity,
                            R.string.error_msg,
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d("appdebug", "Rewarded Ad was loaded.")
                    rewardedAd = ad
                    // Attached before any show call, so dismissal, show failure and show success
                    // all reach RewardFullScreenCallback.
                    rewardedAd?.fullScreenContentCallback = rewardCallback
                    if (showLoading) {
                        binding.loadingView.visibility = View.GONE
                        rewardedAd?.show(this@MainActivity, this@MainActivity)
                    }
                }
            })
    }

    /**
     * Holds at most one ad that is ready to show. It is null while loading, after a failure and
     * after the ad has been shown.
     */
    private var rewardedAd: RewardedAd? = null
    private var rewardCallback = RewardFullScreenCallback()
    /**
     * Handles the end of a shown ad. After each dismissal it caches a new ad and checks the
     * selected puzzle. If onUserEarnedReward has already unlocked it, the game starts. If it is
     * still locked, the user left early and a toast explains why.
     */
    private inner class RewardFullScreenCallback : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d("appdebug", "Reward Ad was dismissed.")
            loadRewardAd(false)
            if (BaseApplication.puzzleItems[selectedPuzzleIndex].locked) {
                Toast.makeText(
                    this@MainActivity,
                    R.string.complete_video_ad,
                    Toast.LENGTH_LONG
                ).show()
            } else {
                startGame()
            }
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Log.d("appdebug", "Reward Ad failed to show.")
            rewardedAd = null
            Toast.makeText(this@MainActivity, R.string.error_msg, Toast.LENGTH_LONG).show()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d("appdebug", "Ad showed fullscreen content.")
            // A RewardedAd can be shown only once, so the reference is dropped as soon as it
            // appears.
            rewardedAd = null
        }
    }

    /**
     * The listener passed to RewardedAd.show. It unlocks the puzzle that was tapped, which
     * selectedPuzzleIndex still holds.
     */
    override fun onUserEarnedReward(item: RewardItem) {
        markRewardUnlocked(selectedPuzzleIndex)
    }

    /**
     * Adds the info fragment to the given container with slide animations, puts it on the back
     * stack and sets the flag that back and the info button check.
     */
    fun showInfo(containerId: Int) {
        infoContainerId = containerId
        val infoFragment = PuzzleFragment.newInstance()
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
            .add(infoContainerId, infoFragment)
            .addToBackStack(null)
            .commit()
        infoShown = true
    }

    /**
     * Removes the info fragment only if one is found in the recorded container. The flag is
     * cleared either way.
     */
    fun hideInfo() {
        (supportFragmentManager.findFragmentById(infoContainerId) as? PuzzleFragment)?.let {
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
                .remove(it)
                .commit()
        }
        infoShown = false
    }

    private var scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            public override fun onScrollStateChanged(
                recyclerView: RecyclerView, newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        }
    /**
     * Position of the last tapped puzzle. The ad callbacks, startGame and markRewardUnlocked all
     * read it, so it must be set before the reward flow starts.
     */
    private var selectedPuzzleIndex = 0
    /**
     * Rebuilds BaseApplication.puzzleItems for the category with this ordinal and installs a new
     * adapter over it. A tap opens an unlocked puzzle at once. A locked one first shows the reward
     * dialog, whose action shows the cached ad or, if none is ready, loads one and shows it when
     * it arrives.
     */
    private fun refreshCategoryList(value: Int) {
        AdCategory.values().first { it.ordinal == value }.let { cat ->
            loadPuzzles(this, cat)
            adapter = PuzzleAdapter(this, BaseApplication.puzzleItems)
            adapter!!.setOnItemClickListener(
                object : PuzzleAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        selectedPuzzleIndex = position
                        if (BaseApplication.puzzleItems[position].locked) {
                            AppUtils.showRewardDialog(this@MainActivity) {
                                rewardedAd?.show(this@MainActivity, this@MainActivity) ?: loadRewardAd(true)
                            }
                        } else {
                            startGame()
                        }
                    }
                })
            binding.puzzleRecycler.adapter = adapter
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Saves the current category and puzzle index to preferences, so onCreate can restore the
     * category later. It then opens GamePlayActivity with the selected puzzle from the adapter.
     */
    private fun startGame() {
        AdConfig.writeValue(
            this, AdConfig.prefsName(), AdConfig.categoryKey(),
            binding.categorySelector.getSelectedIndex()
        )
        AdConfig.writeValue(
            this, AdConfig.prefsName(), AdConfig.indexKey(), selectedPuzzleIndex
        )
        val intentGamePlay = Intent(applicationContext, GamePlayActivity::class.java)
        intentGamePlay.putExtra(PuzzleItem.extraKey(), adapter!!.getPuzzle(selectedPuzzleIndex))
        startActivity(intentGamePlay)
    }

    private val context: Context = this
    /**
     * Writes the unlock under the key prefix_index that loadPuzzles reads, for example "prefix_18"
     * for index 18. It also clears the in-memory lock, so the list updates without a reload.
     */
    private fun markRewardUnlocked(index: Int) {
        AdConfig.writeValue(
            context, AdConfig.progressFileName(), "${AdConfig.rewardKeyPrefix()}_$index", true
        )
        BaseApplication.puzzleItems[index].locked = false
        adapter?.notifyDataSetChanged()
    }

    companion object {
        private const val STATE_FRAGMENT_KEY = "state_of_fragment"
        /**
         * Clears and refills the shared list, one item per entry of the category's image array.
         * Titles come from the titles array. If a second array with the "_1" suffix exists, its
         * entry is added on a new line. Times and levels come from saved progress, and the
         * orientation comes from the image size.
         */
        fun loadPuzzles(context: Context, puzzleCategory: AdCategory) {
            BaseApplication.puzzleItems.clear()
            val names = context.resources.getStringArray(context.resources.getIdentifier(
                puzzleCategory.titlesArrayName(), "array", context.packageName))
            // getIdentifier returns 0 for a missing resource, and getStringArray(0) throws
            // NotFoundException. The second title array is therefore optional and stays null when
            // absent.
            var names2: Array<String> ?= null
            try {
                names2 = context.resources.getStringArray(context.resources.getIdentifier(
                    puzzleCategory.titlesArrayName() + "_1", "array", context.packageName))
            } catch (e : Resources.NotFoundException) {}
            val images = context.resources.getStringArray(context.resources.getIdentifier(
                puzzleCategory.imagesArrayName(), "array", context.packageName))
            val arrays = loadTimesAndLevels(context, puzzleCategory, images.size)
            val times = arrays[0] as ArrayList<Long>
            val levels = arrays[1] as ArrayList<Int>
            for (i in images.indices) {
                val puzzle = PuzzleItem()
                puzzle.index = i
                // If the titles array is shorter than the images array, the name is left unset for
                // the extra items instead of failing the load.
                try {
                    puzzle.name = names[i] + (if (names2 != null) "\n" + names2[i] else "")
                } catch (e : Exception) {}
                puzzle.category = puzzleCategory
                puzzle.imageRes = context.resources.getIdentifier(
                    images[i], "drawable", context.packageName)
                puzzle.time = times[i]
                puzzle.level = levels[i]
                puzzle.orientation = determineOrientation(context, puzzle)
                // The last quarter of the puzzles stays locked until a rewarded ad unlocks it
                if (i > images.size * 75 / 100) {
                    val unlocked = AdConfig.readValue(
                        context, AdConfig.progressFileName(), "${AdConfig.rewardKeyPrefix()}_$i",
                        false) as Boolean
                    puzzle.locked = !unlocked
                } else {
                    puzzle.locked = false
                }
                BaseApplication.puzzleItems.add(puzzle)
            }
        }

        /**
         * inJustDecodeBounds reads only the image size, without decoding pixels. A square image
         * counts as landscape.
         */
        private fun determineOrientation(context: Context, puzzleItem: PuzzleItem):
                PuzzleItem.Orientation {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeResource(context.resources, puzzleItem.imageRes, options)
            return if (options.outWidth >= options.outHeight)
                PuzzleItem.Orientation.LANDSCAPE else PuzzleItem.Orientation.PORTRAIT
        }

        /**
         * Reads the stored puzzle type name, or the default mode's name. valueOf throws
         * IllegalArgumentException if the stored string matches no PuzzleType.
         */
        private fun loadPuzzleType(context: Context): PuzzleType {
            return PuzzleType.valueOf(
                (
                        AdConfig.readValue(
                            context, AdConfig.prefsName(), AdConfig.getPuzzleTypeKey(),
                            SettingsFragment.defaultMode.toString()
                        ) as String
                        )
            )
        }

        /**
         * Returns two parallel lists of length size: saved times as Longs and levels as Ints. A
         * puzzle with no saved result gets time 0 and level 0. The caller casts the elements back
         * by position, so the order times, levels must stay.
         */
        private fun loadTimesAndLevels(
            context: Context,
            puzzleCategory: AdCategory,
            size: Int
        ): Array<Any> {
            val times = ArrayList<Long>()
            var timeValue: Long
            val levels = ArrayList<Int>()
            var levelValue: Int
            val puzzleType = loadPuzzleType(context)
            for (i in 0 until size) {
                timeValue = 0
                levelValue = 0
                // Levels are checked from the highest down; the first saved one wins
                for (level in SettingsFragment.maxStars + 1 downTo SettingsFragment.minStars) {
                    // Key format is category_index_type_level. For example, "CATEGORY1_3_X_4" is
                    // the result for puzzle 3, type X, level 4.
                    val levelKey = "${puzzleCategory.toString()}_${i}_${puzzleType}_$level"
                    // A key counts as set only when readFlag returns exactly true, so both null
                    // and false fall through to the next lower level.
                    val isSet = AdConfig.readFlag(
                        context, AdConfig.progressFileName(), levelKey) == true
                    if (isSet) {
                        timeValue = AdConfig.readValue(
                            context, AdConfig.progressFileName(), levelKey, 0L) as Long
                        val split = levelKey.split("_").dropLastWhile { it.isEmpty() }
                        // The level is taken back from the last part of the key. For
                        // "CATEGORY1_3_X_4" that is 4, the same as the loop's level.
                        levelValue = split.last().toInt()
                        break
                    }
                }
                times.add(timeValue)
                levels.add(levelValue)
            }
            return arrayOf(times, levels)
        }
    }
}
