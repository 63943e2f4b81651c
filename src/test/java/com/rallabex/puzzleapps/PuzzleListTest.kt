/*
 * Robolectric tests that open MainActivity from the launcher through openList and check the puzzle
 * list rows, the category switcher, the info panel and the start of a game. The small MainActivity
 * extensions look views up by id. row scrolls and idles the main looper first, so a view holder is
 * bound before it is read. The tests seed and read progress through AdConfig, and check
 * BaseApplication.puzzleItems, which holds the items of the category shown now.
 */
package com.rallabex.puzzleapps

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.puzzle.AdCategory
import app.puzzle.AdConfig
import app.puzzle.AppUtils
import app.puzzle.PuzzleItem
import app.puzzle.PuzzleType
import com.rallabex.fineartpuzzlegamesfree.R
import core.PuzzleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 2 to 5: the puzzle list, its categories, the info panel and opening a puzzle. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PuzzleListTest {

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.puzzleRecycler)

    /**
     * RecyclerView binds holders only for positions laid out on screen. Scrolling and then idling
     * the main looper runs that layout, so findViewHolderForAdapterPosition stops returning null
     * and the !! holds even for the last row.
     */
    private fun MainActivity.row(position: Int): View {
        list().scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The cast is nullable, so callers pick between !! and a safe call; after a recreation the
     * test uses the safe call.
     */
    private fun MainActivity.infoPanel() = supportFragmentManager.findFragmentById(R.id.infoFragmentContainer) as PuzzleFragment?

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the switcher's current child, which is the name on display, not the one set aside for
     * the next switch.
     */
    private fun MainActivity.category() =
        (findViewById<TextSwitcher>(R.id.textSwitcher).currentView as TextView).text.toString()

    /** Names with their second line, best time, stars of the best level, the last quarter locked, no banner. */
    @Test
    fun listShowsTheCategorysPuzzles() {
        val app = RuntimeEnvironment.getApplication()
        // The key names CATEGORY1, index 1, JIGSAW and level 2, and 125_000 ms is stored before
        // the list opens. The list then shows 125 s as 02:05 and gives item 1 level 2.
        val key = AppUtils.buildPuzzleKey(AdCategory.CATEGORY1, 1, PuzzleType.JIGSAW, 2)
        AdConfig.putValue(app, AdConfig.progressFileName(), key, 125_000L)
        val controller = openList()
        val main = controller.get()
        assertEquals(View.GONE, main.findViewById<View>(R.id.bannerAdView).visibility)
        // The first category has eight puzzles, so rows 0 to 7 exist.
        assertEquals(8, main.list().adapter!!.itemCount)
        val first = main.row(0)
        assertEquals("Red Circle\non yellow", first.text(R.id.puzzle_name))
        // Nothing was saved for index 0 yet, so its time reads 00:00.
        assertEquals("00:00", first.text(R.id.puzzleTime))
        // The thumbnail loads asynchronously, so the looper is polled until a drawable appears.
        idleUntil("the thumbnail") { first.findViewById<ImageView>(R.id.puzzle_thumbnail).drawable != null }
        val second = main.row(1)
        assertEquals("02:05", second.text(R.id.puzzleTime))
        assertEquals(2, BaseApplication.puzzleItems[1].level)
        assertEquals(View.GONE, second.findViewById<View>(R.id.locked_image).visibility)
        // Rows 0 to 6 are open and only row 7, the last of the eight, carries the lock.
        assertEquals(View.GONE, main.row(6).findViewById<View>(R.id.locked_image).visibility)
        assertEquals(View.VISIBLE, main.row(7).findViewById<View>(R.id.locked_image).visibility)
        assertEquals(PuzzleItem.Orientation.PORTRAIT, BaseApplication.puzzleItems[1].orientation)

        // Progress saved while away shows on resume
        AdConfig.putValue(app, AdConfig.progressFileName(), AppUtils.buildPuzzleKey(AdCategory.CATEGORY1, 0, PuzzleType.JIGSAW, 1), 3_000L)
        // Pausing and resuming makes the list read progress again, so the 3_000 ms written while
        // away shows as 00:03.
        controller.pause().resume()
        assertEquals("00:03", main.row(0).text(R.id.puzzleTime))
        screenshot(main, "list")
    }

    /** Next and previous switch the category, wrapping around; the category of a started game is restored. */
    @Test
    fun categorySelectorSwitchesAndRemembersTheCategory() {
        val main = openList().get()
        // The list starts in CATEGORY1, whose name is Shapes.
        assertEquals("Shapes", main.category())
        main.findViewById<View>(R.id.valueNextButton).performClick()
        // The idle lets the switcher and the list refresh before their text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Colours", main.category())
        assertEquals(AdCategory.CATEGORY2, BaseApplication.puzzleItems[0].category)
        // Colours names have no second line, unlike the first category's.
        assertFalse(main.row(0).text(R.id.puzzle_name).contains("\n"))
        main.findViewById<View>(R.id.valueNextButton).performClick()
        // A second next press from Colours goes back to Shapes, so the selector wraps around.
        assertEquals("Shapes", main.category())
        main.findViewById<View>(R.id.valuePreviousButton).performClick()
        // Previous from Shapes wraps back to Colours and reloads the shared items.
        assertEquals("Colours", main.category())
        assertEquals(AdCategory.CATEGORY2, BaseApplication.puzzleItems[0].category)

        // Starting a game stores the category. A freshly built MainActivity then opens on Colours,
        // not on the default first category.
        main.row(0).performClick()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Colours", restarted.category())
        assertEquals(AdCategory.CATEGORY2, BaseApplication.puzzleItems[0].category)
    }

    /** The info button opens the panel, and a tap on the button or back closes it, also after a rotation. */
    @Test
    fun infoButtonTogglesTheInfoPanel() {
        val controller = openList()
        val main = controller.get()
        val info = main.findViewById<View>(R.id.infoButton)
        info.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.infoPanel()!!.isAdded)
        assertTrue(main.findViewById<View>(R.id.btnMoreGames).isShown)
        // A tap at the button's place on screen reaches the button, not the panel
        tapThroughWindow(main, info)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.infoPanel()!!.isAdded)
        info.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Back closes the open panel instead of finishing the activity.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.infoPanel()!!.isAdded)
        assertFalse(main.isFinishing)
        info.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate stands in for a rotation, and the fragment manager brings the open panel back.
        val turned = controller.recreate().get()
        assertTrue(turned.infoPanel()!!.isAdded)
        turned.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Here the safe call treats a missing fragment the same as a closed one.
        assertFalse(turned.infoPanel()?.isAdded ?: false)
        assertFalse(turned.isFinishing)
    }

    /** Tapping an unlocked puzzle saves category and index and opens the game with that puzzle. */
    @Test
    fun tappingAPuzzleOpensTheGame() {
        val main = openList().get()
        // Row 2 is unlocked, so the tap starts GamePlayActivity, carrying that item's index and
        // image.
        main.row(2).performClick()
        val game = nextActivity() as GamePlayActivity
        assertEquals(2, game.puzzleItem.index)
        assertEquals(BaseApplication.puzzleItems[2].imageRes, game.puzzleItem.imageRes)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(2, AdConfig.getValue(app, AdConfig.prefsName(), AdConfig.indexKey(), -1))
        // The first category is stored as 0.
        assertEquals(0, AdConfig.getValue(app, AdConfig.prefsName(), AdConfig.categoryKey(), -1))
    }
}
