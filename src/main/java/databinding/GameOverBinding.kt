/*
 * Inflates game_over with no parent and resolves the banner, the time text, three buttons and the
 * ad loading view once, in the constructor. The private constructor makes inflate the only way to
 * get one, and a missing id throws while it is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.rallabex.fineartpuzzlegamesfree.R

/** View binding for game_over.xml. */
class GameOverBinding private constructor(val root: View) {
    val bannerAdView: AdView = root.findViewById(R.id.bannerAdView)
    val timeText: TextView = root.findViewById(R.id.timeText)
    val playButton: View = root.findViewById(R.id.playButton)
    val watchAdButton: View = root.findViewById(R.id.watchAdButton)
    val backButton: View = root.findViewById(R.id.backButton)
    val adLoadingView: View = root.findViewById(R.id.adLoadingView)

    companion object {
        fun inflate(inflater: LayoutInflater) = GameOverBinding(inflater.inflate(R.layout.game_over, null, false))
    }
}
