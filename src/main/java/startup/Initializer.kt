package startup

import android.app.Activity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

object Initializer {
    /** Shows the splash screen; call before super.onCreate of the launcher activity. */
    fun install(activity: Activity) {
        activity.installSplashScreen()
    }
}
