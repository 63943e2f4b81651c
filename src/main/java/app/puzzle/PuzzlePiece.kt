package app.puzzle

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import java.util.Random

/**
 * Represents an individual puzzle piece within a puzzle image
 */
class PuzzlePiece(context: Context) : AppCompatImageView(context) {
    /**
     * MALE_BUMP and FEMALE_BUMP are opposites: a tab facing a neighbour takes the opposite of the
     * neighbour's bump. NO_BUMP is used for outer edges.
     */
    enum class Bump {
        MALE_BUMP, NO_BUMP, FEMALE_BUMP
    }

    // ID number of this piece
    var idNo = 0

    // Positioning variables
    var xCoord = 0
    var yCoord = 0
    var pieceWidth = 0
    var pieceHeight = 0

    var row = 0
    var col = 0

    var borderPuzzleBitmap: Bitmap? = null

    // Offset measurements for piece positioning
    var widthWithoutOffset = 0
    var heightWithoutOffset = 0
    var offsetXLeft = 0
    var offsetYTop = 0
    var offsetXRight = 0
    var offsetYBottom = 0

    // Whether or not the piece has been placed
    private var placed = false

    // Puzzle bumps that are assigned to each puzzle piece tab (top, right, bottom, left)
    var pieceBumps: Array<Bump>? = null

    // Values determining if the piece is connected on each side
    private var connectedTop = false
    private var connectedRight = false
    private var connectedBottom = false
    private var connectedLeft = false


    /**
     * Takes the last piece in the list as the left neighbour, so pieces must be added in row-major
     * order. An empty list throws. The final branch is reached only when the neighbour's right
     * bump is null (no bumps assigned yet), and it falls back to FEMALE_BUMP.
     */
    private fun matchingLeftBump(pieces: ArrayList<PuzzlePiece>):Bump
    {
        return if (pieces[pieces.size - 1].rightBump === Bump.FEMALE_BUMP) {
            Bump.MALE_BUMP
        } else if (pieces[pieces.size - 1].rightBump === Bump.MALE_BUMP) {
            Bump.FEMALE_BUMP
        } else if (pieces[pieces.size - 1].rightBump === Bump.NO_BUMP) {
            Bump.NO_BUMP
        } else Bump.FEMALE_BUMP
    }

