package preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** The app's default shared preferences, where the consent SDK stores the IAB TCF values. */
object Prefs {
    fun getInstance(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
