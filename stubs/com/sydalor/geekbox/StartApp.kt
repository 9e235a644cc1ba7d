/*
 * The start: the app in its host, Robolectric. StartApp creates MainActivity from the manifest,
 * hands the client a fresh Shizuku stand-in, and prints the visible screen. Options:
 * -Dauth presses the home screen's 「请求授权」, -Dopen=CODE taps that module's tile, -Dtype=TEXT
 * types into the page's first field, -Dpress=LABEL presses that button; the page is printed once
 * its commands have finished. Host holds the host's part, which the tests use too.
 */
package com.sydalor.geekbox

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import moe.shizuku.server.ShizukuStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rikka.shizuku.Shizuku

object Host {
    /** Opens the home screen with a new, unauthorised stand-in server behind the Shizuku client. */
    fun home(): Activity {
        Shizuku.onBinderReceived(ShizukuStandIn(), "com.sydalor.geekbox")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Taps the home tile whose code chip reads [code] and opens the page it starts. */
    fun open(home: Activity, code: String): Activity {
        tap(home, code)
        val intent = shadowOf(home).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get().also { settle() }
    }

    /** Opens the page of [code], types [input] into its field and presses [button]. */
    fun submit(home: Activity, code: String, input: String, button: String) = open(home, code).also { type(it, input); press(it, button) }

    fun views(act: Activity): List<View> {
        val all = mutableListOf<View>()
        fun walk(v: View) { if (v.isShown) { all += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) } }
        walk(act.window.decorView)
        return all
    }

    fun type(act: Activity, text: String, field: Int = 0) = views(act).filterIsInstance<EditText>()[field].setText(text)

    fun press(act: Activity, label: String) {
        tap(act, label)
        settle()
    }

    /** Clicks the view showing [label], or the row it sits in when the label itself takes no click; [press] then waits. */
    fun tap(act: Activity, label: String) {
        var v: View = views(act).last { it is TextView && it.text.toString() == label }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /** Runs the main looper until no worker thread of the app is left, so command results are shown. */
    fun settle() {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        do {
            main.idle()
            // A thread that has just started shows no frames yet; outside the JVM's own group it counts as busy.
            val busy = Thread.getAllStackTraces().any { (t, stack) ->
                t != Thread.currentThread() && (stack.any { it.className.startsWith("com.sydalor.geekbox") } ||
                    stack.isEmpty() && t.threadGroup?.name != "system")
            }
            if (busy) Thread.sleep(20)
        } while (busy && System.currentTimeMillis() < end)
        main.idle()
    }

    /** The visible text, one line per view, with the texts of a horizontal row on one line. */
    fun screen(act: Activity): String {
        fun lines(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.let { "[$it]" } ?: "" }).filter { it.isNotEmpty() }
            v is ViewGroup -> (0 until v.childCount).map { lines(v.getChildAt(it)) }.let { kids ->
                if (v is LinearLayout && v.orientation == LinearLayout.HORIZONTAL) listOf(kids.flatten().joinToString("  ")).filter { it.isNotEmpty() } else kids.flatten()
            }
            else -> emptyList()
        }
        return lines(act.window.decorView).joinToString("\n")
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        var act = Host.home()
        if (System.getProperty("auth") != null) Host.press(act, "请求授权")
        System.getProperty("open")?.let { act = Host.open(act, it) }
        System.getProperty("type")?.let { Host.type(act, it) }
        System.getProperty("press")?.let { Host.press(act, it) }
        println(Host.screen(act))
        ShadowToast.getTextOfLatestToast()?.let { println("(toast) $it") }
    }
}
