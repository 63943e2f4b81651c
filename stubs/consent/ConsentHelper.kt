// Stand-in for Google User Messaging Platform consent (not served here): reports that consent is not required here.
package consent

import android.app.Activity
import android.content.Context

class ConsentHelper private constructor() {
    val consentStatus: Int = NOT_REQUIRED

    val isConsentFormRequired: Boolean
        get() = consentStatus == REQUIRED

    fun canRequestAds(): Boolean = consentStatus == NOT_REQUIRED || consentStatus == OBTAINED

    fun requestConsentInfoUpdate(activity: Activity, onUpdated: () -> Unit, onError: (FormError) -> Unit) = onUpdated()

    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) = onDismissed(null)

    companion object {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
        private val instance by lazy { ConsentHelper() }

        fun getInstance(context: Context): ConsentHelper = instance
    }
}
