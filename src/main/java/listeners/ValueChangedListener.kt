/*
 * Declares one callback with no arguments, so a listener must read the new value from its source.
 */
package listeners

interface ValueChangedListener {
    fun onValueChanged()
}
