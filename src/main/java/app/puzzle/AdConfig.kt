/*
 * Keeps the preference file and key names behind many alias methods, so callers using any of the
 * names reach the same stored entry. Values of any type are read and written through one pair of
 * methods. Reads go through the file's full map, so a value comes back with the type it was
 * written with, and the caller casts it. The object also loads one interstitial ad into a field of
 * BaseApplication, trying the primary unit and then the secondary.
 */
package app.puzzle

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.rallabex.puzzleapps.BaseApplication

/**
 * Names of the preference files and keys, read and written under several names, and the typed
 * access to them. Settings, counters and flags share one file; times and unlocks go to the
 * progress file.
 */
object AdConfig {
    const val prefsName = "puzzle_prefs"
    const val soundKey = "sound"
    const val playCountKey = "play_count"
    const val rateDialogCountKey = "rate_dialog_count"
    const val rateDoneKey = "rate_done"
    private const val progressName = "puzzle_progress"
    private const val rewardPrefix = "reward"
    private const val starsName = "stars"
    private const val categoryName = "category"
    private const val puzzleTypeName = "puzzle_type"
    private const val piecesName = "pieces"

    /**
     * All four aliases return the same file name, so settings, counters and reset act on one file.
     */
    fun prefsName() = prefsName
    fun getPrefsName() = prefsName
    fun getSettingsPrefsName() = prefsName
    fun getResetName() = prefsName
    fun progressFileName() = progressName

    fun getSoundKey() = soundKey
    fun starsKey() = starsName
    fun getStarsKey() = starsName
    fun categoryKey() = categoryName
    fun getCategoryKey() = categoryName
    fun indexKey() = "index"
    fun getPuzzleTypeKey() = puzzleTypeName
    fun getPiecesKey() = piecesName
    fun getNumbersKey() = "numbers"
    fun getRotateKey() = "rotate"
    fun getTimeKey() = "time"
    fun rateShownKey() = rateDoneKey
    fun rewardKeyPrefix() = rewardPrefix

    fun getPrimaryAdUnit() = "ca-app-pub-0000000000000000/0000000004"
    fun getSecondaryAdUnit() = "ca-app-pub-0000000000000000/0000000005"

    /** The stored value, whatever its type, or defaultValue when the key was never written. */
    fun getValue(context: Context, fileName: String, key: String, defaultValue: Any?): Any? =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).all[key] ?: defaultValue

    fun getPreference(context: Context, fileName: String, key: String, defaultValue: Any?) = getValue(context, fileName, key, defaultValue)
    fun getPref(context: Context, fileName: String, key: String, defaultValue: Any?) = getValue(context, fileName, key, defaultValue)
    fun readValue(context: Context, fileName: String, key: String, defaultValue: Any?) = getValue(context, fileName, key, defaultValue)
    /**
     * The stored value must be an Int. Any other stored type makes the cast throw a
     * ClassCastException.
     */
    fun readInt(context: Context, fileName: String, key: String, defaultValue: Int) = getValue(context, fileName, key, defaultValue) as Int

    fun readFlag(context: Context, fileName: String, key: String): Boolean =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).contains(key)

    fun putValue(context: Context, fileName: String, key: String, value: Any) {
        val editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
        // Int, Long, Boolean and Float keep their types. Anything else is stored as its toString,
        // so a Double 2.5 comes back as the String "2.5".
        when (value) {
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so an immediate getValue sees the new value.
        editor.apply()
    }

    fun putPreference(context: Context, fileName: String, key: String, value: Any) = putValue(context, fileName, key, value)
    fun writeValue(context: Context, fileName: String, key: String, value: Any) = putValue(context, fileName, key, value)

    fun reset(context: Context, fileName: String) {
        // This removes every key in that one file. The other preference file is untouched.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Requests the interstitial for the screens that follow, from the ad unit at adUnitIndex
     * (0 primary, 1 secondary); a failed primary request falls back to the secondary one.
     */
    fun loadInterstitialAd(activity: Activity, primaryAdUnit: String, secondaryAdUnit: String, adUnitIndex: Int) {
        // Nothing is requested while an ad is already held. An index of 2 means both units have
        // failed, which ends the fallback chain.
        if (BaseApplication.interstitialAd != null || adUnitIndex > 1) return
        val adUnit = if (adUnitIndex == 0) primaryAdUnit else secondaryAdUnit
        InterstitialAd.load(activity, adUnit, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitial: InterstitialAd) {
                // The loaded ad goes into the same field checked at the start, so later calls
                // return at once.
                BaseApplication.interstitialAd = interstitial
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Retries with the next index: a failed primary request leads to the secondary,
                // and a failed secondary leads to index 2, where the method returns.
                loadInterstitialAd(activity, primaryAdUnit, secondaryAdUnit, adUnitIndex + 1)
            }
        })
    }
}