    /**
     * topPiecePosition is the index of the piece directly above in a row-major list. With 4
     * columns, row 2 col 1 gives 2*4 + 1 - 4 = 5, which is row 1 col 1.
     */
    private fun matchingTopBump(pieces: ArrayList<PuzzlePiece>, topPiecePosition : Int):Bump
    {
        return if (pieces[topPiecePosition].bottomBump === Bump.FEMALE_BUMP) {
            Bump.MALE_BUMP
        } else if (pieces[topPiecePosition].bottomBump === Bump.MALE_BUMP) {
            Bump.FEMALE_BUMP
        } else if (pieces[topPiecePosition].bottomBump === Bump.NO_BUMP) {
            Bump.NO_BUMP
        } else Bump.FEMALE_BUMP
    }
    /**
     * Assigns randomly generated male/female bumps to each tab in the puzzle piece. Border and
     * corner tabs get no bump, tabs facing earlier pieces get the matching bump.
     *
     * @param pieces This is our list of puzzle pieces so far, used for determining previously
     * assigned tab bumps.
     */
    fun assignBumps(puzzleColumns: Int, puzzleRows: Int, pieces: ArrayList<PuzzlePiece>) {
        // The array order is top, right, bottom, left, matching the getters below. Branches are
        // tested in order, so corners are matched before the border cases that would also cover
        // them. pieces must already hold every earlier piece in row-major order.
        if (col == 0 && row == 0) {
            // MATCHING CORNER
            pieceBumps = arrayOf(
                Bump.NO_BUMP,
                randomBump(),
                randomBump(),
                Bump.NO_BUMP
            )
        } else if (col != 0 && col != puzzleColumns - 1 && row == 0) {
            // TOP BORDER
            pieceBumps = arrayOf(
                Bump.NO_BUMP,
                randomBump(),
                randomBump(),
                matchingLeftBump(pieces)
            )
        } else if (row == 0 && col == puzzleColumns - 1) {
            // MATCHING CORNER
            pieceBumps = arrayOf(Bump.NO_BUMP, Bump.NO_BUMP, randomBump(), matchingLeftBump(pieces))
        } else if (col == 0 && row != 0 && row != puzzleRows - 1) {
            // LEFT BORDER
            pieceBumps = arrayOf(matchingTopBump(pieces , row * puzzleColumns + col - puzzleColumns),randomBump() , randomBump(), Bump.NO_BUMP)
        } else if (col == 0 && row == puzzleRows - 1) {
            // MATCHING CORNER
            pieceBumps = arrayOf(matchingTopBump(pieces , row * puzzleColumns + col - puzzleColumns), randomBump(), Bump.NO_BUMP, Bump.NO_BUMP)
        } else if (row == puzzleRows - 1 && col != 0 && col != puzzleColumns - 1) {
            // BOTTOM BORDER
            pieceBumps = arrayOf(matchingTopBump(pieces , row * puzzleColumns + col - puzzleColumns), randomBump(), Bump.NO_BUMP, matchingLeftBump(pieces))
        } else if (row == puzzleRows - 1 && col == puzzleColumns - 1) {
            // MATCHING CORNER
            pieceBumps = arrayOf(matchingTopBump(pieces , row * puzzleColumns + col - puzzleColumns),
                Bump.NO_BUMP,
                Bump.NO_BUMP,
                matchingLeftBump(pieces)
            )
        } else if (col == puzzleColumns - 1 && row != 0 && row != puzzleRows - 1) {
            // RIGHT BORDER
            pieceBumps = arrayOf(matchingTopBump(pieces , row * puzzleColumns + col - puzzleColumns),
                Bump.NO_BUMP,
                randomBump(),
                matchingLeftBump(pieces)
            )
        } else {
            // NONBORDER
            pieceBumps = arrayOf(matchingTopBump(pieces , row * puzzleColumns + col - puzzleColumns), randomBump(), randomBump(), matchingLeftBump(pieces))
        }
    }

    /**
     * Male and female are equally likely. Each tab is drawn independently.
     */
    private fun randomBump(): Bump {
        return if (Random().nextBoolean()) {
            Bump.MALE_BUMP
        } else {
            Bump.FEMALE_BUMP
        }
    }

    var views: MutableMap<Int, View> = mutableMapOf()
    init
    {
        // Keeps the bitmap's aspect ratio when the view is sized.
        adjustViewBounds = true
    }

    val isConnectedBottom: Boolean
        get() = connectedBottom

    // Some getters and setters...
    fun isConnectedLeft(): Boolean {
        return connectedLeft
    }
    fun isConnectedRight(): Boolean {
        return connectedRight
    }
    fun isConnectedTop(): Boolean {
        return connectedTop
    }
    fun setConnectedBottom(connectedBottom: Boolean) {
        this.connectedBottom = connectedBottom
    }
    fun setConnectedLeft(connectedLeft: Boolean) {
        this.connectedLeft = connectedLeft
    }
    fun setConnectedRight(connectedRight: Boolean) {
        this.connectedRight = connectedRight
    }
    fun setConnectedTop(connectedTop: Boolean) {
        this.connectedTop = connectedTop
    }
    override fun toString(): String {
        return "PuzzlePiece No $idNo"
    }
    /**
     * Each index follows the top, right, bottom, left order set in assignBumps. All four getters
     * return null until assignBumps has run.
     */
    val bottomBump: Bump?
        get() = pieceBumps?.get(2)
    val leftBump: Bump?
        get() = pieceBumps?.get(3)
    val rightBump: Bump?
        get() = pieceBumps?.get(1)
    val topBump: Bump?
        get() = pieceBumps?.get(0)

    val isPlaced: Boolean
        get() = placed

    fun setPlaced(placed: Boolean) {
        this.placed = placed
    }


}
