/*
 * Handles drops of puzzle groups dragged from the piece list onto the play area. An accepted drop
 * reads the group's index from the drag data, centres that group on the drop point, brings it to
 * the front, removes it from the list through the adapter and later asks GamePlayActivity to snap
 * it to nearby groups. Drops over the list or menu strips are refused.
 */
package app.puzzle

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.DragEvent
import android.view.View
import android.widget.RelativeLayout
import com.rallabex.fineartpuzzlegamesfree.R
import com.rallabex.puzzleapps.GamePlayActivity
import puzzle.ui.PieceAdapter

/**
 * allPuzzleGroups is indexed by the number in the drag's clip text; puzzleItem's orientation picks
 * the axis the drop bounds are checked on.
 */
class PuzzleDragListener(
    private val context: Context,
    private val allPuzzleGroups: ArrayList<PuzzleGroup>,
    private val piecesListAdapter: PieceAdapter,
    private val puzzleItem: PuzzleItem
) : View.OnDragListener
{
    // Returns quietly unless context is a GamePlayActivity; grid spacing is converted from dp to
    // pixels first.
    private fun repositionGroup(puzzleGroup: PuzzleGroup) {
        val activity = context as? GamePlayActivity ?: return

        val gridSpacing = AppUtils.dpToPx(GamePlayConfig.gridSpacingDp()).toDouble()
        val params = puzzleGroup.layoutParams as RelativeLayout.LayoutParams

        activity.snapPieceToNeighbors(puzzleGroup, gridSpacing, params)
    }

    // Returning true for DRAG_STARTED keeps this view receiving the rest of the drag; false from
    // DROP marks the drop as not accepted.
    @SuppressLint("LongLogTag")
    override fun onDrag(view: View, event: DragEvent): Boolean {
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                Log.d("GamePlayLayoutDragListener", "ACTION_DRAG_STARTED - view : $view")
                return true
            }

            DragEvent.ACTION_DRAG_EXITED -> {
                Log.d("GamePlayLayoutDragListener", "ACTION_DRAG_EXITED - view  : $view")
            }

            DragEvent.ACTION_DRAG_LOCATION -> {
                Log.d("GamePlayLayoutDragListener", "ACTION_DRAG_LOCATION - view : $view")
                return false
            }

            DragEvent.ACTION_DRAG_ENTERED -> {
                Log.d("GamePlayLayoutDragListener", "ACTION_DRAG_ENTERED - view : $view")
                return false
            }

            DragEvent.ACTION_DROP -> {
                Log.d(
                    "GamePlayLayoutDragListener",
                    "View is dropped! on position x = " + event.x + " and y = " + event.y +
                            " view width is " + view.width + " and list width is " + context.resources.getDimension(R.dimen.puzzle_items_list_size)
                )
                if (puzzleItem.orientation == PuzzleItem.Orientation.LANDSCAPE) {
                    // In landscape x must lie strictly inside the menu and list strips: width
                    // 1920, list 200, menu 100 accepts only 100 < x < 1720.
                    if (event.x >= view.width - context.resources.getDimension(R.dimen.puzzle_items_list_size)) return false
                    if (event.x <= context.resources.getDimension(R.dimen.menu_layout_size)) return false
                } else {
                    if (event.y >= view.height - context.resources.getDimension(R.dimen.puzzle_items_list_size)) return false
                    if (event.y <= context.resources.getDimension(R.dimen.menu_layout_size)) return false
                }
                // The first clip item's text must be a decimal index into allPuzzleGroups.
                val position: Int = event.clipData.getItemAt(0).text.toString().toInt()
                Log.d("GamePlayLayoutDragListener", "position $position")
                val puzzleGroup: PuzzleGroup = allPuzzleGroups[position]
                val params = puzzleGroup.layoutParams as? RelativeLayout.LayoutParams
                // Centres the group on the drop: x 800 with width 300 gives leftMargin 650.
                params?.leftMargin = (event.x - puzzleGroup.width / 2).toInt()
                params?.topMargin = (event.y - puzzleGroup.height / 2).toInt()
                params?.bottomMargin = -1000
                params?.rightMargin = -1000

                puzzleGroup.visibility = View.VISIBLE
                // Setting params only requests a layout, so the snap to neighbours is posted to
                // run once the new position has been applied.
                puzzleGroup.setLayoutParams(params)

                puzzleGroup.bringToFront()
                puzzleGroup.updateVirtualBounds()

                Log.d(
                    "GamePlayLayoutDragListener",
                    "Left margin ${params?.leftMargin} top margin->${params?.topMargin}"
                )

                // reposition the group towards the surrounding groups

                puzzleGroup.post { repositionGroup(puzzleGroup) }

                //Delete the Group from the list
                piecesListAdapter.removeSelectedGroup()
                return true
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                // Redraws the old selected row before clearing the index to -1; this runs at every
                // drag end, accepted or not.
                piecesListAdapter.notifyItemChanged(piecesListAdapter.selectedPosition)
                piecesListAdapter.selectedPosition = -1

                // Returns true; the value is ignored.
                return true
            }

            else -> {
                // An unknown action type was received.
                Log.e(
                    "GamePlayLayoutDragListener",
                    "Unknown action type received by GameplayLayoutDragListener."
                )
            }
        }
        return false
    }
}
