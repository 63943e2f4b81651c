/*
 * Inflates main with no parent and eagerly resolves the banner, the category ValueSelector, the
 * info button, the puzzle RecyclerView and the loading view. The private constructor leaves
 * inflate as the only entry, and a missing id throws at construction.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.rallabex.fineartpuzzlegamesfree.R
import com.rallabex.puzzleapps.controls.ValueSelector

/** View binding for main.xml. */
class MainBinding private constructor(val root: View) {
    val bannerAdView: AdView = root.findViewById(R.id.bannerAdView)
    val categorySelector: ValueSelector = root.findViewById(R.id.categorySelector)
    val infoButton: View = root.findViewById(R.id.infoButton)
    val puzzleRecycler: RecyclerView = root.findViewById(R.id.puzzleRecycler)
    val loadingView: View = root.findViewById(R.id.loadingView)

    companion object {
        fun inflate(inflater: LayoutInflater) = MainBinding(inflater.inflate(R.layout.main, null, false))
    }
}
