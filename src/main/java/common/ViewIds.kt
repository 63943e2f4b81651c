package common

import com.rallabex.fineartpuzzlegamesfree.R

object ViewIds {
    val lottieView = R.id.animationView
}
