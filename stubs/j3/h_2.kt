// Stand-in for MultiStateSwitch (not served here): colours of a state, built by a_2.
package j3

class h_2(val unselectedTextColor: Int, val selectedTextColor: Int, val selectedBackgroundColor: Int) {
    class a_2 {
        private var unselectedText = 0
        private var selectedText = 0
        private var selectedBackground = 0

        fun d(color: Int) = apply { unselectedText = color }

        fun c(color: Int) = apply { selectedText = color }

        fun b(color: Int) = apply { selectedBackground = color }

        fun a() = h_2(unselectedText, selectedText, selectedBackground)
    }
}
