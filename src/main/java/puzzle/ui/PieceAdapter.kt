/*
 * Shows one image per puzzle group, drawn from the group's first piece, and starts a drag when
 * that image is moved by touch. Each image is sized from the piece's bumps and the group's
 * rotation. selectedPosition links the steps: a move gesture sets it, binding shows the border
 * bitmap for that row, and removeSelectedGroup deletes that row from the caller's list and resets
 * it to -1. The drag carries the group ID as plain text and uses the shared shadowView, rotated
 * like the group, as its shadow image.
 */
package puzzle.ui

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.rallabex.fineartpuzzlegamesfree.R
import com.rallabex.puzzleapps.GamePlayActivity

import app.puzzle.AppUtils
import app.puzzle.PuzzleGroup
import app.puzzle.PuzzleItem
import app.puzzle.PuzzlePiece

/**
 * The group list belongs to the caller and is changed in place by removeSelectedGroup. shadowView
 * is one ImageView that every drag reuses as its shadow.
 */
class PieceAdapter(private val context: Context,private val puzzleGroupsArrayList: ArrayList<PuzzleGroup>,private val shadowView: ImageView) : RecyclerView.Adapter<PieceAdapter.PieceViewHolder>() {

    /**
     * -1 means no row is selected. The touch handler sets it from adapterPosition, and binding
     * compares it with each position to choose the border bitmap.
     */
    var selectedPosition = -1


    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(pieceViewHolder: PieceViewHolder, position: Int) {
        try {
            pieceViewHolder.pieceImage.tag = "pieceImage"
            // getDimension returns pixels, so dividing by density gives truncated dp values; sizes
            // are multiplied by scale again when assigned. For example, 200px at density 2 gives
            // 100.
            val scale = context.resources.displayMetrics.density
            val imageDim =
                (context.resources.getDimension(R.dimen.puzzle_items_list_size) / scale).toInt()
            val marginDim = (context.resources.getDimension(R.dimen.puzzle_item_in_list_margin) /
                    scale).toInt()
            val groupRotation = puzzleGroupsArrayList[position].groupRotation
            Log.d("On Bind ViewHolder","position -> $position  groupRotation -> $groupRotation    pieceViewHolder used $pieceViewHolder")
            // The piece body takes four sixths of the space inside both margins, in integer math.
            // For example, imageDim 100 and marginDim 5 give (90*4)/6 = 60.
            val pieceWidth = (((imageDim - marginDim * 2) * 4) / 6)
            // Height follows the puzzle's aspect ratio; integer division truncates the result.
            val pieceHeight = (pieceWidth * PuzzleItem.heightRatio / PuzzleItem.widthRatio)
            val piece: PuzzlePiece = puzzleGroupsArrayList[position].grouppedPieces[0]
            // A quarter of the body is the extra extent one male bump adds on a side. For example,
            // pieceWidth 60 gives 15.
            val height = pieceHeight / 4
            val width = pieceWidth / 4
            val drawable = puzzleGroupsArrayList[position].grouppedPieces[0].drawable
            var puzzleBitmapToDisplay = (drawable as BitmapDrawable).bitmap
            // The selected row shows the piece's border bitmap in place of its plain drawable.
            if(selectedPosition==position)puzzleBitmapToDisplay=puzzleGroupsArrayList[pieceViewHolder.getAdapterPosition()].grouppedPieces[0].borderPuzzleBitmap
            // groupRotation counts quarter turns, so 1 rotates the image by 90 degrees.
            if(groupRotation!=0) pieceViewHolder.pieceImage.setImageBitmap(AppUtils.rotateBitmap(puzzleBitmapToDisplay, groupRotation * 90.0f))
            else pieceViewHolder.pieceImage.setImageBitmap(puzzleBitmapToDisplay)
            // Rotated by 90 or 270 degrees: the piece's width and height swap on screen
            if (groupRotation!=0 && groupRotation!=2) {
                // Here the left and right bumps stretch the height, because the image is turned.
                // With both bumps male, pieceWidth 60 and width 15, the height is (60+30)*scale.
                if (piece.leftBump == PuzzlePiece.Bump.MALE_BUMP && piece.rightBump == PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.height = ((pieceWidth + 2 * width) * scale).toInt()
                }
                // Exactly one of these three left/right tests matches a piece, so each axis is
                // assigned once.
                if ((piece.leftBump == PuzzlePiece.Bump.MALE_BUMP && piece.rightBump != PuzzlePiece.Bump.MALE_BUMP) || (piece.leftBump != PuzzlePiece.Bump.MALE_BUMP && piece.rightBump == PuzzlePiece.Bump.MALE_BUMP)) {
                    pieceViewHolder.pieceImage.layoutParams.height = ((pieceWidth + width) * scale).toInt()
                }
                if (piece.leftBump != PuzzlePiece.Bump.MALE_BUMP && piece.rightBump != PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.height = (pieceWidth * scale).toInt()
                }

                // The top and bottom bumps stretch the width when the image is turned.
                if (piece.topBump == PuzzlePiece.Bump.MALE_BUMP && piece.bottomBump == PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.width = ((pieceHeight + 2 * height) * scale).toInt()

                }
                if ((piece.topBump == PuzzlePiece.Bump.MALE_BUMP && piece.bottomBump != PuzzlePiece.Bump.MALE_BUMP) || (piece.topBump != PuzzlePiece.Bump.MALE_BUMP && piece.bottomBump == PuzzlePiece.Bump.MALE_BUMP)) {
                    pieceViewHolder.pieceImage.layoutParams.width = ((pieceHeight + height) * scale).toInt()
                }
                if (piece.topBump != PuzzlePiece.Bump.MALE_BUMP && piece.bottomBump != PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.width = (pieceHeight * scale).toInt()
                }
            } else {
                // At 0 or 180 degrees, the left and right bumps add to the width, as drawn.
                if (piece.leftBump == PuzzlePiece.Bump.MALE_BUMP && piece.rightBump == PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.width = ((pieceWidth + 2 * width) * scale).toInt()
                }
                if (piece.leftBump == PuzzlePiece.Bump.MALE_BUMP && piece.rightBump != PuzzlePiece.Bump.MALE_BUMP || piece.leftBump != PuzzlePiece.Bump.MALE_BUMP && piece.rightBump == PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.width = ((pieceWidth + width) * scale).toInt()
                }
                if (piece.leftBump != PuzzlePiece.Bump.MALE_BUMP && piece.rightBump != PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.width = (pieceWidth * scale).toInt()
                }

                // The top and bottom bumps add to the height, one quarter of pieceHeight per male
                // bump.
                if (piece.topBump == PuzzlePiece.Bump.MALE_BUMP && piece.bottomBump == PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.height = ((pieceHeight + 2 * height) * scale).toInt()
                }
                if ((piece.topBump == PuzzlePiece.Bump.MALE_BUMP && piece.bottomBump != PuzzlePiece.Bump.MALE_BUMP) || (piece.topBump != PuzzlePiece.Bump.MALE_BUMP && piece.bottomBump==PuzzlePiece.Bump.MALE_BUMP)) {
                    pieceViewHolder.pieceImage.layoutParams.height = ((pieceHeight + height) * scale).toInt()
                }
                if (piece.topBump != PuzzlePiece.Bump.MALE_BUMP && piece.bottomBump != PuzzlePiece.Bump.MALE_BUMP) {
                    pieceViewHolder.pieceImage.layoutParams.height = (pieceHeight * scale).toInt()
                }
            }
        } catch (e: Exception) {
            // Any failure while binding is printed and reported with the position and, when the
            // context is GamePlayActivity, the puzzle name. It is not rethrown, so the view keeps
            // whatever an earlier binding left.
            val puzzleItem =
            if(context is GamePlayActivity){
                context.puzzleItem
            } else{
                null
            }
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(Exception("PiecesListAdapter position->$position  puzzle-> +${puzzleItem?.name}"))
        }
    }
    /**
     * The parent is passed with attach false so the inflated item gets layout params from the
     * RecyclerView, which binding then edits.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PieceViewHolder {
        val view: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.piece_item, viewGroup, false)
        return PieceViewHolder(view)
    }
    /**
     * Does nothing without a valid selection. For example, with 5 groups and selection 2, it
     * removes index 2 and rebinds from 2 onward, so later rows shift up and redraw with their new
     * positions before the selection is cleared.
     */
    fun removeSelectedGroup() {
        val length=puzzleGroupsArrayList.size
        if (selectedPosition < 0 || selectedPosition >= length) return
        puzzleGroupsArrayList.removeAt(selectedPosition)
        notifyItemRemoved(selectedPosition)
        notifyItemRangeChanged(selectedPosition, puzzleGroupsArrayList.size)
        selectedPosition = -1
    }

