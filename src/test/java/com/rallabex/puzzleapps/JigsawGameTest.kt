/*
 * Drives the jigsaw screen through its real views. Pieces are lifted from the strip RecyclerView
 * by a touch move and reach the board as synthetic DragEvents that carry the group ID in ClipData;
 * groups on the board are moved, turned and released with MotionEvents. Geometry helpers find a
 * piece's on-screen centre through its group's matrix and its home position relative to the helper
 * image, so joins can be checked to within 1.5 px. Private fields, the sound pool and the
 * adapter's group list, are read by reflection to count snap sounds and find the selected group.
 */
package com.rallabex.puzzleapps

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.media.SoundPool
import android.os.Looper
import android.view.*
import android.view.DragEvent.*
import android.view.MotionEvent.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import app.puzzle.*
import app.puzzle.PuzzlePiece.Bump
import com.google.android.gms.ads.AdFill
import com.rallabex.fineartpuzzlegamesfree.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import puzzle.ui.PieceAdapter
import java.time.Duration
import kotlin.math.abs
import kotlin.math.sqrt

/** The jigsaw game from the launcher: drags from the strip end in drop events on the board, groups move by touch. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class JigsawGameTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The progress key built from category 1, item 0, the jigsaw type and 1; the finishing time is
     * saved under it.
     */
    private val key = AppUtils.buildPuzzleKey(AdCategory.CATEGORY1, 0, PuzzleType.JIGSAW, 1)
    private lateinit var list: ActivityController<MainActivity>
    private lateinit var game: GamePlayActivity
    private lateinit var all: List<PuzzleGroup>
    /**
     * Set by lift and attached only to ACTION_DROP events, as Android delivers clip data only with
     * a drop.
     */
    private var clip: ClipData? = null
    private val board get() = game.findViewById<RelativeLayout>(R.id.puzzleBoard)
    private val strip get() = game.findViewById<RecyclerView>(R.id.piecesList)
    private val timer get() = game.findViewById<TextView>(R.id.timerText)

    @Before
    fun reset() {
        BaseApplication.interstitialAd = null
        AdFill.setFilling(false)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun progress() = app.getSharedPreferences(AdConfig.progressFileName(), Context.MODE_PRIVATE)

    /**
     * Opens the list, clicks the first row, then pauses and stops the list so it can be restarted
     * later, and takes the game and a snapshot of its groups.
     */
    private fun openFirstPuzzle() {
        list = openList()
        val rows = list.get().findViewById<RecyclerView>(R.id.puzzleRecycler)
        idleUntil("the list") { rows.childCount > 0 }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.pause().stop()
        game = nextActivity() as GamePlayActivity
        idle()
        all = groups()
    }

    /**
     * Board children that are PuzzleGroups, in child order; groups still waiting in the strip are
     * INVISIBLE, so onBoard keeps only the VISIBLE ones.
     */
    private fun groups() = (0 until board.childCount).map { board.getChildAt(it) }.filterIsInstance<PuzzleGroup>()
    private fun onBoard() = groups().filter { it.visibility == View.VISIBLE }
    /**
     * Searches the group list taken when the game opened, so it still finds pieces whose groups
     * merged; it must be refreshed after a reset replaces the groups.
     */
    private fun piece(row: Int, col: Int) = all.flatMap { it.grouppedPieces }.first { it.row == row && it.col == col }
    private fun groupOf(p: PuzzlePiece) = p.parent as PuzzleGroup
    /**
     * Counts playbacks of the snap sound on the game's private SoundPool through Robolectric's
     * shadow.
     */
    private fun snaps() = shadowOf(GamePlayActivity::class.java.getDeclaredField("soundPool")
        .apply { isAccessible = true }.get(game) as SoundPool).getResourcePlaybacks(R.raw.snap).size

    private fun drag(action: Int, x: Float = 0f, y: Float = 0f) = board.dispatchDragEvent(DragEvent.obtain(action, x, y, 0f, 0f, 0,
        null, null, if (action == ACTION_DROP) clip else null, null, null, true))

    /** A finger moving on strip row [row] selects it; its drag carries the row's group ID, as the app's clip does. */
    private fun lift(row: Int = 0): PuzzleGroup {
        strip.scrollToPosition(row)
        idle()
        strip.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.pieceImage)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_MOVE, 5f, 5f, 0))
        idle()
        val adapter = strip.adapter as PieceAdapter
        // The adapter's list is private, so the selected row's group is read by reflection. The
        // board must answer true to ACTION_DRAG_STARTED, or Android sends it no further drag
        // events.
        val rows = PieceAdapter::class.java.getDeclaredField("puzzleGroupsArrayList").apply { isAccessible = true }.get(adapter) as List<*>
        val g = rows[adapter.selectedPosition] as PuzzleGroup
        clip = ClipData.newPlainText("groupID", g.groupID.toString())
        assertTrue(drag(ACTION_DRAG_STARTED))
        return g
    }

    /**
     * Tries each strip row until its group holds p, ending each wrong drag; firstNotNullOf throws
     * if no row matches.
     */
    private fun lift(p: PuzzlePiece) = (0 until strip.adapter!!.itemCount).firstNotNullOf { row ->
        lift(row).takeIf { it.grouppedPieces[0] === p } ?: null.also { drag(ACTION_DRAG_ENDED) }
    }

    /**
     * The drop point is taken as the group's centre, so it is shifted by the offset of p's centre:
     * a piece centred 20 px right of its group's centre, aimed at x = 300, is dropped at 280.
     */
    private fun drop(g: PuzzleGroup, at: PointF) {
        val c = centre(g.grouppedPieces[0])
        assertTrue(drag(ACTION_DROP, at.x - c.x + g.left + g.width / 2, at.y - c.y + g.top + g.height / 2))
        drag(ACTION_DRAG_ENDED)
        idle()
    }

    /** A finger goes down on [g], moves through each (x, y) after the first and lets go at the last. */
    private fun touch(g: PuzzleGroup, vararg at: Float) {
        // Coordinates are offset by 400, and the first pair is the DOWN; the 300 ms idle after the
        // UP lets any snap or animation after release finish.
        for (i in at.indices step 2) g.dispatchTouchEvent(MotionEvent.obtain(0, 0, if (i == 0) ACTION_DOWN else ACTION_MOVE, 400 + at[i], 400 + at[i + 1], 0))
        idle()
        g.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, 400 + at[at.size - 2], 400 + at.last(), 0))
        idle(300)
    }

    private fun tap(g: PuzzleGroup) = touch(g, 0f, 0f)
    /**
     * Goes down at the origin, passes (0, 100) and lets go at (dx, dy), so the net move is exactly
     * (dx, dy); tap goes down and up at one point.
     */
    private fun move(g: PuzzleGroup, dx: Float, dy: Float) = touch(g, 0f, 0f, 0f, 100f, dx, dy)
    private fun moveTo(p: PuzzlePiece, at: PointF) = centre(p).let { move(groupOf(p), at.x - it.x, at.y - it.y) }

    /**
     * Centre of p's body without its tab margins, mapped through the group's matrix so rotation
     * counts, then shifted by the group's position.
     */
    private fun centre(p: PuzzlePiece): PointF {
        val g = groupOf(p)
        val pt = floatArrayOf(p.left + p.offsetXLeft + p.widthWithoutOffset / 2f, p.top + p.offsetYTop + p.heightWithoutOffset / 2f)
        g.matrix.mapPoints(pt)
        return PointF(g.left + pt[0], g.top + pt[1])
    }

    /**
     * Each step is a quarter turn, (x, y) to (-y, x): turned(1, 10, 0) is (0, 10) and turned(2,
     * 10, 0) is (-10, 0).
     */
    private fun turned(turn: Int, x: Float, y: Float): PointF = if (turn == 0) PointF(x, y) else turned(turn - 1, -y, x)

    /** Where the body of [p] belongs in the picture turned [turn] quarters about the helper picture's centre; moved by (dx, dy). */
    private fun home(p: PuzzlePiece, turn: Int = 0, dx: Float = 0f, dy: Float = 0f): PointF {
        val lp = game.findViewById<View>(R.id.helperImage).layoutParams as RelativeLayout.LayoutParams
        val half = sqrt(all.size.toFloat()) / 2
        // Offset from the grid centre: on a 3 x 3 grid half is 1.5, so piece (0, 0) with 100 px
        // bodies sits at (-100, -100) from the helper image's centre.
        val o = turned(turn, (p.col + .5f - half) * p.widthWithoutOffset, (p.row + .5f - half) * p.heightWithoutOffset)
        return PointF(lp.leftMargin + lp.width / 2 + o.x + dx, lp.topMargin + lp.height / 2 + o.y + dy)
    }

    /** Grid neighbours on the board with one turn share a placed group, side by side; each join played the snap sound. */
    private fun assertJoined() {
        // Grid neighbours with the same turn must share a group, be placed and sit one body apart
        // in the turned direction. Each merge removes one group, so placed pieces minus groups
        // equals the snap count: three pieces in one group means two snaps.
        val placed = onBoard().flatMap { it.grouppedPieces }
        for (p in placed) for (q in placed) {
            val g = groupOf(p)
            if (abs(p.row - q.row) + abs(p.col - q.col) != 1 || g.groupRotation != groupOf(q).groupRotation) continue
            assertTrue(g === groupOf(q) && p.isPlaced)
            val o = turned(g.groupRotation, (q.col - p.col) * p.widthWithoutOffset.toFloat(), (q.row - p.row) * p.heightWithoutOffset.toFloat())
            assertEquals(o.x, centre(q).x - centre(p).x, 1.5f)
            assertEquals(o.y, centre(q).y - centre(p).y, 1.5f)
        }
        assertEquals(placed.size - onBoard().size, snaps())
    }

    /**
     * Compares constant states, so a filled star matches however its drawable was loaded.
     */
    private fun lit(v: View, id: Int) = v.findViewById<ImageView>(id).drawable.constantState ==
        v.context.getDrawable(R.drawable.ic_star_filled_24dp)!!.constantState

    /** The first puzzle, cut into 3 x 3 pieces with tabs, is dragged from the strip piece by piece, joined and done. */
    @Test
    fun jigsawFromTheLauncherIsJoinedPieceByPiece() {
        openFirstPuzzle()
        // Each piece starts alone and hidden, numbered in row-major order. Edge sides have no tab,
        // and the touching sides of neighbours differ.
        all.forEachIndexed { i, g ->
            val p = g.grouppedPieces.single()
            assertEquals(listOf(i, i, i / 3, i % 3, View.INVISIBLE, 0), listOf(g.groupID, p.idNo, p.row, p.col, g.visibility, g.groupRotation))
            assertEquals(listOf(p.row == 0, p.col == 2, p.row == 2, p.col == 0), p.pieceBumps!!.map { it == Bump.NO_BUMP })
            if (p.row < 2) assertNotEquals(p.bottomBump, piece(p.row + 1, p.col).topBump)
            if (p.col == 2) return@forEachIndexed
            assertNotEquals(p.rightBump, piece(p.row, p.col + 1).leftBump)
            val male = p.rightBump == Bump.MALE_BUMP
            // One eighth of a body width past the right edge, the bitmap is opaque for a male tab
            // and transparent for a female notch.
            val x = p.offsetXLeft + p.widthWithoutOffset + (if (male) 1 else -1) * p.widthWithoutOffset / 8
            assertEquals(if (male) 255 else 0, Color.alpha((p.drawable as BitmapDrawable).bitmap.getPixel(x, p.offsetYTop + p.heightWithoutOffset / 2)))
        }
        val helper = game.findViewById<View>(R.id.helperImage)
        // Showing the helper image also shows the timer, and after 65 s the timer reads 01:0x.
        game.findViewById<View>(R.id.helperButton).performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(helper.visibility, timer.visibility))
        idle(65_000)
        assertTrue(timer.text.startsWith("01:0"))
        // Lifting hides the helper and shrinks the strip by one. Drops land 6 px right and 5 px up
        // from home, close enough to snap, except the ninth, 200 px lower, which stays apart. A
        // tap on the first piece leaves it unturned while rotation is off.
        for (n in 1..9) {
            val g = lift()
            assertEquals(View.GONE, helper.visibility)
            drop(g, home(g.grouppedPieces[0], 0, 6f, if (n < 9) -5f else 200f))
            assertEquals(9 - n, strip.adapter!!.itemCount)
            if (n == 1) tap(g)
            assertEquals(0, g.groupRotation)
            if (n < 9) assertJoined() else assertEquals(listOf(8, 1), onBoard().map { it.grouppedPieces.size }.sortedDescending())
            if (n == 5) screenshot(game, "7_jigsaw_midway")
        }
        // Moving the last piece near home makes the eighth snap and completes the picture, which
        // finishes the game and opens GameOver.
        val last = onBoard().first { it.grouppedPieces.size == 1 }.grouppedPieces[0]
        assertFalse(game.isFinishing)
        moveTo(last, home(last, 0, -3f, 4f))
        assertEquals(listOf(9, 8), listOf(onBoard().single().grouppedPieces.size, snaps()))
        assertTrue(game.isFinishing)
        assertEquals(GameOver::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** The time is saved under the puzzle's key (a worse one replaced), GameOver shows it, the list shows it with one star. */
    @Test
    fun finishSavesTheTimeAndTheListShowsIt() {
        // A stored 600 s time is worse than this run of about 65 s, so it must be replaced.
        progress().edit().putLong(key, 600_000).commit()
        openFirstPuzzle()
        idle(65_000)
        repeat(9) { lift().let { drop(it, home(it.grouppedPieces[0])) } }
        assertTrue(game.isFinishing)
        val time = progress().getLong(key, 0)
        // The time covers the 65 s idle plus the later idles, hence the 65 to 75 s range.
        assertTrue("$time", time in 65_000..75_000)
        val over = nextActivity()
        val item = over.intent.getParcelableExtra<PuzzleItem>(PuzzleItem.extraKey())!!
        assertEquals(listOf(time, 1L), listOf(item.time, item.level.toLong()))
        assertEquals(AppUtils.formatDuration(time), over.findViewById<TextView>(R.id.timeText).text.toString())
        assertEquals(listOf(true, false), listOf(R.id.img_star_1, R.id.img_star_2).map { lit(over.window.decorView, it) })
        screenshot(over, "9_game_over")
        over.findViewById<View>(R.id.backButton).performClick()
        // Restarting the stopped list must rebind its rows with the new time and one star.
        list.restart().resume()
        val rows = list.get().findViewById<RecyclerView>(R.id.puzzleRecycler)
        idleUntil("the list again") { rows.findViewHolderForAdapterPosition(0) != null }
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(AppUtils.formatDuration(time), row.findViewById<TextView>(R.id.puzzleTime).text.toString())
        assertEquals(listOf(true, false), listOf(R.id.star_1, R.id.star_2).map { lit(row, it) })
    }

    /** Rotate on (pieces arrive turned, a tap turns), the snap rule and the finish: only an unturned whole finishes, a better time kept. */
    @Test
    fun snapJoinsANearNeighbourWithTheSameTurnAndTheUnturnedWholeFinishes() {
        // With rotate on, each group's view rotation is groupRotation quarters and at least one
        // group starts turned; the stored 1 s best time must survive this slower finish.
        AdConfig.putValue(app, AdConfig.getSettingsPrefsName(), AdConfig.getRotateKey(), true)
        progress().edit().putLong(key, 1_000).commit()
        openFirstPuzzle()
        assertTrue(all.all { it.rotation == it.groupRotation * 90f } && all.any { it.groupRotation != 0 })
        val spacing = AppUtils.dpToPx(GamePlayConfig.gridSpacingDp()).toDouble()
        // place drops p 400 px below home, clear of the others, then taps it to the given turn:
        // from 3 to 1 takes (4 + 1 - 3) % 4 = 2 taps. It then moves p to its home in the picture
        // turned homeTurn times, shifted by dx.
        fun place(row: Int, col: Int, turn: Int, homeTurn: Int = turn, dx: Float = 0f) = piece(row, col).also { p ->
            val g = lift(p)
            drop(g, home(p, 0, 0f, 400f))
            repeat((4 + turn - g.groupRotation) % 4) { tap(g) }
            assertEquals(listOf(turn, turn * 90f), listOf(g.groupRotation, g.rotation % 360))
            moveTo(p, home(p, homeTurn, dx))
        }
        // c is turned while its neighbours are not, and b sits 1.25 grid spacings right of home,
        // so nothing snaps yet.
        val a = place(0, 0, 0)
        val d = place(1, 1, 0)
        val c = place(1, 0, 1, 0)
        val b = place(0, 1, 0, 0, 1.25f * spacing.toFloat())
        assertEquals(listOf(4, 0), listOf(onBoard().size, snaps()))
        val g = groupOf(b)
        // With a threshold of 1.1 spacings, b's 1.25 gap stays open; with 1.4 it closes. b then
        // joins both a and d, which are not neighbours of each other, into one group and its own
        // group leaves the board, while c stays apart because its turn differs.
        game.snapPieceToNeighbors(g, spacing * 1.1, g.layoutParams as RelativeLayout.LayoutParams)
        assertEquals(4, onBoard().size)
        game.snapPieceToNeighbors(g, spacing * 1.4, g.layoutParams as RelativeLayout.LayoutParams)
        assertNull(g.parent)
        assertEquals(setOf(a, b, d), groupOf(a).grouppedPieces.toSet())
        assertEquals(listOf(groupOf(a), groupOf(c)), onBoard())
        assertTrue(a.isPlaced && b.isPlaced && d.isPlaced && !c.isPlaced)
        assertJoined()
        // Three taps take c from 1 to 0 quarters, and moving it near home then joins it as the
        // fourth piece.
        repeat(3) { tap(groupOf(c)) }
        moveTo(c, home(c, 0, 10f, -10f))
        assertEquals(4, groupOf(a).grouppedPieces.size)
        assertJoined()
        val whole = groupOf(a)
        // Dragged 700 px left, the group is held back with its right edge at 48 dp plus the menu
        // width.
        move(whole, -700f, 0f)
        idle(500)
        assertEquals(AppUtils.dpToPx(48) + game.resources.getDimensionPixelSize(R.dimen.menu_layout_size), whole.right)
        // Turning the group once and re-homing it in the quarter-turned picture lets the rest,
        // each placed with one turn, join it. The whole picture is then turned, so only the third
        // of the next taps, bringing it to 0, finishes.
        tap(whole)
        moveTo(a, home(a, 1))
        for (p in all.flatMap { it.grouppedPieces }.filter { it.parent !== whole }) place(p.row, p.col, 1)
        assertJoined()
        assertEquals(listOf(9, 1), listOf(whole.grouppedPieces.size, whole.groupRotation))
        tap(whole)
        tap(whole)
        assertFalse(game.isFinishing)
        tap(whole)
        assertTrue(game.isFinishing)
        assertEquals(1_000, progress().getLong(key, 0))
    }

    /** Rule: a piece with a male left tab joined by a piece of the column before it leaves no empty margin in the group. */
    @Test
    fun mergedGroupStartsAtItsLeftmostPiece() {
        openFirstPuzzle()
        // Resets until a middle piece has a male left tab, and refreshes the groups each time
        // because reset replaces them.
        while ((0..2).none { piece(it, 1).leftBump == Bump.MALE_BUMP }) { game.onResetRequested(); idle(); all = groups() }
        val row = (0..2).first { piece(it, 1).leftBump == Bump.MALE_BUMP }
        // Column 1 goes down first and column 0 then joins from the left; the merged group's
        // leftmost piece must start at x 0.
        for (col in 1 downTo 0) lift(piece(row, col)).let { drop(it, home(it.grouppedPieces[0])) }
        assertEquals(0, groupOf(piece(row, 0)).grouppedPieces.minOf { it.left })
        assertJoined()
    }

    /** Each control of the settings panel takes effect in the running game. */
    @Test
    fun settingsPanelControlsTakeEffect() {
        openFirstPuzzle()
        // The panel is the fragment in settingsContainer; a null view means it is closed.
        fun panel() = game.supportFragmentManager.findFragmentById(R.id.settingsContainer)?.view
        fun tap(v: View) = v.performClick().also { idle(); all = groups() }
        fun click(id: Int) = tap(panel()!!.findViewById(id))
        fun dialog(button: Int) = tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(button))
        val slide = game.findViewById<View>(R.id.slideBoard)
        tap(game.settingsButton)
        assertTrue(panel() != null)
        // Tapping the button again through the window closes the panel and unchecks the button.
        tapThroughWindow(game, game.settingsButton)
        idle()
        assertFalse(game.settingsButton.isChecked || panel() != null)
        tap(game.settingsButton)
        // The second option of the pieces switch gives 16 pieces in a 4 x 4 row-major grid and
        // stores 2 as the stars value.
        tap(panel()!!.findViewById<ViewGroup>(R.id.switchPuzzlePieces).getChildAt(1))
        assertEquals(listOf(16, 16, 2), listOf(all.size, strip.adapter!!.itemCount,
            AdConfig.getValue(game, AdConfig.getSettingsPrefsName(), AdConfig.getStarsKey(), 0)))
        assertEquals((0 until 16).map { it / 4 to it % 4 }, all.map { it.grouppedPieces[0].let { p -> p.row to p.col } })
        // Sliding mode swaps the strip for the slide board and leaves no jigsaw groups; jigsaw
        // mode brings the 16 back.
        click(R.id.optSlidingPuzzle)
        assertEquals(listOf(View.VISIBLE, View.GONE, 0), listOf(slide.visibility, strip.visibility, all.size))
        click(R.id.optJigsawPuzzle)
        assertEquals(listOf(View.GONE, View.VISIBLE, 16), listOf(slide.visibility, strip.visibility, all.size))
        click(R.id.switchNumberRotate)
        assertTrue(all.any { it.groupRotation != 0 } && all.all { it.rotation == it.groupRotation * 90f })
        click(R.id.switchNumberRotate)
        assertTrue(all.all { it.groupRotation == 0 })
        val kept = all
        // Turning the timer off hides it without rebuilding the groups.
        click(R.id.switchTime)
        assertEquals(listOf(View.INVISIBLE, kept), listOf(timer.visibility, all))
        click(R.id.switchTime)
        assertEquals(View.VISIBLE, timer.visibility)
        click(R.id.switchTime)
        click(R.id.switchSound)
        click(R.id.btnClose)
        assertFalse(game.settingsButton.isChecked || panel() != null)
        // Drops pieces at home until one join happens; with sound switched off, no snap plays.
        while (onBoard().none { it.grouppedPieces.size > 1 }) lift().let { drop(it, home(it.grouppedPieces[0])) }
        assertEquals(0, snaps())
        idle(20_000)
        val before = groups().toSet()
        tap(game.settingsButton)
        click(R.id.btnReset)
        // After the positive button the groups are the same objects. After the negative one the
        // game returns with 9 pieces, the timer visible and restarted, and sound on.
        dialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(before, all.toSet())
        click(R.id.btnReset)
        dialog(AlertDialog.BUTTON_NEGATIVE)
        idle(1_000)
        assertEquals(listOf(9, 9, View.VISIBLE), listOf(all.size, strip.adapter!!.itemCount, timer.visibility))
        assertTrue(timer.text.startsWith("00:0") && AppUtils.isSoundOn(game) && !game.isFinishing)
    }
}
