package app.puzzle

import com.rallabex.fineartpuzzlegamesfree.R

object StyleableIds {
    /** Wrap around, text colour, text size: the indices ValueSelector reads. */
    val valueSelector: IntArray = R.styleable.ValueSelector
}
