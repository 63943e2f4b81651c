/*
 * Holds one process-wide ConsentHelper wrapper, built on the application context so every caller
 * shares the same consent state. requestConsent first refreshes the consent information. Only
 * after that succeeds does it check whether a form is required, run onFormShown and hand
 * onComplete to the load-and-show step. A failed update goes straight to onComplete.
 */
package common

import android.app.Activity
import android.content.Context
import consent.ConsentHelper
import consent.FormError

/** Asks for ad consent through the consent SDK before ads are requested. */
class ConsentManager private constructor(context: Context) {
    private val consentHelper = ConsentHelper.getInstance(context)

    /**
     * Updates the consent information and shows the consent form when one is required;
     * onFormShown runs before the form covers the screen, onComplete when the flow ends.
     */
    fun requestConsent(activity: Activity, onFormShown: () -> Unit, onComplete: (FormError?) -> Unit) {
        consentHelper.requestConsentInfoUpdate(activity, {
            if (consentHelper.isConsentFormRequired) onFormShown()
            consentHelper.loadAndShowConsentFormIfRequired(activity, onComplete)
        }, onComplete)
    }

    fun canRequestAds() = consentHelper.canRequestAds()

    companion object {
        private var instance: ConsentManager? = null

        // Creates the instance on the first call and reuses it after that; it is built from
        // applicationContext, so the cached object does not keep the caller's Activity.
        fun getInstance(context: Context): ConsentManager =
            instance ?: ConsentManager(context.applicationContext).also { instance = it }
    }
}
