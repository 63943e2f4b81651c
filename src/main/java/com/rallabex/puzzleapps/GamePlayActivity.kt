/*
 * Runs one game from the PuzzleItem passed in the intent. The picture is cut either into jigsaw
 * pieces, each starting in its own PuzzleGroup that is offered through the piece strip, or into
 * sliding tiles. onCreate lays out the strips and defers startPuzzle until the board has a size.
 * startPuzzle reads the settings preferences and builds either mode. Dragged groups snap to
 * neighbours and merge, and taps move sliding tiles. A Handler counts play time only between
 * onResume and onPause. The settings callbacks restart the game, and finishPuzzle stores the best
 * time and opens GameOver.
 */
package com.rallabex.puzzleapps

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.puzzle.AdConfig
import app.puzzle.AppUtils
import app.puzzle.GamePlayConfig
import app.puzzle.PuzzleDragListener
import app.puzzle.PuzzleGroup
import app.puzzle.PuzzleItem
import app.puzzle.PuzzlePiece
import app.puzzle.PuzzleTile
import app.puzzle.PuzzleType
import app.puzzle.SettingsFragment
import com.rallabex.fineartpuzzlegamesfree.R
import puzzle.ui.PieceAdapter
import java.util.Collections
import java.util.Random
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The game: the picture cut into jigsaw pieces that are dragged from the strip onto the board and
 * joined there, or into sliding tiles. The settings panel changes the game while it runs.
 */
class GamePlayActivity : AppCompatActivity(), SettingsFragment.SettingsListener {
    lateinit var puzzleItem: PuzzleItem
    lateinit var settingsButton: ToggleButton
    private lateinit var board: RelativeLayout
    private lateinit var menuLayout: LinearLayout
    private lateinit var piecesList: RecyclerView
    private lateinit var helperImage: ImageView
    private lateinit var shadowImage: ImageView
    private lateinit var timerText: TextView
    private lateinit var slideBoard: FrameLayout

    private val random = Random()
    /**
     * These defaults only hold until startPuzzle reads the stored settings. rotateEnabled is read
     * in onCreate, on reset and in its own callback.
     */
    private var gridSize = SettingsFragment.minPieceState
    private var puzzleType = SettingsFragment.defaultMode
    private var rotateEnabled = SettingsFragment.defaultRotate
    private var numbersEnabled = SettingsFragment.defaultNumbers
    /**
     * This blocks a second finishPuzzle and further tile taps once the puzzle is solved.
     */
    private var finished = false

    // Jigsaw: groups indexed by groupID, and every piece in row-major order
    private val allPuzzleGroups = ArrayList<PuzzleGroup>()
    private val allPuzzlePieces = ArrayList<PuzzlePiece>()
    /**
     * These are set on ACTION_DOWN and read by the following move and up events, so one drag is
     * tracked at a time.
     */
    private var touchX = 0f
    private var touchY = 0f
    private var touchLeft = 0
    private var touchTop = 0
    private var groupMoved = false

    // Sliding: tiles[position] is the tile shown at that place; the highest number is the gap
    private var tiles = ArrayList<PuzzleTile>()
    /**
     * The tile order restored from a saved state. It is used at most once by startSlidingPuzzle.
     */
    private var savedTiles: ArrayList<PuzzleTile>? = null
    private var tileBitmaps: List<Bitmap> = emptyList()

