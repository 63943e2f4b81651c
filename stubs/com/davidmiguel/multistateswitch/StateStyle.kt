// Stand-in for MultiStateSwitch (not served here): colours of a state, built by Builder.
package com.davidmiguel.multistateswitch

class StateStyle(val textColor: Int, val selectedTextColor: Int, val selectedBackgroundColor: Int) {
    class Builder {
        private var textColor = 0
        private var selectedTextColor = 0
        private var selectedBackgroundColor = 0

        fun withTextColor(color: Int) = apply { textColor = color }

        fun withSelectedTextColor(color: Int) = apply { selectedTextColor = color }

        fun withSelectedBackgroundColor(color: Int) = apply { selectedBackgroundColor = color }

        fun build() = StateStyle(textColor, selectedTextColor, selectedBackgroundColor)
    }
}
