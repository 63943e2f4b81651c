/*
 * Keeps a set of puzzle pieces that move and rotate together as one RelativeLayout, placing each
 * piece by margins worked out from its grid row and column. The overrides for adding and removing
 * child views keep a parallel piece list in step, and mergeGroup, hasMatchingNeighbor and the
 * connection marking all read that list. A virtual bounding box tracks the area the group covers
 * once rotated. rotate and updateVirtualBounds recompute that box, and correctPosition compares it
 * with the parent's edges, less any menu or list strip, then animates an off-screen group back
 * into reach.
 */
package app.puzzle

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rallabex.fineartpuzzlegamesfree.R

class PuzzleGroup(context: Context, val groupID: Int) : RelativeLayout(context) {


    val viewCache = mutableMapOf<Int, View>()
    /**
     * Minimum size, in dp, of the part of a group that must stay on screen; correctPosition
     * converts it to pixels before use.
     */
    private val touchTargetSize = 48 // dp
    /**
     * Mirrors the child views and is kept by the addView, removeView and removeAllViews overrides,
     * so every entry is a PuzzlePiece.
     */
    private val pieces = ArrayList<PuzzlePiece>()
    /**
     * Returns the live backing list, not a copy, so its contents change as views are added or
     * removed.
     */
    val grouppedPieces: List<PuzzlePiece>
        get() = pieces
    /**
     * Number of quarter turns applied by rotate, kept in the range 0 to 3.
     */
    var groupRotation: Int = 0
    var canMove : Boolean = true
    /**
     * The virt values describe the axis-aligned box the group occupies after rotation, in the
     * parent's coordinates; each setter only stores the value and logs it.
     */
    var virtHeight: Int = 0
        set(value) {
            field = value
            Log.d(logTag,"setVirtHeight: "+virtHeight+" real pieceHeight : "+height)
        }
    var virtWidth: Int = 0
        set(value) {
            field = value
            Log.d(logTag,"setVirtWidth: "+virtWidth+" real pieceWidth : "+width)
        }
    var virtRight: Int = 0
        set(value) {
            field = value
            Log.d(logTag,"setVirtRigth: "+virtRight+" real right : "+right)
        }
    var virtBottom: Int = 0
        set(value) {
            field = value
            Log.d(logTag,"setVirtBottom: "+virtBottom+" real bottom : "+bottom)
        }
    var virtTop: Int = 0
        set(value) {
            field = value
            Log.d(logTag,"setVirtTop: "+field+" realTop:  "+top)
        }
    var virtLeft: Int = 0
        set(value) {
            field = value
            Log.d(logTag,"setVirtLeft: virtLeft: "+virtLeft+" real left : "+left)
        }



    /**
     * Seeds the virtual box from the view's current geometry; updateVirtualBounds and
     * correctPosition replace these values later.
     */
    init {
        ViewConfiguration.get(context)
        virtHeight=height
        virtWidth=width
        virtLeft=left
        virtTop=top
    }

    companion object {
        private const val logTag = "PUZZLE_GROUP"
    }

    /**
     * Parent edge being tested by correctPosition.
     */
    enum class Side{LEFT,RIGHT,TOP,BOTTOM}
    /**
     * Returns how far from a parent edge a group must reach. That is the touch target alone, plus
     * the menu strip on the top edge in portrait or the left edge in landscape, or plus the pieces
     * list on the bottom in portrait or the right in landscape. Any other orientation gets the
     * touch target only.
     */
    private fun edgeInset(puzzleOrientation: PuzzleItem.Orientation, touchTargetSizePx: Int, offScreen:Side): Int
    {
        if (offScreen==Side.TOP)
        {
            if (puzzleOrientation == PuzzleItem.Orientation.LANDSCAPE){
                return touchTargetSizePx
            }
            else if (puzzleOrientation == PuzzleItem.Orientation.PORTRAIT){
                return touchTargetSizePx+context.resources.getDimension(R.dimen.menu_layout_size).toInt()
            }
            return touchTargetSizePx
        }
        if (offScreen==Side.BOTTOM)
        {
            if (puzzleOrientation == PuzzleItem.Orientation.LANDSCAPE){
                return touchTargetSizePx
            }
            else if (puzzleOrientation == PuzzleItem.Orientation.PORTRAIT){
                return touchTargetSizePx+context.resources.getDimension(R.dimen.puzzle_items_list_size).toInt()
            }
            return touchTargetSizePx
        }
        if (offScreen==Side.LEFT)
        {
            if (puzzleOrientation == PuzzleItem.Orientation.LANDSCAPE){
                return touchTargetSizePx+context.resources.getDimension(R.dimen.menu_layout_size).toInt()
            }
            else if (puzzleOrientation == PuzzleItem.Orientation.PORTRAIT){
                return touchTargetSizePx
            }
            return touchTargetSizePx
        }

        if (offScreen==Side.RIGHT)
        {
            if (puzzleOrientation == PuzzleItem.Orientation.LANDSCAPE){
                return touchTargetSizePx+context.resources.getDimension(R.dimen.puzzle_items_list_size).toInt()
            }
            else if (puzzleOrientation == PuzzleItem.Orientation.PORTRAIT){
                return touchTargetSizePx
            }
            return touchTargetSizePx
        }

        return touchTargetSizePx
    }

