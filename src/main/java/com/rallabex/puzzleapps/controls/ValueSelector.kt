/*
 * Provides a compound view that shows one string from a list in a `TextSwitcher`, with next and
 * previous buttons that step through the list using slide animations. Text size, color and
 * wrap-around behavior come from styled XML attributes in `init`. Each step that changes the shown
 * value notifies the registered `ValueChangedListener`, but programmatic changes through
 * `setSelectedIndex` and `setValues` do not. `setValues` must be called with a non-empty list
 * before the buttons do anything; while `values` is null, they only set animations.
 */
package com.rallabex.puzzleapps.controls

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.graphics.Typeface
import android.widget.TextSwitcher
import android.widget.TextView
import com.rallabex.fineartpuzzlegamesfree.R
import listeners.ValueChangedListener

class ValueSelector(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private lateinit var context: Context
    private lateinit var valueSwitcher: TextSwitcher
    private lateinit var nextButton: View
    private lateinit var previousButton: View
    private lateinit var rootView: View
    /**
     * Index into `values` for the shown text. The step methods keep it between 0 and size - 1.
     */
    private var selectedIndex: Int = 0
    private var values: ArrayList<String>? = null
    private var valueChangedListener: ValueChangedListener? = null
    /**
     * Always replaced in `init` by a pixel size, so it is in px, not sp.
     */
    private var textSize: Float = 16f // default
    private var textColor: Int = Color.BLACK
    private var wrapAround: Boolean = false

    init {
        val a =
            context.obtainStyledAttributes(attrs, R.styleable.ValueSelector, 0, 0)
        try {
            // If the attribute is missing, the value is 14 px, not this field's initial 16.
            textSize = a.getDimensionPixelSize(R.styleable.ValueSelector_selectorTextSize, 14).toFloat()
            textColor = a.getColor(R.styleable.ValueSelector_selectorTextColor, Color.BLACK)
            wrapAround = a.getBoolean(R.styleable.ValueSelector_circular, false)
        } finally {
            // Recycling in `finally` releases the `TypedArray` even when reading an attribute
            // throws.
            a.recycle()
        }

        setupViews(context)
    }

    private fun setupViews(cContext: Context) {
        context = cContext
        // Because `this` is passed as root, the layout is attached to this view and the returned
        // view is this view itself.
        rootView = inflate(cContext, R.layout.value_selector, this)

        valueSwitcher = rootView.findViewById(R.id.textSwitcher)
        valueSwitcher.setForegroundGravity(Gravity.CENTER)
        // The switcher calls the factory for each of its two child views, so both get the same
        // styling.
        valueSwitcher.setFactory() { createValueView(cContext, this@ValueSelector) }
        nextButton = rootView.findViewById(R.id.valueNextButton)
        previousButton = rootView.findViewById(R.id.valuePreviousButton)

        selectedIndex = 0


        nextButton.setOnClickListener { view: View? -> onNextClicked(this@ValueSelector, view) }
        previousButton.setOnClickListener { view: View? ->
            onPreviousClicked(
                this@ValueSelector,
                view
            )
        }
    }

    private fun createValueView(cContext: Context, vs: ValueSelector): View {
        // Create a new TextView
        val t = TextView(cContext)
        t.gravity = Gravity.CENTER
        // `textSize` is already in pixels, so the PX unit stops it being scaled a second time.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, vs.textSize)
        // All caps only changes how the text is drawn; the stored text that `getSelectedValue`
        // reads stays as given.
        t.isAllCaps = true
        t.setTextColor(vs.textColor)
        t.setTypeface(Typeface.DEFAULT_BOLD)
        return t
    }

    private fun onNextClicked(vs: ValueSelector, view: View?) {
        vs.showNextValue()
    }

    private fun onPreviousClicked(vs: ValueSelector, view: View?) {
        vs.showPreviousValue()
    }


    private fun showNextValue() {
        val inFromRightAnimation: Animation = AnimationUtils.loadAnimation(
            context, R.anim.slide_in_right
        )
        val outToLeftAnimation: Animation = AnimationUtils.loadAnimation(
            context, R.anim.slide_out_to_left
        )
        valueSwitcher.outAnimation = outToLeftAnimation
        valueSwitcher.inAnimation = inFromRightAnimation


        // Example with 3 values: from index 1 it moves to 2. At index 2 it goes back to 0 if
        // `wrapAround` is set; otherwise nothing changes and the listener is not called.
        if (values != null && selectedIndex < (values!!.size - 1)) {

            selectedIndex++
            valueSwitcher.setText(values!![selectedIndex])

            if (valueChangedListener != null) {
                valueChangedListener!!.onValueChanged()
            }
        } else if (values != null && wrapAround) {
            selectedIndex = 0
            valueSwitcher.setText(values!![selectedIndex])

            if (valueChangedListener != null) {
                valueChangedListener!!.onValueChanged()
            }
        }
    }

    private fun showPreviousValue() {
        val outToLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left)
        val inFromLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
        valueSwitcher.outAnimation = outToLeftAnimation
        valueSwitcher.inAnimation = inFromLeftAnimation

        if (values != null && selectedIndex > 0) {
            selectedIndex--
            valueSwitcher.setText(values!![selectedIndex])
            if (valueChangedListener != null) {
                valueChangedListener!!.onValueChanged()
            }
        } else if (values != null && wrapAround) {
            // With `wrapAround`, stepping back from index 0 jumps to the last item, for example
            // index 2 for 3 values.
            selectedIndex = values!!.size - 1
            valueSwitcher.setText(values!![selectedIndex])
            if (valueChangedListener != null) {
                valueChangedListener!!.onValueChanged()
            }
        }
    }

    fun setOnValueChangedListener(valueChangedListener: ValueChangedListener) {
        this.valueChangedListener = valueChangedListener
    }

    /**
     * The text is set without animation and the listener is not called. The index is not
     * range-checked, so `values` must be set and the index must be valid or an exception is
     * thrown.
     */
    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        valueSwitcher.setCurrentText(values!![index])
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun getSelectedValue(): String? {
        // The value is read from the view currently shown rather than from `values` at
        // `selectedIndex`.
        val tView = valueSwitcher.currentView as TextView
        return tView.text as String
    }

    fun getValuesList(): ArrayList<String>? {
        return values
    }

    fun setValues(vList: ArrayList<String>?) {
        // A null list is ignored and the previous list stays in place.
        if (vList == null) {
            return
        }
        values = vList
        // The first item is shown without animation and `selectedIndex` is not changed. An empty
        // list throws here.
        valueSwitcher.setCurrentText(values!![0])
    }

}
