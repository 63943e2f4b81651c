/*
 * Groups helpers used across the puzzle screens: store and developer links, a play counter and
 * sound flag read and written through AdConfig under AdConfig.prefsName, banner ad loading, bitmap
 * rotation, dp conversion, and the rate and reward dialogs. Link openers try the market scheme
 * first, fall back to the web URL, and do nothing if neither can be handled. Dialogs are built
 * from a layout and shown first, and only then are their buttons found and wired, each button
 * dismissing the dialog and running any follow-up.
 */
package app.puzzle

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.SoundPool
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rallabex.fineartpuzzlegamesfree.R

object AppUtils {

    interface Callback {
        fun run()
    }

    private const val MARKET_PREFIX = "market://details?id="
    private const val PLAY_STORE_PREFIX = "https://play.google.com/store/apps/details?id="
    private const val MARKET_DEVELOPER_PREFIX = "market://developer?id="
    private const val PLAY_DEVELOPER_PREFIX = "https://play.google.com/store/apps/developer?id="
    private const val DEVELOPER_NAME = "Sample%20Studio"

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; if neither the market
     * nor the web URL can be handled, the call simply returns.
     */
    fun openDeveloperPage(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DEVELOPER_PREFIX + DEVELOPER_NAME))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_DEVELOPER_PREFIX + DEVELOPER_NAME))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                // Fail silently
            }
        }
    }


    /**
     * Joins the four parts with underscores, each by its toString, so index 4, JIGSAW and level 2
     * give "<category>_4_JIGSAW_2".
     */
    fun buildPuzzleKey(puzzleCategory: AdCategory, puzzleIndex: Int, puzzleType: PuzzleType, puzzleLevel: Int): String {
        return "${puzzleCategory}_${puzzleIndex}_${puzzleType}_${puzzleLevel}"
    }

    /**
     * Milliseconds become mm:ss, or hh:mm:ss once an hour is reached, with hours taken modulo 24:
     * 125000 gives "02:05" and 3725000 gives "01:02:05".
     */
    fun formatDuration(time: Long): String {

        val mSeconds = (time / 1000) % 60
        val mMinutes = (time / (1000 * 60)) % 60
        val mHours = (time / (1000 * 60 * 60)) % 24


        return if (mHours > 0) {
            "%02d:%02d:%02d".format(mHours, mMinutes, mSeconds)
        } else {
            "%02d:%02d".format(mMinutes, mSeconds)
        }
    }


    /**
     * Falls back to 0 when nothing is stored or the stored value is not an Int.
     */
    fun getPlayCount(context: Context): Int {
        return AdConfig.getPreference(context, AdConfig.prefsName, AdConfig.playCountKey, 0) as? Int ?: 0
    }

    fun getPlayStorePrefix(): String {
        return PLAY_STORE_PREFIX
    }

    fun incrementPlayCount(context: Context) {
        val count = getPlayCount(context)
        AdConfig.putPreference(context, AdConfig.prefsName, AdConfig.playCountKey, count + 1)
    }


    /**
     * Defaults to true, so sound plays until false has been stored under soundKey.
     */
    fun isSoundOn(context: Context): Boolean {
        return AdConfig.getPreference(context, AdConfig.prefsName, AdConfig.soundKey, true) as Boolean
    }



    /**
     * Fixes the view height to the standard banner height in pixels for this screen, and attaches
     * a listener that hides the view if loading fails.
     */
    fun loadBannerAd(bannerAdView : AdView , activity : Activity)
    {
        val adRequest = AdRequest.Builder().build()
        bannerAdView.loadAd(adRequest)
        val params = bannerAdView.layoutParams
        params.height = AdSize.BANNER.getHeightInPixels(activity)
        bannerAdView.layoutParams = params
        bannerAdView.adListener = BannerAdListener(bannerAdView)
    }


    fun openStorePage(context: Context, packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_PREFIX + packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_PREFIX + packageName))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                // Fail silently
            }
        }
    }

    /**
     * Plays at full volume on both channels, priority 0, no loop, normal rate; does nothing when
     * sound is off or there is no pool.
     */
    fun playSound(soundPool: SoundPool?, soundID: Int, context: Context) {
        if (isSoundOn(context) && soundPool != null) {
            soundPool.play(soundID, 1f, 1f, 0, 0, 1f)
        }
    }

    /* ===================== DIALOGS ===================== */

    fun maybeShowRateDialog(context: Context) {
        // The counter starts at 0, so the dialog shows on calls 1, 4, 7 and so on; the incremented
        // count is saved whether or not it showed.
        var count = AdConfig.getPreference(context, AdConfig.prefsName, AdConfig.rateDialogCountKey, 0) as Int
        if (count % 3 == 0) showRateDialog(context)
        count++
        AdConfig.putPreference(context, AdConfig.prefsName, AdConfig.rateDialogCountKey, count)
    }

    fun resetPlayCount(context: Context) {
        AdConfig.putPreference(context, AdConfig.prefsName, AdConfig.playCountKey, 0)
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so a 100x50 input turned 90 degrees
     * comes back 50x100; filtering smooths the resampled pixels.
     */
    fun rotateBitmap(bInput: Bitmap, degrees: Float): Bitmap {
        val m = Matrix()
        m.setRotate(degrees)
        return Bitmap.createBitmap(bInput, 0, 0, bInput.width, bInput.height, m, true)
    }
    /**
     * Not cancelable, so back or outside taps do nothing and one of the two buttons must be
     * pressed; only the yes button runs onDialogYes.
     */
    fun showRewardDialog(context: Context, onDialogYes: () -> Unit) {
        val dialog = MaterialAlertDialogBuilder(context, R.style.RoundedMaterialAlertDialog)
            .setView(R.layout.dialog_reward)
            .setCancelable(false)
            .create()
        dialog.show()
        dialog.findViewById<Button>(R.id.btnYes)?.setOnClickListener {
            onRewardYesClicked(dialog, onDialogYes, it)
        }
        dialog.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener {
            onRewardNotNowClicked(dialog, it)
        }
    }

    /* ===================== Helpers ===================== */

    fun dpToPx(dp: Int): Int {
        // Uses the system display density and truncates: at density 2.625, 10 dp gives 26.25 and
        // returns 26.
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Unlike the reward dialog this one stays cancelable; any exception while building or showing
     * it is reported to Crashlytics instead of reaching the caller.
     */
    private fun showRateDialog(context: Context) {
        try {
            val dialog = MaterialAlertDialogBuilder(context, R.style.RoundedMaterialAlertDialog)
                .setView(R.layout.dialog_rate)
                .create()
            dialog.show()

            // BTN_CANCEL
            dialog.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener {
                dismissDialog(dialog, it)
            }

            // BTN_NEGATIVE
            dialog.findViewById<LinearLayout>(R.id.btnNo)?.setOnClickListener {
                onRateLaterClicked(context, dialog, it)
            }

            // BTN_POSITIVE
            dialog.findViewById<LinearLayout>(R.id.btnYes)?.setOnClickListener {
                onRateYesClicked(context, dialog, it)
            }

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun dismissDialog(dialog: AlertDialog, it: View) {
        dialog.dismiss()
    }

    private fun onRateYesClicked(context: Context, dialog: AlertDialog, it: View) {
        val packageName = context.packageName
        openStorePage(context, packageName)
        AdConfig.putPreference(context, AdConfig.prefsName, AdConfig.rateDoneKey, true)
        dialog.dismiss()
    }

    private fun onRateLaterClicked(context: Context, dialog: AlertDialog, it: View) {
        AdConfig.putPreference(context, AdConfig.prefsName, AdConfig.rateDoneKey, true)
        dialog.dismiss()
    }

    private fun onRewardNotNowClicked(dialog: AlertDialog, it: View) {
        dialog.dismiss()
    }

    /**
     * Dismisses first so the dialog is gone before onDialogYes runs.
     */
    private fun onRewardYesClicked(dialog: AlertDialog, onDialogYes: () -> Unit, it: View) {
        dialog.dismiss()
        onDialogYes.invoke()
    }

    /**
     * GONE rather than INVISIBLE, so a failed banner gives its space back to the layout.
     */
    class BannerAdListener(private val adView: AdView) : AdListener() {

        override fun onAdFailedToLoad(adError: LoadAdError) {
            super.onAdFailedToLoad(adError)
            adView.visibility = View.GONE
        }

    }


}