    /**
     * Keeps pieces in step with the children; the cast means only PuzzlePiece views can be added.
     */
    override fun addView(piece: View) {
        super.addView(piece)
        this.pieces.add(piece as PuzzlePiece)
    }
    override fun removeAllViews() {
        super.removeAllViews()
        this.pieces.clear()
    }
    override fun removeView(piece: View) {
        super.removeView(piece)
        this.pieces.remove(piece)
    }

    /**
     * Marks each side of piece as connected when a group member occupies the adjacent grid cell,
     * so a piece at row 2, col 3 gets a top connection from a member at row 1, col 3. Flags are
     * only ever set to true here, never cleared.
     */
    private fun setPieceGroupConnections(piece: PuzzlePiece) {
        for (pPiece in pieces) {
            if (pPiece.col == piece.col && pPiece.row == piece.row - 1) {
                piece.setConnectedTop(true)
            }
            if (pPiece.col == piece.col + 1 && pPiece.row == piece.row) {
                piece.setConnectedRight(true)
            }
            if (pPiece.col == piece.col && pPiece.row == piece.row + 1) {
                piece.setConnectedBottom(true)
            }
            if (pPiece.col == piece.col - 1 && pPiece.row == piece.row) {
                piece.setConnectedLeft(true)
            }
        }
    }

    fun updateVirtualBounds() {
        // Example: a 300 by 100 group at left 0, top 0, turned 90 degrees about its centre, gets
        // virtLeft 100, virtTop -100, virtRight 200, virtBottom 200, virtWidth 100 and virtHeight
        // 300.
        if (groupRotation == 1 || groupRotation == 3) {
            // When the group is rotated 90° or 270°, the virtual width and height are swapped
            // and adjusted to keep the group's center aligned
            this.virtLeft = this.left + (this.width - this.height) / 2
            this.virtTop = this.top + (this.height - this.width) / 2
            this.virtBottom = this.bottom + (this.width - this.height) / 2
            this.virtRight = this.right + (this.height - this.width) / 2
            this.virtHeight = this.width
            this.virtWidth = this.height
        } else {
            // For 0° and 180° rotations, the virtual bounds match the real bounds
            this.virtLeft = this.left
            this.virtTop = this.top
            this.virtBottom = this.bottom
            this.virtRight = this.right
            this.virtWidth = this.width
            this.virtHeight = this.height
        }
    }

