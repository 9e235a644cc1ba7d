/*
 * Builds a system-settings page that reads and changes global Android settings by running shell
 * "settings" commands through runCmd. Each toggle row is recorded in rows as it is built, and
 * refreshAll, called at the end of build, reads each key back into that row's value label. The
 * animation buttons write all three scale keys in one command, and a console shows a raw read of
 * those keys plus adb_wifi_enabled.
 */
package com.sydalor.geekbox

import android.content.Intent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class SysSetActivity : BaseActivity() {

    override val pageTitle = "系统设置"
    override val pageCode = "PRV-06"

    /**
     * Filled only by addToggle, so every toggle must be added before refreshAll runs or its label
     * stays at "--".
     */
    private val rows = ArrayList<Triple<String, String, TextView>>()  // label, key, valueTv

    override fun build() {
        // When gate() returns true, nothing on the page is built.
        if (gate()) return

        header("开关类")
        val c = addCard()
        addToggle(c, "无线调试（adb over Wi-Fi）", "global:adb_wifi_enabled")
        addToggle(c, "自动时间", "global:auto_time")
        addToggle(c, "自动时区", "global:auto_time_zone")
        addToggle(c, "插电常亮", "global:stay_on_while_plugged_in")

        header("动画缩放")
        val c2 = addCard()
        val rr = Ui.row(this)
        val scaleKeys = listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")
        listOf("0", "0.5", "1").forEachIndexed { i, v ->
            val lbl = if (v == "0") "关闭" else "${v}x"
            rr.addView(Ui.btn(this, lbl, i == 2) {
                // For "0.5" this produces three "settings put global <key> 0.5" commands joined
                // with "; " and sent as a single command.
                val cmds = scaleKeys.joinToString("; ") { k -> "settings put global $k $v" }
                runCmd(cmds) { o -> Ui.toast(this, if (o.ok) "动画已设为 $lbl" else o.text.take(50)) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { leftMargin = if (i != 0) Ui.dp(this@SysSetActivity, 8f) else 0 })
        }
        c2.addView(rr)

        header("常用跳转")
        val c3 = addCard()
        c3.addView(Ui.btn(this, "开发者选项", false) {
            try { startActivity(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")) }
            catch (e: Throwable) { Ui.toast(this, "打不开") }
        }, Ui.matchWrap())
        c3.addView(Ui.btn(this, "电池优化白名单", false) {
            try { startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) }
            catch (e: Throwable) { Ui.toast(this, "打不开") }
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this, 8f) })

        header("原始读数")
        val out = Ui.console(this)
        content.addView(out, Ui.matchWrap().apply { bottomMargin = Ui.dp(this, 10f) })

        // Reads the three scale keys and then adb_wifi_enabled, and the output is shown in the
        // console as returned.
        val readCmd = scaleKeys.joinToString("; ") { "settings get global $it" } + "; settings get global adb_wifi_enabled"
        runCmd(readCmd) { o -> out.text = o.text }

        note("改这些要 WRITE_SECURE_SETTINGS，普通应用申请不到，只能走 Shizuku。无线调试打开后记得在开发者选项里配一次配对码。")
        refreshAll()
    }

    private fun addToggle(c: LinearLayout, label: String, key: String) {
        val r = Ui.row(this).apply { setPadding(0, Ui.dp(this@SysSetActivity, 9f), 0, Ui.dp(this@SysSetActivity, 9f)) }
        r.addView(Ui.tv(this, label, 12f, Ui.TXT2), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val valTv = Ui.mono(this, "--", 9f, Ui.MUTED)
        r.addView(valTv, LinearLayout.LayoutParams(Ui.dp(this, 34f), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { rightMargin = Ui.dp(this@SysSetActivity, 8f) })
        r.addView(Ui.btn(this, "切换", false) {
            // Keys are written as "namespace:name", and the destructuring needs at least two parts
            // after the split.
            val (ns, k) = key.split(":")
            runCmd("settings get $ns $k") { o ->
                val cur = o.text.trim()
                // Any value other than "1", including empty output or "null", counts as off, so
                // the toggle sets it to "1".
                val next = if (cur == "1") "0" else "1"
                // The put runs inside the get callback, so the new value is based on the setting
                // as just read.
                runCmd("settings put $ns $k $next") { o2 ->
                    if (o2.ok) { valTv.text = next; Ui.toast(this, "已设为 $next") }
                    else Ui.toast(this, o2.text.take(60))
                }
            }
        }, LinearLayout.LayoutParams(Ui.dp(this, 58f), ViewGroup.LayoutParams.WRAP_CONTENT))
        c.addView(r)
        rows.add(Triple(label, key, valTv))
    }

    private fun refreshAll() {
        rows.forEach { (_, key, tv) ->
            val (ns, k) = key.split(":")
            // Each key is read with its own command, and each label fills in when its callback
            // returns.
            runCmd("settings get $ns $k") { o -> tv.text = o.text.trim() }
        }
    }
}
