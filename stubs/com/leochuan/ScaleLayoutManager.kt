// Stand-in for ViewPagerLayoutManager's ScaleLayoutManager (not served here): a linear carousel that shrinks items away from the centre.
package com.leochuan

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Extends LinearLayoutManager in this stub, while the real class extends the library's own
 * ViewPagerLayoutManager.
 */
class ScaleLayoutManager(private val builder: Builder) :
    LinearLayoutManager(builder.context, builder.orientation, false) {
    class Builder(val context: Context, val itemSpace: Int) {
        var minScale = 1f
        var orientation = RecyclerView.HORIZONTAL
        fun setMinScale(minScale: Float) = apply { this.minScale = minScale }
        fun setOrientation(orientation: Int) = apply { this.orientation = orientation }
    }

    private val spacing = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) <= 0) return
            if (orientation == HORIZONTAL) outRect.left = builder.itemSpace else outRect.top = builder.itemSpace
        }
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        view.removeItemDecoration(spacing)
        if (builder.itemSpace != 0) view.addItemDecoration(spacing)
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) = super.onLayoutCompleted(state).also { scaleChildren() }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?) =
        super.scrollHorizontallyBy(dx, recycler, state).also { scaleChildren() }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?) =
        super.scrollVerticallyBy(dy, recycler, state).also { scaleChildren() }

    private fun scaleChildren() {
        val horizontal = orientation == HORIZONTAL
        val centre = (if (horizontal) width else height) / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val start = if (horizontal) getDecoratedLeft(child) else getDecoratedTop(child)
            val size = if (horizontal) getDecoratedMeasuredWidth(child) else getDecoratedMeasuredHeight(child)
            if (size <= 0) continue
            val scale = 1f - (1f - builder.minScale) * (abs(start + size / 2f - centre) / size).coerceAtMost(1f)
            child.scaleX = scale
            child.scaleY = scale
        }
    }
}
