/*
 * Inflates activity_start with no parent and looks up the animation, the loading layout and the
 * Start button once, during construction. Because the properties are non-null, a missing id throws
 * when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.airbnb.lottie.LottieAnimationView
import com.rallabex.fineartpuzzlegamesfree.R

/** View binding for activity_start.xml. */
class ActivityStartBinding private constructor(val root: View) {
    val animationView: LottieAnimationView = root.findViewById(R.id.animationView)
    val loadingLayout: View = root.findViewById(R.id.loadingLayout)
    val startButton: Button = root.findViewById(R.id.startButton)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityStartBinding(inflater.inflate(R.layout.activity_start, null, false))
    }
}
