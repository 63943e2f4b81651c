/*
 * Test application that sets a fallback uncaught-exception handler, turns crash collection off and
 * initializes Firebase before BaseApplication.onCreate runs.
 */
package com.rallabex.puzzleapps

import com.google.firebase.FirebaseApp

/**
 * The host's part under Robolectric, which starts no manifest provider: on a phone
 * FirebaseInitProvider initializes Firebase before Application.onCreate.
 */
class TestApplication : BaseApplication() {
    /**
     * commit writes the preference at once, before Firebase starts and reads it.
     */
    override fun onCreate() {
        // Crashlytics ends the JVM on an uncaught background exception when no handler is set
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                System.err.println("Uncaught exception in thread ${t.name}")
                e.printStackTrace()
            }
        }
        // Collection off: nothing leaves the machine
        getSharedPreferences("com.google.firebase.crashlytics", MODE_PRIVATE).edit()
            .putBoolean("firebase_crashlytics_collection_enabled", false).commit()
        // Robolectric creates an application per test while FirebaseApp keeps static instances, so
        // they are cleared before the default app is registered again.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
