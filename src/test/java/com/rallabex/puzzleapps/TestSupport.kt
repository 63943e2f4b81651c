/*
 * Helpers that walk the app as a user would: launch through the launcher intent, press Start, and
 * wait on asynchronous work. Robolectric records startActivity calls without starting anything, so
 * nextController builds the next activity from the recorded intent. tapThroughWindow and
 * screenshot work on the window's decor view.
 */
package com.rallabex.puzzleapps

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.rallabex.fineartpuzzlegamesfree.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Runs the main looper until done holds (Glide, Lottie and the ads answer on their own time). */
fun idleUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline uses wall-clock time, and the real sleep gives background threads time to post
    // their results.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // A timeout fails the test with the awaited thing's name.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Starts the activity that the last one asked for, as the system would. */
fun nextController(): ActivityController<Activity> {
    // Each call takes a recorded intent off the shadow application. If nothing was started, the !!
    // below fails.
    val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // setup takes the activity through create, start and resume.
    return Robolectric.buildActivity(type, intent).setup()
}

fun nextActivity(): Activity = nextController().get()

/** The launcher activity, started through the manifest's MAIN/LAUNCHER intent. */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** From the launcher, presses the Start button once it shows; returns the launcher activity. */
fun pressStart(): Activity {
    val start = launchApp()
    val startButton = start.findViewById<View>(R.id.startButton)
    // The Start button appears later, so the looper is polled until it is visible.
    idleUntil("the Start button") { startButton.visibility == View.VISIBLE }
    startButton.performClick()
    return start
}

/** The puzzle list, opened from the launcher as a user opens it. */
@Suppress("UNCHECKED_CAST")
fun openList(): ActivityController<MainActivity> {
    // The Start tap records an intent, and idling lets pending work finish before that intent
    // becomes MainActivity.
    pressStart()
    shadowOf(Looper.getMainLooper()).idle()
    return nextController() as ActivityController<MainActivity>
}

/** Taps the middle of view's place on screen through the window, so the view on top there takes it. */
fun tapThroughWindow(activity: Activity, view: View) {
    // Window coordinates match what the decor view expects when it dispatches touches.
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) activity.window.decorView.dispatchTouchEvent(
        MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
}

/** Saves a PNG of the activity's window under target/screenshots. */
fun screenshot(activity: Activity, name: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val decor: View = activity.window.decorView
    // The decor view must be laid out already, or its width and height are 0.
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    // The path is relative to the working directory of the test run.
    val out = File("target/screenshots/$name.png")
    out.parentFile!!.mkdirs()
    // PNG is lossless, so the quality value has no effect; use closes the stream.
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
