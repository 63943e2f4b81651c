/*
 * Holds a fixed number and colour for a tile and lets Android write it to a Parcel and rebuild it
 * through CREATOR, with the colour written and read before the number.
 */
package app.puzzle

import android.os.Parcel
import android.os.Parcelable

/**
 * A numbered, coloured tile that can be written to a Parcel.
 */
class PuzzleTile : Parcelable {
    val number: Int
    val color: Int

    constructor(number: Int, color: Int)
    {
        this.number = number
        this.color = color
    }

    /**
     * Reads in the same order writeToParcel writes, colour first; if the two orders differed,
     * number and colour would be swapped.
     */
    private constructor(`in`: Parcel) {
        color = `in`.readInt()
        number = `in`.readInt()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(color)
        out.writeInt(number)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        private var tilesKey = "mTiles"

        fun getTilesKey() = tilesKey

        @JvmField
        val CREATOR: Parcelable.Creator<PuzzleTile> = object : Parcelable.Creator<PuzzleTile> {
            override fun createFromParcel(`in`: Parcel): PuzzleTile {
                return PuzzleTile(`in`)
            }

            override fun newArray(size: Int): Array<PuzzleTile?> {
                return arrayOfNulls(size)
            }
        }
    }
}
