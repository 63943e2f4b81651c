// Stand-in for MultiStateSwitch (not served here): a row of text states, one selected at a time.
package com.davidmiguel.multistateswitch

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class MultiStateSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val states = ArrayList<State>()
    private val styles = ArrayList<StateStyle>()
    private val views = ArrayList<TextView>()
    private var listener: ((Int, State) -> Unit)? = null
    var selectedIndex = -1
        private set

    init {
        orientation = HORIZONTAL
    }

    fun addStatesFromStrings(texts: List<String>, styles: List<StateStyle>) {
        val pad = (8 * resources.displayMetrics.density).toInt()
        texts.forEachIndexed { i, text ->
            val index = states.size
            states.add(State(text))
            this.styles.add(styles[i])
            val view = TextView(context)
            view.text = text
            view.gravity = Gravity.CENTER
            view.setPadding(pad, pad, pad, pad)
            view.setOnClickListener { selectState(index) }
            views.add(view)
            addView(view, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        restyle()
    }

    fun selectState(index: Int, notifyStateListeners: Boolean = true) {
        selectedIndex = index
        restyle()
        if (notifyStateListeners) listener?.invoke(index, states[index])
    }

    /**
     * Replaces any earlier listener, so only the last one added is told; the real library keeps a
     * list and tells every listener added.
     */
    fun addStateListener(listener: (Int, State) -> Unit) {
        this.listener = listener
    }

    private fun restyle() {
        views.forEachIndexed { i, view ->
            val selected = i == selectedIndex
            view.setTextColor(if (selected) styles[i].selectedTextColor else styles[i].textColor)
            view.setBackgroundColor(if (selected) styles[i].selectedBackgroundColor else Color.TRANSPARENT)
        }
    }
}