    override fun getItemCount(): Int {
        return puzzleGroupsArrayList.size
    }

    interface PieceActions {

    }

    @SuppressLint("ClickableViewAccessibility")
    inner class PieceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * Binding tags this view "pieceImage" and resizes it through its existing layoutParams.
         */
        val pieceImage: ImageView = itemView.findViewById(R.id.pieceImage)
        override fun onClick(view: View) {
            val position: Int = adapterPosition
            val actions: PieceActions? = getActions(this@PieceAdapter)
        }
        init {
            itemView.setOnClickListener(this)
            // Only ACTION_MOVE events start a drag; other actions skip straight to the return
            // value below.
            pieceImage.setOnTouchListener { pieceImg, motionEvent ->
                if (motionEvent?.getAction() == MotionEvent.ACTION_MOVE) {
                    try {
                        Log.d(tag,"Action move")
                        // The helper image in GamePlayActivity is reset before any drag begins.
                        if (context is GamePlayActivity) context.resetHelperImage()
                        // The selection is taken from the holder's current position and checked
                        // against NO_POSITION and the list bounds before the list is read.
                        selectedPosition = adapterPosition
                        if (selectedPosition != RecyclerView.NO_POSITION) {
                            val length=puzzleGroupsArrayList.size
                            if (selectedPosition >= 0 && selectedPosition < length) {
                                // The drop side receives the group's ID as plain text under the
                                // label "groupID".
                                val data =
                                    ClipData.newPlainText("groupID", puzzleGroupsArrayList[selectedPosition].groupID.toString())
                                // A group with no pieces starts no drag, although selectedPosition
                                // stays set to it.
                                if (puzzleGroupsArrayList[selectedPosition].grouppedPieces.size > 0) {
                                    val drawable = puzzleGroupsArrayList[selectedPosition].grouppedPieces[0].drawable
                                    // The shadow image is rotated like the listed image, so the
                                    // dragged shape matches what the user sees.
                                    val puzzleBitmapForShadow = (drawable as BitmapDrawable).bitmap
                                    val groupRotation = puzzleGroupsArrayList[selectedPosition].groupRotation
                                    shadowView.setImageBitmap(
                                        AppUtils.rotateBitmap(
                                            puzzleBitmapForShadow,
                                            groupRotation * 90.0f
                                        )
                                    )
                                    // The builder draws shadowView as it looks now, so
                                    // setImageBitmap must run first.
                                    val shadowBuilder = View.DragShadowBuilder(shadowView)

                                    // startDragAndDrop exists from API 24; older devices use
                                    // startDrag. post runs the call on the view's queue after this
                                    // touch callback returns, with the touched view passed as
                                    // local state.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        pieceImage.post{ pieceImage.startDragAndDrop(data, shadowBuilder, pieceImg, 0) }
                                    } else {
                                        pieceImage.post{ pieceImage.startDrag(data, shadowBuilder, pieceImg, 0) }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A failure is printed and reported, and the touch still gets its return
                        // value below.
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                // The touch is consumed unless the settings toggle is checked
                if((!(context as GamePlayActivity).settingsButton.isChecked)) return@setOnTouchListener true
                else return@setOnTouchListener false
            }
        }
    }
    companion object {
        /**
         * Log tag used by the view holder's touch handler.
         */
        private const val tag = "PiecesListAdapter"
        private fun getActions(adapter: PieceAdapter): PieceActions? {
            return null
        }
    }
}
