/*
 * Tests of the sliding mode of GamePlayActivity: a 3 x 3 board of TextView tiles in slideBoard,
 * where the gap is the tile with no background. order turns the views back into numbers 0 to 8,
 * with 8 for the gap. solve turns any start order into the taps that reach 012345678, so a random
 * shuffle can still be finished. game builds the activity directly, with SLIDE stored in settings
 * and optionally a saved Bundle. reset clears the ad state held in BaseApplication before each
 * test, so an ad left from an earlier test cannot break into the flow.
 */
package com.rallabex.puzzleapps

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.puzzle.AdConfig
import app.puzzle.AppUtils
import app.puzzle.PuzzleItem
import app.puzzle.PuzzleTile
import app.puzzle.PuzzleType
import com.google.android.gms.ads.AdFill
import com.rallabex.fineartpuzzlegamesfree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SlidingGameTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // interstitialAd is held by BaseApplication across tests, so it is cleared and ad filling
        // is switched off.
        BaseApplication.interstitialAd = null
        AdFill.setFilling(false)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun board(a: Activity) = a.findViewById<ViewGroup>(R.id.slideBoard)

    /**
     * The board's children are in position order, so list index equals board position.
     */
    private fun tiles(a: Activity) = board(a).let { b -> (0 until b.childCount).map { b.getChildAt(it) as TextView } }

    /** The tile numbers in position order, read from the views (numbers on; the gap has no picture and no text). */
    private fun order(a: Activity) = tiles(a).map {
        // Tile text is 1-based, so "3" becomes 2. The gap must be blank and maps to 8, matching
        // the solved string 012345678.
        if (it.background == null) { assertEquals("", it.text.toString()); 8 } else it.text.toString().toInt() - 1
    }

    /** The taps that solve a 3 x 3 order, by breadth-first search. */
    private fun solve(start: List<Int>): List<Int> {
        // Maps each reached order to the order before it and the position tapped; null marks the
        // start and ends the walk back.
        val from = HashMap<String, Pair<String, Int>?>()
        val first = start.joinToString("")
        from[first] = null
        val queue = ArrayDeque(listOf(first))
        // The loop stops as soon as the solved order is reached. Breadth-first order makes the tap
        // list a shortest one.
        while ("012345678" !in from) {
            // Only half of the 3 x 3 orders can reach the solved one, so for the others the queue
            // runs dry and check fails.
            check(queue.isNotEmpty()) { "$start cannot be solved" }
            val s = queue.removeFirst()
            val g = s.indexOf('8')
            // Neighbours of gap g are g ± 3 up and down, and g ± 1 only inside the row. For
            // example g = 3 gets no left neighbour, since 2 is on the row above; -1 marks a
            // skipped side.
            for (p in listOf(g - 3, g + 3, if (g % 3 > 0) g - 1 else -1, if (g % 3 < 2) g + 1 else -1)) {
                if (p !in 0..8) continue
                // The tapped tile moves into the gap and position p becomes the gap.
                val n = s.toCharArray().apply { this[g] = this[p]; this[p] = '8' }.concatToString()
                // Only the first visit is recorded, which keeps the shortest path to each order.
                if (n !in from) { from[n] = s to p; queue.addLast(n) }
            }
        }
        val taps = ArrayList<Int>()
        var s = "012345678"
        // Walks back from the solved order and prepends each tap, so the list comes out in play
        // order.
        while (true) { val (prev, p) = from[s] ?: break; taps.add(0, p); s = prev }
        return taps
    }

    private fun game(state: Bundle? = null): ActivityController<GamePlayActivity> {
        // The mode is read from settings, so SLIDE must be stored before the activity is created.
        AdConfig.putValue(app, AdConfig.getSettingsPrefsName(), AdConfig.getPuzzleTypeKey(), PuzzleType.SLIDE.toString())
        val item = PuzzleItem().apply { imageRes = R.drawable.puzzle_c1_1 }
        val intent = Intent(app, GamePlayActivity::class.java).putExtra(PuzzleItem.extraKey(), item)
        val controller = Robolectric.buildActivity(GamePlayActivity::class.java, intent)
        // setup(state) hands the Bundle over as saved instance state, as after a restart.
        return (if (state == null) controller.setup() else controller.setup(state)).also { idle() }
    }

    /** From the launcher: sliding mode picked in settings, shuffled 3 x 3, numbers switch, solved by taps, time under the SLIDE key. */
    @Test
    fun slidingGameFromTheLauncher() {
        val list = openList().get().findViewById<RecyclerView>(R.id.puzzleRecycler)
        // The first row binds only after layout, so the looper is polled until it exists.
        idleUntil("the list") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val game = nextActivity() as GamePlayActivity
        idle()
        // Opens the settings dialog, flips one control and closes it, idling so the board reflects
        // the change.
        fun settings(control: Int) {
            game.settingsButton.performClick()
            idle()
            game.findViewById<View>(control).performClick()
            game.findViewById<View>(R.id.btnClose).performClick()
            idle()
        }
        settings(R.id.optSlidingPuzzle)
        assertEquals(View.VISIBLE, board(game).visibility)
        assertEquals(View.GONE, game.findViewById<View>(R.id.piecesList).visibility)
        assertEquals(9, board(game).childCount)
        val shuffled = order(game)
        assertEquals((0..8).toSet(), shuffled.toSet())
        // Checks that the board does not open already solved.
        assertNotEquals((0..8).toList(), shuffled)
        screenshot(game, "sliding_shuffled")

        settings(R.id.switchNumberRotate)
        // With numbers off, every tile is blank and eight tiles carry a picture, leaving only the
        // gap bare.
        assertTrue(tiles(game).all { it.text.isEmpty() })
        assertEquals(8, tiles(game).count { it.background != null })
        settings(R.id.switchNumberRotate)
        // Switching numbers back on keeps the tile order.
        assertEquals(shuffled, order(game))

        // Advancing the clock 3 s makes the recorded time at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        for (p in solve(shuffled)) board(game).getChildAt(p).performClick()
        assertTrue(game.isFinishing)
        assertTrue(nextActivity() is GameOver)
        val item = game.puzzleItem
        // The time is saved under a SLIDE key at level 1, not under the jigsaw key.
        val key = AppUtils.buildPuzzleKey(item.category, item.index, PuzzleType.SLIDE, 1)
        val saved = AdConfig.getValue(app, AdConfig.progressFileName(), key, null) as Long
        assertTrue("time $saved", saved >= 3000)
        assertEquals(saved, item.time)
    }

    /** Move rule: only a tile beside the gap slides; diagonal, wrap-around, far and gap taps do nothing. */
    @Test
    fun onlyTilesBesideTheGapSlide() {
        // The gap starts in the centre, at position 4.
        val expected = mutableListOf(7, 6, 5, 4, 8, 3, 2, 1, 0)
        // The tiles go in under the key the activity restores from, fixing the start order instead
        // of a shuffle.
        val state = Bundle().apply {
            putParcelableArrayList(PuzzleTile.getTilesKey(), ArrayList(expected.map { PuzzleTile(it, Color.BLACK) }))
        }
        val a = game(state).get()
        assertEquals(expected, order(a))
        // Trace: tapping 4 hits the gap, and 0, 2, 6 and 8 are diagonal, so nothing moves. Tapping
        // 5 moves the gap to 5. Then 6 is the next index but starts the next row, and 3 is two
        // away, so neither moves. Tapping 2 (above) moves the gap to 2. Then 3 wraps again, and
        // tapping 1 moves the gap to 1.
        val taps = listOf(4 to false, 0 to false, 2 to false, 6 to false, 8 to false, 5 to true, 6 to false, 3 to false,
            2 to true, 3 to false, 1 to true)
        for ((tap, slides) in taps) {
            // A sliding tap swaps the tapped tile with the gap, as solve assumes.
            if (slides) Collections.swap(expected, tap, expected.indexOf(8))
            board(a).getChildAt(tap).performClick()
            assertEquals("tap $tap", expected, order(a))
        }
    }

    /** Save and restore: the order after a move survives recreation and a process restart (parcelled state). */
    @Test
    fun tileOrderSurvivesRecreation() {
        val controller = game()
        val shuffled = order(controller.get())
        val gap = shuffled.indexOf(8)
        // Taps the tile above the gap, or below it when the gap is on the top row. Either tile
        // always exists on three rows, so the tap always moves a tile.
        board(controller.get()).getChildAt(if (gap >= 3) gap - 3 else gap + 3).performClick()
        val moved = order(controller.get())
        assertNotEquals(shuffled, moved)

        // recreate stands in for a configuration change; the moved order must come back, not a new
        // shuffle.
        controller.recreate()
        idle()
        assertEquals(moved, order(controller.get()))

        val out = Bundle()
        controller.saveInstanceState(out)
        val parcel = Parcel.obtain()
        // Writing to a Parcel and reading back forces PuzzleTile through its Parcelable code, as a
        // process restart would, instead of keeping the same objects.
        out.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = parcel.readBundle(javaClass.classLoader)!!
        parcel.recycle()
        assertEquals(moved, restored.getParcelableArrayList<PuzzleTile>(PuzzleTile.getTilesKey())!!.map { it.number })
        // A new activity started from the restored Bundle shows the moved order.
        assertEquals(moved, order(game(restored).get()))
    }
}
