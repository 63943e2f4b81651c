/*
 * Lists puzzles, each showing its formatted time, its name, a rounded-corner thumbnail loaded
 * through Glide, stars filled up to its level, and a lock icon when locked. Taps pass from the
 * view holder to the one listener set with setOnItemClickListener, which gets the view and the
 * row's current position. getPuzzle maps that position back to its PuzzleItem in the caller's
 * list.
 */
package puzzle.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import com.rallabex.fineartpuzzlegamesfree.R

import app.puzzle.AppUtils
import app.puzzle.PuzzleItem

import com.bumptech.glide.load.resource.bitmap.CenterCrop

class PuzzleAdapter(
    private val context: Context,
    private val puzzleArrayList: ArrayList<PuzzleItem>
) : RecyclerView.Adapter<PuzzleAdapter.PuzzleViewHolder>() {

    /**
     * Stays null until setOnItemClickListener runs; until then taps do nothing.
     */
    private var listener: OnItemClickListener? = null

    override fun onBindViewHolder(puzzleViewHolder: PuzzleViewHolder, position: Int) {
        puzzleViewHolder.time.text = AppUtils.formatDuration(puzzleArrayList[position].time)
        puzzleViewHolder.name.text = puzzleArrayList[position].name
        puzzleViewHolder.name.visibility = View.VISIBLE

        // getDimensionPixelSize gives the corner radius in whole pixels, which RoundedCorners
        // expects.
        val radius = context.resources.getDimensionPixelSize(R.dimen.puzzle_corner_radius)
        // CenterCrop runs before RoundedCorners, so corners are rounded on the image after it has
        // been cropped to the thumbnail's shape.
        val option: RequestOptions = RequestOptions()
            .centerCrop()
            .transform(
                CenterCrop(),
                RoundedCorners(radius)
            )
        Glide
            .with(context)
            .applyDefaultRequestOptions(option)
            .load(puzzleArrayList[position].imageRes)
            .into(puzzleViewHolder.thumbnail)
        // level is the count of filled stars. With level 2, stars 2 and 3 get the border icon and
        // stars 0 and 1 are filled; both loops are needed because reused holders keep old icons.
        val starsFilled = puzzleArrayList[position].level
        for (i in starsFilled until puzzleViewHolder.stars.size) {
            puzzleViewHolder.stars[i]?.setImageResource(R.drawable.ic_star_border_24dp)
        }
        for (i in 0 until starsFilled) {
            puzzleViewHolder.stars[i]?.setImageResource(R.drawable.ic_star_filled_24dp)
        }
        // Both branches set visibility, so a reused holder never keeps the lock state from an
        // earlier row.
        if (puzzleArrayList[position].locked) puzzleViewHolder.lockedImage.visibility = View.VISIBLE
        else puzzleViewHolder.lockedImage.visibility = View.GONE
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PuzzleViewHolder {
        val view: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.puzzle_item, viewGroup, false)
        return PuzzleViewHolder(view)
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun getItemCount(): Int {
        return puzzleArrayList.size
    }

    fun getPuzzle(position: Int): PuzzleItem {
        return puzzleArrayList[position]
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        listener = itemClickListener
    }

    inner class PuzzleViewHolder(view: View) : RecyclerView.ViewHolder(
        view
    ), View.OnClickListener {
        val time: TextView = view.findViewById(R.id.puzzleTime)
        val name: TextView = view.findViewById(R.id.puzzle_name)
        val thumbnail: ImageView = view.findViewById(R.id.puzzle_thumbnail)
        var lockedImage: ImageView = view.findViewById(R.id.locked_image)
        /**
         * Four slots, filled in init from star_1 to star_4 in order, so index i matches the i-th
         * star.
         */
        val stars: Array<ImageView?> = arrayOfNulls(4)

        init {
            lockedImage = view.findViewById(R.id.locked_image)
            stars[0] = view.findViewById(R.id.star_1)
            stars[1] = view.findViewById(R.id.star_2)
            stars[2] = view.findViewById(R.id.star_3)
            stars[3] = view.findViewById(R.id.star_4)

            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            // NO_POSITION means the row is no longer bound to an adapter item, for example during
            // removal, so no position is passed on.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener!!.onItemClick(view, position)
            }
        }
    }
}
