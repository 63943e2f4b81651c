/*
 * Robolectric tests that drive the launcher, the puzzle list and the game-over screen the way a
 * user would. They check ad-gated unlocking, how results are shown, navigation, interstitial and
 * app-open ads, and the rate dialog. AdFill.setFilling decides whether ad requests fill. reset
 * clears BaseApplication's static interstitial, its static puzzle list and the fill flag before
 * each test, because those statics would otherwise carry over between tests. Results are read from
 * the next started Intent, the latest dialog or toast, and values saved through AdConfig.
 */
package com.rallabex.puzzleapps

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.puzzle.AdCategory
import app.puzzle.AdConfig
import app.puzzle.AppUtils
import app.puzzle.PuzzleItem
import com.google.android.gms.ads.AdFill
import com.rallabex.fineartpuzzlegamesfree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Native graphics and a fixed 360 x 640 dp xhdpi screen give the same layout on every run, so the
 * RecyclerView rows that row() needs are really laid out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AdsAndGameOverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        BaseApplication.interstitialAd = null
        BaseApplication.puzzleItems.clear()
        AdFill.setFilling(false)
    }

    /**
     * Advances the main looper by 50 ms of virtual time and runs only tasks due within that
     * window; these tests treat that as enough for fake ad loads and posted UI work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    /**
     * Pops the next started Intent, so each check consumes it; null means nothing was launched
     * since the previous call.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    private fun Intent.item() = getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey())!!
    /**
     * Reads the saved unlock flag for puzzle 7 from the progress file, stored under the reward key
     * prefix plus _7, and defaults to false.
     */
    private fun unlockSaved() = AdConfig.readValue(app, AdConfig.progressFileName(), "${AdConfig.rewardKeyPrefix()}_7", false)
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Scrolls first because the RecyclerView binds only visible positions;
     * findViewHolderForAdapterPosition returns null for an unbound row, and the !! would then
     * throw.
     */
    private fun row(main: MainActivity, index: Int): View {
        val list = main.findViewById<RecyclerView>(R.id.puzzleRecycler)
        list.scrollToPosition(index)
        idle()
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun locked(main: MainActivity) = row(main, 7).findViewById<View>(R.id.locked_image).visibility == View.VISIBLE

    /**
     * Runs GameOver through its full lifecycle with the chosen item as an extra, so each call
     * builds a fresh screen from the current static list.
     */
    private fun gameOver(index: Int): GameOver {
        val item = BaseApplication.puzzleItems[index]
        return Robolectric.buildActivity(GameOver::class.java,
            Intent(app, GameOver::class.java).putExtra(PuzzleItem.extraKey(), item)).setup().get()
    }

    /**
     * Loads category 1 into the static list and marks rating as done, so the rate dialog does not
     * cover the game-over screens in later tests.
     */
    private fun loadList() {
        MainActivity.loadPuzzles(app, AdCategory.CATEGORY1)
        AdConfig.putValue(app, AdConfig.prefsName, AdConfig.rateDoneKey, true)
    }

    /** From the launcher, a locked puzzle unlocks through the rewarded ad, and stays unlocked after a restart. */
    @Test
    fun job6_lockedPuzzleUnlocksThroughRewardedAd() {
        val main = openList().get()
        assertTrue(locked(main))
        row(main, 7).performClick()
        // Not now only dismisses the offer: nothing starts and the row stays locked.
        dialog().click(R.id.btnNotNow)
        assertFalse(dialog().isShowing)
        assertNull(started())

        // With fill off the rewarded ad fails: the loading view shows while waiting, then an error
        // toast appears, loading is hidden, and the puzzle stays locked with no game started.
        row(main, 7).performClick()
        dialog().click(R.id.btnYes)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loadingView).visibility)
        idle()
        assertEquals(main.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.findViewById<View>(R.id.loadingView).visibility)
        assertTrue(locked(main))
        assertNull(started())

        // With fill on, the reward saves the unlock, redraws the row unlocked and starts play on
        // item 7.
        AdFill.setFilling(true)
        row(main, 7).performClick()
        dialog().click(R.id.btnYes)
        idle()
        assertEquals(true, unlockSaved())
        assertFalse(locked(main))
        val game = started()!!
        assertEquals(GamePlayActivity::class.java.name, game.component!!.className)
        assertEquals(7, game.item().index)

        // Clearing the static list and fill forces a fresh load, which shows that the unlock
        // persists.
        BaseApplication.puzzleItems.clear()
        AdFill.setFilling(false)
        assertFalse(locked(openList().get()))
    }

    /** Game over shows time and stars; Play again, Next (wrapping, locked through the reward), Back counts a play. */
    @Test
    fun job11_gameOverShowsResultAndLeadsOn() {
        loadList()
        // A stars setting of 3 lights the first three of four stars; 125_000 ms is 2 min 5 s, so
        // the time shows as 02:05.
        AdConfig.putValue(app, AdConfig.getSettingsPrefsName(), AdConfig.getStarsKey(), 3)
        BaseApplication.puzzleItems[2].time = 125_000
        var over = gameOver(2)
        assertEquals("02:05", over.findViewById<TextView>(R.id.timeText).text.toString())
        val stars = listOf(R.id.img_star_1, R.id.img_star_2, R.id.img_star_3, R.id.img_star_4)
            .map { shadowOf(over.findViewById<ImageView>(it).drawable).createdFromResId }
        val on = R.drawable.ic_star_filled_24dp
        val off = R.drawable.ic_star_border_24dp
        assertEquals(listOf(on, on, on, off), stars)

        // Play again restarts the same item and finishes game over.
        over.click(R.id.playButton)
        val again = started()!!
        assertEquals(GamePlayActivity::class.java.name, again.component!!.className)
        assertEquals(2, again.item().index)
        assertTrue(over.isFinishing)
        // Next goes to index + 1; from item 7, the last of eight, it wraps to 0.
        gameOver(2).click(R.id.watchAdButton)
        assertEquals(3, started()!!.item().index)
        gameOver(7).click(R.id.watchAdButton)
        assertEquals(0, started()!!.item().index)

        // Next from 6 reaches locked item 7: nothing starts until the reward offer is accepted,
        // and the loading view is already gone right after Yes. After idling, item 7 starts and
        // its unlock is saved.
        AdFill.setFilling(true)
        over = gameOver(6)
        idle()
        over.click(R.id.watchAdButton)
        assertNull(started())
        dialog().click(R.id.btnYes)
        assertEquals(View.GONE, over.findViewById<View>(R.id.adLoadingView).visibility)
        idle()
        assertEquals(7, started()!!.item().index)
        assertEquals(true, unlockSaved())
        // Reloading shows that the saved unlock reaches the item's locked flag.
        MainActivity.loadPuzzles(app, AdCategory.CATEGORY1)
        assertFalse(BaseApplication.puzzleItems[7].locked)

        over = gameOver(2)
        // Back counts one play and finishes the screen.
        over.click(R.id.backButton)
        assertEquals(1, AppUtils.getPlayCount(app))
        assertTrue(over.isFinishing)
    }

    /** Interstitial at app start, app-open ad before the list, banner, ads released on leaving the list. */
    @Test
    fun job12_appAdsFromStartToLeavingTheList() {
        // With fill on, an interstitial is expected to be loaded at app level before any screen
        // starts.
        AdFill.setFilling(true)
        idle()
        assertNotNull(BaseApplication.interstitialAd)
        val start = pressStart()
        // With ads filling, Start launches nothing at once; the list opens only after idling lets
        // the app-open ad run.
        assertNull(shadowOf(app).peekNextStartedActivity())
        idle()
        assertTrue(start.isFinishing)
        val main = nextActivity() as MainActivity
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bannerAdView).visibility)

        // Leaving the list releases the interstitial and resets the play count to 0, even after an
        // increment.
        AppUtils.incrementPlayCount(main)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        assertNull(BaseApplication.interstitialAd)
        assertEquals(0, AppUtils.getPlayCount(app))

        // Without fill, Start opens the list at once and the banner stays hidden.
        AdFill.setFilling(false)
        pressStart()
        assertNotNull(shadowOf(app).peekNextStartedActivity())
        val list = nextActivity()
        idle()
        assertEquals(View.GONE, list.findViewById<View>(R.id.bannerAdView).visibility)
    }

    /** Rule: Back from game over shows a loaded interstitial on every second return (2nd, 4th), then goes back; a fresh one loads. */
    @Test
    fun interstitialShowsOnEverySecondReturn() {
        loadList()
        AdFill.setFilling(true)
        BaseApplication.loadInterstitialAd(app)
        // For n = 1 to 4, odd returns finish at once. Even returns keep the screen open until the
        // ad is shown, and then a new ad object replaces the loaded one. For n = 2, 2 % 2 == 0, so
        // isFinishing is false right after Back.
        for (n in 1..4) {
            idle()
            val loaded = BaseApplication.interstitialAd
            assertNotNull(loaded)
            val over = gameOver(2)
            over.click(R.id.backButton)
            val shown = n % 2 == 0
            assertEquals("return $n", !shown, over.isFinishing)
            idle()
            assertTrue(over.isFinishing)
            assertEquals("return $n", shown, BaseApplication.interstitialAd !== loaded)
            // Every Back counts a play, whether or not an ad showed.
            assertEquals(n, AppUtils.getPlayCount(app))
        }
    }

    /** Rule: an app-open ad is fresh in its own load callback, so it can be shown from there. */
    @Test
    fun appOpenAdShowsFromItsLoadCallback() {
        // The show is called inside the load callback. "showing" is recorded after showAppOpenAd
        // returns, and "completed" only arrives while idling, so the expected order shows that the
        // show does not complete synchronously.
        AdFill.setFilling(true)
        val base = app as BaseApplication
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = ArrayList<String>()
        base.loadAppOpenAd(activity, object : AppUtils.Callback {
            override fun run() {
                base.showAppOpenAd(activity, object : BaseApplication.AdShowCompleteListener {
                    override fun onComplete() { events.add("completed") }
                })
                events.add("showing")
            }
        })
        idle()
        assertEquals(listOf("showing", "completed"), events)
    }

    /** Rule: rate dialog on visits 1, 4, 7 until Yes or No; Not now only closes; Yes opens market:, else https. */
    @Test
    fun rateDialogOnFirstAndEveryThirdVisitUntilAnswered() {
        MainActivity.loadPuzzles(app, AdCategory.CATEGORY1)
        // checkActivities(true) makes startActivity fail for intents that no activity resolves, so
        // handle registers a fake store activity for each URI the test expects to open.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        fun handle(uri: String) = pm.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri + app.packageName)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.View" } })
        handle(AppUtils.getPlayStorePrefix())
        // A visit counts as a dialog only when GameOver created a new dialog that is still
        // showing; a stale latest dialog from an earlier visit is ignored.
        fun visit(): Dialog? {
            val before = ShadowDialog.getLatestDialog()
            gameOver(2)
            return ShadowDialog.getLatestDialog().takeIf { it !== before && it.isShowing }
        }
        fun prefs() = app.getSharedPreferences(AdConfig.prefsName, 0)

        // Not now on visits 1 and 4 only closes the dialog. Yes on visit 7 saves rateDoneKey and
        // opens the Play Store prefix URI, the only one that resolves, and visits 8 to 10 then
        // show nothing.
        for (n in 1..10) {
            val d = visit()
            assertEquals("visit $n", n in listOf(1, 4, 7), d != null)
            d?.click(if (n < 7) R.id.btnNotNow else R.id.btnYes)
            d?.let { assertFalse(it.isShowing); assertEquals(n == 7, prefs().contains(AdConfig.rateDoneKey)) }
            if (n == 7) assertEquals(Uri.parse(AppUtils.getPlayStorePrefix() + app.packageName), started()!!.data)
        }
        assertNull(started())

        // With ratings cleared and a market: handler registered, Yes prefers the market: URI.
        prefs().edit().clear().commit()
        handle("market://details?id=")
        visit()!!.click(R.id.btnYes)
        assertEquals(Uri.parse("market://details?id=" + app.packageName), started()!!.data)

        // No also ends the prompts for good: it saves rateDoneKey, opens nothing, and the next
        // three visits show no dialog.
        prefs().edit().clear().commit()
        visit()!!.click(R.id.btnNo)
        assertNull(started())
        assertTrue(prefs().getBoolean(AdConfig.rateDoneKey, false))
        assertNull(visit()); assertNull(visit()); assertNull(visit())
    }
}
