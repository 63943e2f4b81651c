/*
 * Runs the launch path end to end and saves a screenshot at each stage. The Start button becomes
 * visible only after idling, and clicking it finishes StartActivity and opens MainActivity. The
 * list counts as ready once its first row has a thumbnail drawable, and category one is expected
 * to hold eight puzzles.
 */
package com.rallabex.puzzleapps

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rallabex.fineartpuzzlegamesfree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start as a user runs it: launcher, Start button, then the puzzle list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @Test
    fun startShowsTheStartButtonThenThePuzzleList() {
        val start = launchApp()
        assertTrue(start is StartActivity)
        screenshot(start, "1_start")
        val startButton = start.findViewById<View>(R.id.startButton)
        idleUntil("the Start button") { startButton.visibility == View.VISIBLE }
        screenshot(start, "2_start_button")

        startButton.performClick()
        assertTrue(start.isFinishing)
        val main = nextActivity()
        assertTrue(main is MainActivity)
        val list = main.findViewById<RecyclerView>(R.id.puzzleRecycler)
        // A row can exist before its thumbnail is set, so the wait needs both a child and a
        // drawable on it.
        idleUntil("the thumbnails") {
            list.childCount > 0 && list.getChildAt(0).findViewById<ImageView>(R.id.puzzle_thumbnail).drawable != null
        }
        assertEquals(8, list.adapter!!.itemCount)
        screenshot(main, "3_puzzle_list")
    }
}
