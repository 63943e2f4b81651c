/*
 * Carries one puzzle between screens as an intent extra. The parcel constructor and writeToParcel
 * must read and write the same fields in the same order. Enums travel as ordinals, so reordering
 * AdCategory or Orientation changes what an existing parcel decodes to. The companion also holds
 * the current piece size as shared static state, set by the game screen.
 */
package app.puzzle

import android.os.Parcel
import android.os.Parcelable

/** One puzzle of a category: its picture, name, best time, stars (level) and lock. */
class PuzzleItem() : Parcelable {
    enum class Orientation { LANDSCAPE, PORTRAIT }

    var index = 0
    var name: String? = null
    var category = AdCategory.CATEGORY1
    var imageRes = 0
    var time = 0L
    var level = 0
    var orientation = Orientation.LANDSCAPE
    var locked = false

    private constructor(parcel: Parcel) : this() {
        index = parcel.readInt()
        name = parcel.readString()
        // An ordinal outside the enum's range makes the array lookup throw.
        category = AdCategory.values()[parcel.readInt()]
        imageRes = parcel.readInt()
        time = parcel.readLong()
        level = parcel.readInt()
        orientation = Orientation.values()[parcel.readInt()]
        // The lock travels as an int, with 1 for locked and 0 for open.
        locked = parcel.readInt() != 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(index)
        out.writeString(name)
        out.writeInt(category.ordinal)
        out.writeInt(imageRes)
        out.writeLong(time)
        out.writeInt(level)
        out.writeInt(orientation.ordinal)
        out.writeInt(if (locked) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        /** Width and height of one piece of the puzzle being played, for the piece strip. */
        var widthRatio = 1
        var heightRatio = 1

        /**
         * The same key is used to put and read the item on intents.
         */
        fun extraKey() = "puzzleItem"

        @JvmField
        val CREATOR: Parcelable.Creator<PuzzleItem> = object : Parcelable.Creator<PuzzleItem> {
            override fun createFromParcel(parcel: Parcel) = PuzzleItem(parcel)

            override fun newArray(size: Int): Array<PuzzleItem?> = arrayOfNulls(size)
        }
    }
}
