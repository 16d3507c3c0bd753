/*
 * Runs activities and the main looper for the app tests. Activities are built from explicit
 * intents with Robolectric and taken through setup, and follow() keeps launching whatever each one
 * starts until nothing more is started. waitFor() lets both looper time and real time pass, so
 * background threads can post their results back, and the text helpers collect what the user would
 * see on a screen or in a dialog.
 */
package com.brabetor

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs the app as its host would: the launcher activity first, then each activity it starts. */
object Launcher {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lets the main looper run, its clock moving with real time, until [done] holds or [ms] pass
     * (background work posts back to it).
     */
    fun waitFor(ms: Long = 5000, done: () -> Boolean): Boolean {
        // This deadline is measured in real time; each loop runs 20 ms of looper time and then
        // sleeps 20 ms so background work can progress. On timeout it returns false, so callers
        // that pass { false } use it as a timed pause.
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun start(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return follow(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Starts [intent]'s activity and follows the activities started after it; returns the last one. */
    fun follow(intent: Intent, settleMs: Long = 1500): Activity {
        var activity = launch(intent)
        while (true) {
            var next: Intent? = null
            // If nothing is started within settleMs, the last launched activity is returned; next
            // is assigned inside the lambda so the intent is still there after the wait.
            waitFor(settleMs) {
                next = startedActivity()
                next != null
            }
            activity = next?.let { launch(it) } ?: return activity
        }
    }

    fun startedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity {
        // The intent must name its component, since the !! fails on an implicit intent; setup()
        // takes the activity through create, start and resume.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun texts(view: View?): List<String> = when {
        // isShown is also false when an ancestor is hidden, so whole hidden subtrees are skipped,
        // and blank texts are dropped; for example, a row with one visible title gives a
        // one-element list, which callers read with single().
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only the latest dialog counts, and only while it is showing.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The screen's name and its visible texts, with those of a dialog on top. */
    fun describe(activity: Activity): String =
        (listOf("Screen: ${activity.javaClass.simpleName}") + texts(activity.window.decorView) +
                texts(dialog()?.window?.decorView)).joinToString("\n")
}