    /**
     * Returns true when the group holds a grid corner, or when any placed piece in allPuzzlePieces
     * has an idNo one step left, right, up or down from a group member's idNo.
     */
    fun hasMatchingNeighbor(allPuzzlePieces: ArrayList<PuzzlePiece>): Boolean {
        // The same AdConfig value serves as the side length for both rows and columns, and as the
        // idNo stride between rows.
        val puzzleWidth = AdConfig.readInt(context,
            AdConfig.prefsName(),AdConfig.getPiecesKey(), SettingsFragment.minPieceState)
        for (piece in pieces) {
            // A group holding a corner piece always counts
            if ((piece.col == 0 && piece.row == 0) || (piece.col == 0 && piece.row == puzzleWidth - 1) ||
                (piece.col == puzzleWidth - 1 && piece.row == puzzleWidth - 1) || (piece.col == puzzleWidth - 1 && piece.row == 0)
            ) {
                return true
            }
        }
        // Example with puzzleWidth 4: a member with idNo 5 matches placed pieces numbered 4, 6, 1
        // or 9.
        for (piece in pieces) {
            for (neighbor in allPuzzlePieces) {
                if (neighbor.isPlaced &&
                    (neighbor.idNo == piece.idNo - 1 ||
                            neighbor.idNo == piece.idNo + 1 ||
                            neighbor.idNo == piece.idNo - puzzleWidth ||
                            neighbor.idNo == piece.idNo + puzzleWidth)
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Takes in every piece of puzzleGroup, lays all pieces out again by margins relative to the
     * group's top row and left column, and refreshes their connection flags.
     */
    fun mergeGroup(puzzleGroup: PuzzleGroup) {
        val lp = layoutParams as RelativeLayout.LayoutParams
        // The group's origin moves to whichever of the two groups lies further up and further
        // left.
        lp.leftMargin = Math.min(left, puzzleGroup.left)
        lp.topMargin = Math.min(top, puzzleGroup.top)
        layoutParams = lp
        // The pieces are copied first because grouppedPieces is the other group's live list, which
        // its removeAllViews clears. Each view must also leave its old parent before addView
        // accepts it.
        val movedPieces = ArrayList<PuzzlePiece>()
        for (piece in puzzleGroup.grouppedPieces) {
            movedPieces.add(piece)
        }
        puzzleGroup.removeAllViews()
        for (piece in movedPieces) {
            this.addView(piece)
        }
        // topRow and leftCol start from the AdConfig value, and the scan below lowers them to the
        // smallest row and column in the group.
        var topRow = AdConfig.readInt(context,
            AdConfig.prefsName(),AdConfig.getPiecesKey(), SettingsFragment.minPieceState)
        var leftCol = AdConfig.readInt(context,
            AdConfig.prefsName(),AdConfig.getPiecesKey(), SettingsFragment.minPieceState)
        var offsetYTop = 0
        var offsetXLeft = 0
        // Besides finding the minimum row and column, the scan records the bump offset of a
        // male-bump piece on that top row or left column, or keeps 0 when none has one.
        for (pc in pieces) {
            if (pc.col <= leftCol) {
                // A further-left column drops the bump offset of the column before it
                if (pc.col < leftCol) offsetXLeft = 0
                leftCol = pc.col
                if (pc.leftBump == PuzzlePiece.Bump.MALE_BUMP) {
                    offsetXLeft = pc.offsetXLeft
                }
            }
            if (pc.row <= topRow) {
                if (pc.row < topRow) offsetYTop = 0
                topRow = pc.row
                if (pc.topBump == PuzzlePiece.Bump.MALE_BUMP) {
                    offsetYTop = pc.offsetYTop
                }
            }
        }
        for (pc in pieces) {
            val params = pc.layoutParams as RelativeLayout.LayoutParams
            // Edge pieces with a male bump start at margin 0 so their bump reaches the group's
            // edge; the others are shifted by offsetXLeft so their bodies line up with the bumped
            // ones.
            if (pc.col == leftCol) {
                if (pc.leftBump == PuzzlePiece.Bump.MALE_BUMP) {
                    params.leftMargin = 0
                } else {
                    params.leftMargin = offsetXLeft
                }
            } else {
                // Example: with leftCol 2 and offsetXLeft 10, a piece in col 4 with its own
                // offsetXLeft 10 and widthWithoutOffset 100 gets 2*100 + 10 - 10 = 200.
                params.leftMargin = (pc.col - leftCol) * pc.widthWithoutOffset + offsetXLeft - pc.offsetXLeft
            }
            if (pc.row == topRow) {
                if (pc.topBump == PuzzlePiece.Bump.MALE_BUMP) {
                    params.topMargin = 0
                } else {
                    params.topMargin = offsetYTop
                }
            } else {
                params.topMargin = (pc.row - topRow) * pc.heightWithoutOffset + offsetYTop - pc.offsetYTop
            }
            pc.layoutParams = params
            // Connections are marked only after every merged piece is in pieces, so neighbours
            // from either group are found.
            setPieceGroupConnections(pc)
        }
    }


    /**
     * Runs four separate edge checks against the virtual box. Each check that fails animates a
     * margin over 400 ms, and only when the animation ends writes the corrected edge back into the
     * virtual box, so the box is stale while the animation runs.
     */
    fun correctPosition(puzzleOrientation: PuzzleItem.Orientation) {
        try {
            // A missing or non-ViewGroup parent fails this cast and lands in the catch, which
            // prints the exception and reports it to Crashlytics.
            val parent = parent as ViewGroup
            val parentWidth = parent.width
            val parentHeight = parent.height
            val touchTargetSizePx = AppUtils.dpToPx(touchTargetSize)
            val density = context.resources.displayMetrics.density

            val lp = layoutParams as RelativeLayout.LayoutParams
            Log.d(logTag, "-----------------------------------CORRECTION TEST-----------------------------")
            Log.d(logTag, "vitrual top $virtTop")
            Log.d(logTag, "real top $top")
            Log.d(logTag, "parentHeight $parentHeight")
            Log.d(logTag, "touchTargetSizePx $touchTargetSizePx")
            // Example: parentHeight 1000, an inset of 150 and virtTop 950 give dy -100, so
            // topMargin shrinks by 100 and the group's top ends at 850.
            if (virtTop > parentHeight - edgeInset(puzzleOrientation, touchTargetSizePx,Side.BOTTOM)) {//bottom
                val dy = parentHeight - edgeInset(puzzleOrientation, touchTargetSizePx,Side.BOTTOM) - virtTop
                Log.d(logTag, "correctViewPosition: dy" + dy + " touchTargetSizePx " + touchTargetSizePx)
                // Each frame writes the value into the shared lp and reassigns layoutParams so the
                // view is laid out again.
                val animator = ValueAnimator.ofInt(lp.topMargin, lp.topMargin + dy)
                animator.duration = 400L
                animator.addUpdateListener { animation ->
                    lp.topMargin = animation.animatedValue as Int
                    this.layoutParams = lp
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtTop = parentHeight - edgeInset(puzzleOrientation, touchTargetSizePx,Side.BOTTOM)
                        virtBottom = virtTop + virtHeight
                        Log.d(logTag, "-----------------------------------CORRECTION BOTTOM COMPLETE-----------------------------")
                    }
                })

                animator.start()

            }
            // A group whose bottom lies above the top inset is moved down until its bottom reaches
            // that line.
            if (virtBottom < edgeInset(puzzleOrientation, touchTargetSizePx,Side.TOP)) { // not on top
                val dy = edgeInset(puzzleOrientation, touchTargetSizePx,Side.TOP) - virtBottom
                Log.d(logTag, "correctViewPosition: dy" + dy + " touchTargetSizePx " + touchTargetSizePx)

                val animator = ValueAnimator.ofInt(lp.topMargin, lp.topMargin + dy)
                animator.duration = 400L
                animator.addUpdateListener { animation ->
                    lp.topMargin = animation.animatedValue as Int
                    this.layoutParams = lp
                }

                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtBottom=edgeInset(puzzleOrientation, touchTargetSizePx,Side.TOP)
                        virtTop = virtBottom - virtHeight
                        Log.d(logTag, "-----------------------------------CORRECTION TOP COMPLETE-----------------------------")
                    }
                })

                animator.start()

            }
            // Mirrors the top check on the x axis: a group ending left of the left inset slides
            // right until virtRight equals that inset.
            if (virtRight < edgeInset(puzzleOrientation, touchTargetSizePx,Side.LEFT)) {// not on left
                val dx = edgeInset(puzzleOrientation, touchTargetSizePx,Side.LEFT) - virtRight
                Log.d(logTag, "correctViewPosition: dx" + dx + " touchTargetSizePx " + touchTargetSizePx)

                val animator = ValueAnimator.ofInt(lp.leftMargin, lp.leftMargin + dx)
                animator.duration = 400L
                animator.addUpdateListener { animation ->
                    lp.leftMargin = animation.animatedValue as Int
                    this.layoutParams = lp
                }

                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtRight=edgeInset(puzzleOrientation, touchTargetSizePx,Side.LEFT)
                        virtLeft=virtRight - virtWidth
                        Log.d(logTag, "-----------------------------------CORRECTION LEFT COMPLETE-----------------------------")
                    }
                })

                animator.start()

            }
            // A group starting past the right inset slides left until its left edge sits on that
            // line.
            if (virtLeft > parentWidth - edgeInset(puzzleOrientation, touchTargetSizePx,Side.RIGHT)) {//puzzle items menu
                val dx =parentWidth - edgeInset(puzzleOrientation, touchTargetSizePx,Side.RIGHT) -  virtLeft
                Log.d(logTag, "correctViewPosition: dx" + dx + " touchTargetSizePx " + touchTargetSizePx)

                val animator = ValueAnimator.ofInt(lp.leftMargin, lp.leftMargin + dx)
                animator.duration = 400L
                animator.addUpdateListener { animation ->
                    lp.leftMargin = animation.animatedValue as Int
                    this.layoutParams = lp
                }

                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        virtLeft=parentWidth - edgeInset(puzzleOrientation, touchTargetSizePx,Side.RIGHT)
                        virtRight=virtLeft + virtWidth
                        Log.d(logTag, "-----------------------------------CORRECTION RIGHT COMPLETE-----------------------------")
                    }
                })

                animator.start()

            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    fun rotate() {
        val degreesPerTurn = 90.0f
        // Animates from the current quarter turn to the next one. After a full turn the rotation
        // property is 360, and the next call starts again from 0, which looks the same.
        val animator = ObjectAnimator.ofFloat(this, "rotation", groupRotation * degreesPerTurn, (groupRotation + 1) * degreesPerTurn)
        animator.duration = 200L

        animator.start()
        Log.d(logTag, "-----------------------------------ROTATION COMPLETE-----------------------------")
        // The counter and the virtual box advance at once, not when the 200 ms animation ends.
        // updateVirtualBounds reads the unrotated edges and size, which the rotation property does
        // not change.
        groupRotation += 1
        groupRotation %= 4
        updateVirtualBounds()
        Log.d(logTag, "this.getRotation() + " + rotation +
                " rotate no " + groupRotation +
                " this.getVirtLeft() " + virtLeft +
                " this.getVirtTop() " + virtTop +
                " this.getVirtHeight() " + virtHeight +
                "this.getVirtWidth() " + virtWidth)


    }
}
