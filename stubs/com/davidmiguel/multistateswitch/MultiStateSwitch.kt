// Stand-in for MultiStateSwitch (not served here): a row of text states, one selected at a time.
package com.davidmiguel.multistateswitch

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import j3.e_2
import j3.h_2

class MultiStateSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val states = ArrayList<e_2>()
    private val styles = ArrayList<h_2>()
    private val views = ArrayList<TextView>()
    private var listener: ((Int, e_2) -> Unit)? = null
    var selectedIndex = -1
        private set

    init {
        orientation = HORIZONTAL
    }

    fun e(texts: List<String>, styles: List<h_2>) {
        val pad = (8 * resources.displayMetrics.density).toInt()
        texts.forEachIndexed { i, text ->
            val index = states.size
            states.add(e_2(text))
            this.styles.add(styles[i])
            val view = TextView(context)
            view.text = text
            view.gravity = Gravity.CENTER
            view.setPadding(pad, pad, pad, pad)
            view.setOnClickListener { z(index) }
            views.add(view)
            addView(view, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        restyle()
    }

    fun z(index: Int, notify: Boolean = true) {
        selectedIndex = index
        restyle()
        if (notify) listener?.invoke(index, states[index])
    }

    fun d(listener: (Int, e_2) -> Unit) {
        this.listener = listener
    }

    private fun restyle() {
        views.forEachIndexed { i, view ->
            val selected = i == selectedIndex
            view.setTextColor(if (selected) styles[i].selectedTextColor else styles[i].unselectedTextColor)
            view.setBackgroundColor(if (selected) styles[i].selectedBackgroundColor else Color.TRANSPARENT)
        }
    }
}