    private var soundPool: SoundPool? = null
    private var snapSoundId = 0
    /**
     * Play time is counted in milliseconds. lastTick is the clock reading that the next tick
     * measures from.
     */
    private var elapsedTime = 0L
    private var lastTick = 0L
    private val timerHandler = Handler(Looper.getMainLooper())
    private val timerTick = object : Runnable {
        override fun run() {
            tick()
            // The runnable posts itself again each second until onPause removes it.
            timerHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.game_play)
        // The intent must carry the item, otherwise the non-null assertion throws.
        puzzleItem = intent.getParcelableExtra(PuzzleItem.extraKey())!!
        board = findViewById(R.id.puzzleBoard)
        menuLayout = findViewById(R.id.menuLayout)
        piecesList = findViewById(R.id.piecesList)
        helperImage = findViewById(R.id.helperImage)
        shadowImage = findViewById(R.id.shadowImage)
        timerText = findViewById(R.id.timerText)
        slideBoard = findViewById(R.id.slideBoard)
        settingsButton = findViewById(R.id.settingsButton)
        settingsButton.setOnCheckedChangeListener { _, isChecked -> showSettings(isChecked) }
        findViewById<View>(R.id.helperButton).setOnClickListener {
            helperImage.visibility = if (helperImage.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        soundPool = SoundPool.Builder().setMaxStreams(2).build()
        snapSoundId = soundPool!!.load(this, R.raw.snap, 1)
        arrangeStrips()
        // startPuzzle does not read the rotate setting, so it is read here and again in the reset
        // and rotate callbacks.
        rotateEnabled = setting(AdConfig.getRotateKey(), SettingsFragment.defaultRotate) as Boolean
        if (savedInstanceState != null) {
            // Tiles are only saved in slide mode. startSlidingPuzzle ignores them if the grid size
            // has changed since.
            savedTiles = savedInstanceState.getParcelableArrayList(PuzzleTile.getTilesKey())
            elapsedTime = savedInstanceState.getLong(TIME_KEY)
        }
        // Posting waits for layout, because playArea needs the board's width and height, which are
        // zero before the first layout pass.
        board.post { startPuzzle() }
    }

    override fun onResume() {
        super.onResume()
        // Starting from the current time leaves the paused interval out of the count.
        lastTick = SystemClock.elapsedRealtime()
        timerHandler.post(timerTick)
    }

    override fun onPause() {
        super.onPause()
        timerHandler.removeCallbacks(timerTick)
        // The final tick adds the time since the last whole second before the pause.
        tick()
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool?.release()
        soundPool = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(TIME_KEY, elapsedTime)
        if (puzzleType == PuzzleType.SLIDE) outState.putParcelableArrayList(PuzzleTile.getTilesKey(), tiles)
    }

    private fun tick() {
        val now = SystemClock.elapsedRealtime()
        // For example, lastTick 10000 and now 11000 add 1000 ms.
        elapsedTime += now - lastTick
        lastTick = now
        timerText.text = AppUtils.formatDuration(elapsedTime)
    }

    /** Hides the helper picture. */
    fun resetHelperImage() {
        helperImage.visibility = View.GONE
    }

    private fun showSettings(show: Boolean) {
        val fragment = supportFragmentManager.findFragmentById(R.id.settingsContainer)
        // A panel is only added when none is shown and only removed when one is, so repeated
        // toggles never stack panels.
        if (show && fragment == null) {
            supportFragmentManager.beginTransaction().add(R.id.settingsContainer, SettingsFragment()).commit()
        } else if (!show && fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    /** Menu strip on the top and pieces along the bottom for a portrait picture; left and right for a landscape one. */
    private fun arrangeStrips() {
        val landscape = puzzleItem.orientation == PuzzleItem.Orientation.LANDSCAPE
        val menuSize = resources.getDimensionPixelSize(R.dimen.menu_layout_size)
        val listSize = resources.getDimensionPixelSize(R.dimen.puzzle_items_list_size)
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        menuLayout.orientation = if (landscape) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // In landscape the menu is menuSize wide and full height, while in portrait it is full
        // width and menuSize tall.
        menuLayout.layoutParams = RelativeLayout.LayoutParams(if (landscape) menuSize else match, if (landscape) match else menuSize)
        piecesList.layoutParams = RelativeLayout.LayoutParams(if (landscape) listSize else match, if (landscape) match else listSize).apply {
            addRule(if (landscape) RelativeLayout.ALIGN_PARENT_RIGHT else RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        piecesList.layoutManager = LinearLayoutManager(this, if (landscape) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false)
        // The settings panel opens beside the menu strip, so that the Settings button stays its toggle.
        findViewById<View>(R.id.settingsContainer).layoutParams = RelativeLayout.LayoutParams(match, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(if (landscape) RelativeLayout.RIGHT_OF else RelativeLayout.BELOW, R.id.menuLayout)
        }
    }

    /** The part of the board beside the menu strip and, when it shows, the piece strip. */
    private fun playArea(): Rect {
        val menuSize = resources.getDimensionPixelSize(R.dimen.menu_layout_size)
        // The strip's size is subtracted only while it is visible. In sliding mode it is hidden
        // and the play area is larger.
        val listSize = if (piecesList.visibility == View.VISIBLE) resources.getDimensionPixelSize(R.dimen.puzzle_items_list_size) else 0
        return if (puzzleItem.orientation == PuzzleItem.Orientation.LANDSCAPE) Rect(menuSize, 0, board.width - listSize, board.height)
        else Rect(0, menuSize, board.width, board.height - listSize)
    }

    private fun setting(key: String, defaultValue: Any): Any =
        AdConfig.getValue(this, AdConfig.getSettingsPrefsName(), key, defaultValue)!!

    private fun startPuzzle() {
        finished = false
        // Groups from the previous game are removed from the board before both lists are cleared.
        for (group in allPuzzleGroups) board.removeView(group)
        allPuzzleGroups.clear()
        allPuzzlePieces.clear()
        slideBoard.removeAllViews()
        gridSize = setting(AdConfig.getPiecesKey(), SettingsFragment.minPieceState) as Int
        // The mode is stored as the enum's name. An unknown name makes valueOf throw.
        puzzleType = PuzzleType.valueOf(setting(AdConfig.getPuzzleTypeKey(), SettingsFragment.defaultMode.toString()) as String)
        numbersEnabled = setting(AdConfig.getNumbersKey(), SettingsFragment.defaultNumbers) as Boolean
        setTimeEnabled(setting(AdConfig.getTimeKey(), true) as Boolean)

        val sliding = puzzleType == PuzzleType.SLIDE
        piecesList.visibility = if (sliding) View.GONE else View.VISIBLE
        slideBoard.visibility = if (sliding) View.VISIBLE else View.GONE

        // The picture is scaled to fit the play area, to a whole number of pieces each way
        val area = playArea()
        val picture = BitmapFactory.decodeResource(resources, puzzleItem.imageRes)
        // For example, an area of 1000x600 and a picture of 2000x1000 give scale min(0.45, 0.54) =
        // 0.45. With grid 4, the pieces are 225 by 112 pixels (112.5 cut down) and the image is
        // 900x448.
        val scale = min(area.width() * 0.9f / picture.width, area.height() * 0.9f / picture.height)
        val pieceWidth = (picture.width * scale / gridSize).toInt()
        val pieceHeight = (picture.height * scale / gridSize).toInt()
        val image = Bitmap.createScaledBitmap(picture, pieceWidth * gridSize, pieceHeight * gridSize, true)
        val params = RelativeLayout.LayoutParams(image.width, image.height)
        // The margins centre the image in the play area.
        params.leftMargin = area.centerX() - image.width / 2
        params.topMargin = area.centerY() - image.height / 2
        helperImage.layoutParams = params
        helperImage.setImageBitmap(image)
        resetHelperImage()
        if (sliding) {
            // The slide board copies the helper picture's size and place, so the tiles cover
            // exactly the picture.
            slideBoard.layoutParams = RelativeLayout.LayoutParams(params)
            startSlidingPuzzle(image, pieceWidth, pieceHeight)
        } else {
            startJigsawPuzzle(image, pieceWidth, pieceHeight)
        }
    }

    private fun restartPuzzle() {
        elapsedTime = 0
        lastTick = SystemClock.elapsedRealtime()
        tick()
        // Dropping the saved order makes a restart shuffle a new one.
        savedTiles = null
        startPuzzle()
    }

    /* ===================== JIGSAW ===================== */

    @SuppressLint("ClickableViewAccessibility")
    private fun startJigsawPuzzle(image: Bitmap, pieceWidth: Int, pieceHeight: Int) {
        PuzzleItem.widthRatio = pieceWidth
        PuzzleItem.heightRatio = pieceHeight
        for (row in 0 until gridSize) {
            for (col in 0 until gridSize) {
                val piece = PuzzlePiece(this)
                piece.row = row
                piece.col = col
                piece.idNo = row * gridSize + col
                // Bumps are assigned before the offsets, because the offsets depend on the bump
                // kinds.
                piece.assignBumps(gridSize, gridSize, allPuzzlePieces)
                // A male tab stands out a quarter of the body beyond its side
                piece.widthWithoutOffset = pieceWidth
                piece.heightWithoutOffset = pieceHeight
                // For example, with pieceWidth 225 a male left tab adds 56 pixels, so the piece
                // bitmap is 281 pixels wide.
                piece.offsetXLeft = if (piece.leftBump == PuzzlePiece.Bump.MALE_BUMP) pieceWidth / 4 else 0
                piece.offsetXRight = if (piece.rightBump == PuzzlePiece.Bump.MALE_BUMP) pieceWidth / 4 else 0
                piece.offsetYTop = if (piece.topBump == PuzzlePiece.Bump.MALE_BUMP) pieceHeight / 4 else 0
                piece.offsetYBottom = if (piece.bottomBump == PuzzlePiece.Bump.MALE_BUMP) pieceHeight / 4 else 0
                piece.pieceWidth = pieceWidth + piece.offsetXLeft + piece.offsetXRight
                piece.pieceHeight = pieceHeight + piece.offsetYTop + piece.offsetYBottom
                // This is where the piece bitmap's corner falls in the picture. For example,
                // column 1 with a male left tab gives 225 - 56 = 169.
                piece.xCoord = col * pieceWidth - piece.offsetXLeft
                piece.yCoord = row * pieceHeight - piece.offsetYTop
                val shape = pieceShape(piece)
                piece.setImageBitmap(drawPiece(image, piece, shape, false))
                piece.borderPuzzleBitmap = drawPiece(image, piece, shape, true)
                allPuzzlePieces.add(piece)
            }
        }
        for (piece in allPuzzlePieces) {
            // Each piece starts alone in a group whose id is its index in the group list.
            val group = PuzzleGroup(this, allPuzzleGroups.size)
            group.addView(piece)
            if (rotateEnabled) {
                group.groupRotation = random.nextInt(4)
                // groupRotation counts quarter turns from 0 to 3, and the view's rotation is set
                // to match.
                group.rotation = group.groupRotation * 90f
            }
            // Groups start hidden. Snapping ignores groups that are not visible.
            group.visibility = View.INVISIBLE
            group.setOnTouchListener { view, event -> onGroupTouch(view as PuzzleGroup, event) }
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Negative right and bottom margins widen the space RelativeLayout measures the group
            // in, so a group near the board's right or bottom edge keeps its full size.
            params.rightMargin = -1000
            params.bottomMargin = -1000
            board.addView(group, params)
            allPuzzleGroups.add(group)
        }
        // The strip gets a shuffled copy, while allPuzzleGroups keeps its order by group id.
        val pieceAdapter = PieceAdapter(this, ArrayList(allPuzzleGroups.shuffled(random)), shadowImage)
        piecesList.adapter = pieceAdapter
        board.setOnDragListener(PuzzleDragListener(this, allPuzzleGroups, pieceAdapter, puzzleItem))
    }

    /** The piece's outline in its own bitmap: the body with a knob added for each male tab and cut out for each female one. */
    private fun pieceShape(piece: PuzzlePiece): Path {
        val left = piece.offsetXLeft.toFloat()
        val top = piece.offsetYTop.toFloat()
        val width = piece.widthWithoutOffset.toFloat()
        val height = piece.heightWithoutOffset.toFloat()
        val shape = Path()
        shape.addRect(left, top, left + width, top + height, Path.Direction.CW)
        fun tab(bump: PuzzlePiece.Bump?, x: Float, y: Float, dx: Int, dy: Int, size: Int) {
            if (bump == null || bump == PuzzlePiece.Bump.NO_BUMP) return
            val radius = size * 0.75f
            // The circle's radius is 0.75 of the tab size. A male knob's centre lies 0.25 size
            // outside the edge, so it reaches the full size outward. A female centre lies 0.25
            // size inside, so the hole cuts the full size inward. For example, size 56 gives
            // radius 42 with the centre 14 pixels off the edge.
            val reach = if (bump == PuzzlePiece.Bump.MALE_BUMP) size - radius else radius - size
            val knob = Path()
            knob.addCircle(x + dx * reach, y + dy * reach, radius, Path.Direction.CW)
            shape.op(knob, if (bump == PuzzlePiece.Bump.MALE_BUMP) Path.Op.UNION else Path.Op.DIFFERENCE)
        }
        // The dx and dy signs point each tab outward from its side. Tab sizes are a quarter of the
        // body, matching the offsets set in startJigsawPuzzle.
        tab(piece.topBump, left + width / 2, top, 0, -1, piece.heightWithoutOffset / 4)
        tab(piece.rightBump, left + width, top + height / 2, 1, 0, piece.widthWithoutOffset / 4)
        tab(piece.bottomBump, left + width / 2, top + height, 0, 1, piece.heightWithoutOffset / 4)
        tab(piece.leftBump, left, top + height / 2, -1, 0, piece.widthWithoutOffset / 4)
        return shape
    }

    private fun drawPiece(image: Bitmap, piece: PuzzlePiece, shape: Path, border: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(piece.pieceWidth, piece.pieceHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.save()
        canvas.clipPath(shape)
        // Shifting the picture by the piece's coordinates puts its part of the picture at the
        // bitmap's origin, and the clip keeps only the shape.
        canvas.drawBitmap(image, -piece.xCoord.toFloat(), -piece.yCoord.toFloat(), null)
        canvas.restore()
        // The border version adds a yellow outline 2 dp wide around the same shape.
        if (border) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = AppUtils.dpToPx(2).toFloat()
            paint.color = Color.YELLOW
            canvas.drawPath(shape, paint)
        }
        return bitmap
    }

    /** A group follows the finger; a tap turns it when rotate is on. */
    private fun onGroupTouch(group: PuzzleGroup, event: MotionEvent): Boolean {
        val params = group.layoutParams as RelativeLayout.LayoutParams
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used, so moving the group during the drag does not
                // shift the reference point.
                touchX = event.rawX
                touchY = event.rawY
                touchLeft = params.leftMargin
                touchTop = params.topMargin
                groupMoved = false
                group.bringToFront()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - touchX
                val dy = event.rawY - touchY
                // Movement within the touch slop stays a tap. Once the slop is passed, the drag
                // counts as a move until the finger lifts.
                if (hypot(dx, dy) > ViewConfiguration.get(this).scaledTouchSlop) groupMoved = true
                if (groupMoved) {
                    // The margins are the position at touch-down plus the total finger travel, so
                    // rounding errors never build up.
                    params.leftMargin = touchLeft + dx.toInt()
                    params.topMargin = touchTop + dy.toInt()
                    group.layoutParams = params
                }
            }
            MotionEvent.ACTION_UP -> {
                if (groupMoved) {
                    snapPieceToNeighbors(group, AppUtils.dpToPx(GamePlayConfig.gridSpacingDp()).toDouble(), params)
                } else if (rotateEnabled) {
                    group.rotate()
                    checkJigsawDone()
                }
            }
        }
        // Every event is consumed, so the group keeps receiving the move and up events of its
        // gesture.
        return true
    }

    /**
     * Where a piece of the group lies within gridSpacing of its place beside a grid neighbour in
     * another group on the board with the same turn, the group moves into that place and the two
     * merge. Then the group is kept on screen.
     */
    fun snapPieceToNeighbors(puzzleGroup: PuzzleGroup, gridSpacing: Double, params: RelativeLayout.LayoutParams) {
        // A group that is not on the board is left where it is.
        if (puzzleGroup.parent == null) return
        var group = puzzleGroup
        placeGroup(group, params)
        // After a merge the search starts again, because the merged group has new pieces and new
        // neighbours. It ends when no piece is within range.
        search@ while (true) {
            for (piece in group.grouppedPieces) {
                val current = boardPosition(group, piece, 0, 0)
                for (other in allPuzzleGroups) {
                    // Only visible groups on the board with the same quarter turns can join, so
                    // their pictures line up.
                    if (other === group || other.parent == null || other.visibility != View.VISIBLE || other.groupRotation != group.groupRotation) continue
                    for (neighbour in other.grouppedPieces) {
                        // A row or column difference of exactly one selects the direct grid
                        // neighbours and no diagonal ones.
                        if (abs(neighbour.row - piece.row) + abs(neighbour.col - piece.col) != 1) continue
                        // The target lies whole pieces away from the neighbour by the column and
                        // row difference. For example, a piece at column 3 beside a neighbour at
                        // column 2 belongs one piece width to its right, before any rotation.
                        val target = boardPosition(other, neighbour, piece.col - neighbour.col, piece.row - neighbour.row)
                        if (hypot(target.x - current.x, target.y - current.y) > gridSpacing) continue
                        val lp = group.layoutParams as RelativeLayout.LayoutParams
                        // Moving by the exact difference makes the two pieces meet without a gap.
                        lp.leftMargin += (target.x - current.x).roundToInt()
                        lp.topMargin += (target.y - current.y).roundToInt()
                        placeGroup(group, lp)
                        // The moving group is now the merged one, so further snaps move and grow
                        // it.
                        group = mergeGroups(other, group)
                        AppUtils.playSound(soundPool, snapSoundId, this)
                        continue@search
                    }
                }
            }
            break
        }
        group.updateVirtualBounds()
        group.correctPosition(puzzleItem.orientation)
        checkJigsawDone()
    }

    /** Moves the pieces of moved into target, which keeps its place on the board; moved leaves the board. */
    private fun mergeGroups(target: PuzzleGroup, moved: PuzzleGroup): PuzzleGroup {
        // The anchor's board position is taken before and after the merge, and the margins are
        // moved by the difference. This way, any change in the group's layout from taking in new
        // pieces leaves the target's pieces where they were.
        val anchor = target.grouppedPieces[0]
        val before = boardPosition(target, anchor, 0, 0)
        target.mergeGroup(moved)
        board.removeView(moved)
        val params = target.layoutParams as RelativeLayout.LayoutParams
        placeGroup(target, params)
        val after = boardPosition(target, anchor, 0, 0)
        params.leftMargin += (before.x - after.x).roundToInt()
        params.topMargin += (before.y - after.y).roundToInt()
        placeGroup(target, params)
        // Every piece of the merged group is marked as placed.
        for (piece in target.grouppedPieces) piece.setPlaced(true)
        return target
    }

    /** Lays the group out at its margins at once, so its bounds can be read before the next layout pass. */
    private fun placeGroup(group: PuzzleGroup, params: RelativeLayout.LayoutParams) {
        group.layoutParams = params
        // Measuring with UNSPECIFIED takes the group's natural size, which sets the layout bounds
        // that boardPosition reads.
        group.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        group.layout(params.leftMargin, params.topMargin, params.leftMargin + group.measuredWidth, params.topMargin + group.measuredHeight)
    }

    /**
     * The board position of the centre of the piece's body moved by whole pieces along the
     * picture's columns and rows, with the group's quarter turns about its centre applied.
     */
    private fun boardPosition(group: PuzzleGroup, piece: PuzzlePiece, cols: Int, rows: Int): PointF {
        var x = piece.left + piece.offsetXLeft + piece.widthWithoutOffset * (cols + 0.5f) - group.width / 2f
        var y = piece.top + piece.offsetYTop + piece.heightWithoutOffset * (rows + 0.5f) - group.height / 2f
        // Each quarter turn maps (x, y) to (-y, x), which is clockwise on screen where y grows
        // downward. For example, (10, 0) becomes (0, 10).
        repeat(group.groupRotation) {
            val turned = -y
            y = x
            x = turned
        }
        // The offset is added to the group's unrotated centre, because a view turns about its
        // centre by default.
        return PointF(group.left + group.width / 2f + x, group.top + group.height / 2f + y)
    }

    private fun checkJigsawDone() {
        // The puzzle is done when a single unturned group on the board holds every piece.
        if (allPuzzleGroups.any { it.parent != null && it.groupRotation == 0 && it.grouppedPieces.size == allPuzzlePieces.size }) finishPuzzle()
    }

    /* ===================== SLIDING ===================== */

    private fun startSlidingPuzzle(image: Bitmap, pieceWidth: Int, pieceHeight: Int) {
        val count = gridSize * gridSize
        tileBitmaps = (0 until count).map {
            // Tile n is cut from column n % gridSize and row n / gridSize. For example, with grid
            // 3, tile 5 is column 2, row 1.
            Bitmap.createBitmap(image, it % gridSize * pieceWidth, it / gridSize * pieceHeight, pieceWidth, pieceHeight)
        }
        // A saved order is reused only if it has the same number of tiles as the current grid.
        tiles = savedTiles?.takeIf { it.size == count } ?: shuffledTiles(count)
        savedTiles = null
        for (position in 0 until count) {
            val tileView = TextView(this)
            tileView.gravity = android.view.Gravity.CENTER
            tileView.textSize = 24f
            // Each view stays at a fixed position. showTiles changes which tile it displays.
            tileView.setOnClickListener { onTileTapped(position) }
            val params = FrameLayout.LayoutParams(pieceWidth, pieceHeight)
            params.leftMargin = position % gridSize * pieceWidth
            params.topMargin = position / gridSize * pieceHeight
            slideBoard.addView(tileView, params)
        }
        showTiles()
    }

    /** The solved order, moved by random legal moves of the gap until it is no longer solved. */
    private fun shuffledTiles(count: Int): ArrayList<PuzzleTile> {
        // Each tile gets its number colour from its own bitmap before shuffling.
        val shuffled = ArrayList((0 until count).map { PuzzleTile(it, numberColor(tileBitmaps[it])) })
        while (isSolved(shuffled)) {
            // Only legal gap moves are made, so the result can always be solved. A 3x3 grid makes
            // 180 moves per round, and the rounds repeat while the order is still solved.
            repeat(count * 20) {
                val gap = gapPosition(shuffled)
                Collections.swap(shuffled, gap, (0 until count).filter { isNextTo(it, gap) }.random())
            }
        }
        return shuffled
    }

    /** Black on a light tile, white on a dark one. */
    private fun numberColor(tile: Bitmap): Int {
        val pixel = tile.getPixel(tile.width / 2, tile.height / 2)
        // The weights sum to 1000, so this compares the weighted brightness of the centre pixel
        // with 128. A grey value of exactly 128 gets white.
        return if (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 > 128000) Color.BLACK else Color.WHITE
    }

    /**
     * The tile with the highest number is the gap.
     */
    private fun gapPosition(tiles: List<PuzzleTile>) = tiles.indexOfFirst { it.number == tiles.size - 1 }

    private fun isNextTo(position: Int, gap: Int) =
        (position / gridSize == gap / gridSize && abs(position - gap) == 1) || abs(position - gap) == gridSize

    private fun isSolved(tiles: List<PuzzleTile>) = tiles.indices.all { tiles[it].number == it }

    private fun onTileTapped(position: Int) {
        val gap = gapPosition(tiles)
        // Taps after the finish or on tiles that are not next to the gap do nothing.
        if (finished || !isNextTo(position, gap)) return
        Collections.swap(tiles, position, gap)
        showTiles()
        if (isSolved(tiles)) finishPuzzle()
    }

    private fun showTiles() {
        for (position in tiles.indices) {
            val tileView = slideBoard.getChildAt(position) as TextView
            val tile = tiles[position]
            // The gap shows neither a picture nor a number.
            val gap = tile.number == tiles.size - 1
            tileView.background = if (gap) null else BitmapDrawable(resources, tileBitmaps[tile.number])
            // Numbers are shown from 1, so tile 0 reads "1".
            tileView.text = if (gap || !numbersEnabled) "" else (tile.number + 1).toString()
            tileView.setTextColor(tile.color)
        }
    }

    /* ===================== FINISH ===================== */

    /** Keeps the better time under the puzzle's key for the stars the settings give, and opens the game over screen. */
    private fun finishPuzzle() {
        // This guard makes a second solve event, for example from a rotation and a snap, a no-op.
        if (finished) return
        finished = true
        // A last tick counts the time since the last whole second.
        tick()
        val stars = setting(AdConfig.getStarsKey(), SettingsFragment.defaultStars()) as Int
        val key = AppUtils.buildPuzzleKey(puzzleItem.category, puzzleItem.index, puzzleType, stars)
        // A missing record gives null, so the first finish always stores its time.
        val bestTime = AdConfig.getValue(this, AdConfig.progressFileName(), key, null) as Long?
        if (bestTime == null || elapsedTime < bestTime) {
            // Only a faster time replaces the stored record.
            AdConfig.putValue(this, AdConfig.progressFileName(), key, elapsedTime)
        }
        puzzleItem.time = elapsedTime
        puzzleItem.level = stars
        startActivity(Intent(applicationContext, GameOver::class.java).putExtra(PuzzleItem.extraKey(), puzzleItem))
        // The game screen is closed, so going back from the result skips it.
        finish()
    }

    /* ===================== SETTINGS ===================== */

    override fun setTimeEnabled(enabled: Boolean) {
        timerText.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The restart reads every setting again from the preferences file.
     */
    override fun setPieceState(state: Int) = restartPuzzle()

    // The setting is stored by the panel and read by AppUtils.playSound.
    override fun setSoundEnabled(enabled: Boolean) {}

    // Taken from the panel, which does not tell of the switch's brief flip at the largest grid
    override fun setRotateEnabled(enabled: Boolean) {
        // startPuzzle does not read the rotate setting, so it is kept here before the restart.
        rotateEnabled = enabled
        restartPuzzle()
    }

    override fun setNumbersEnabled(enabled: Boolean) {
        numbersEnabled = enabled
        // The tiles are redrawn without a restart, so the current order and time stay.
        if (puzzleType == PuzzleType.SLIDE) showTiles()
    }

    override fun onCloseRequested() {
        // Unchecking the button fires its listener, which removes the panel.
        settingsButton.isChecked = false
    }

    override fun setPuzzleMode(mode: PuzzleType) = restartPuzzle()

    override fun onResetRequested() {
        // The stored rotate setting is read again, because startPuzzle does not read it.
        rotateEnabled = setting(AdConfig.getRotateKey(), SettingsFragment.defaultRotate) as Boolean
        restartPuzzle()
    }

    companion object {
        /**
         * This is the bundle key for the elapsed time kept across recreation.
         */
        private const val TIME_KEY = "elapsed_time"
    }
}
