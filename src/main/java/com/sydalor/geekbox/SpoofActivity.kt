/*
 * Lets the user override the battery values the Android framework reports by running `dumpsys
 * battery set` commands through runCmd, and undo them with `dumpsys battery reset`. build lays out
 * a status area, a hidden raw-output console, four input fields and preset buttons. Each write or
 * reset ends in refresh, which reruns `dumpsys battery`, parses it with Human.parse and rebuilds
 * the status card. rawShown tracks whether the raw console is visible.
 */
package com.sydalor.geekbox

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** 电池伪装：dumpsys battery set */
class SpoofActivity : BaseActivity() {
    private lateinit var raw: TextView
    private lateinit var statusBox: LinearLayout
    private lateinit var level: EditText
    private lateinit var temp: EditText
    private lateinit var status: EditText
    private lateinit var plug: EditText
    private var rawShown = false

    override val pageTitle = "电池伪装"; override val pageCode = "PRV-05"

    override fun build() {
        // When gate() returns true, build stops before any view is made, so the lateinit fields
        // stay unset.
        if (gate()) return
        header("当前电池状态（中文解读）")
        statusBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(statusBox, Ui.matchWrap().apply { bottomMargin = Ui.dp(this, 8f) })
        // 原始命令输出（隐藏，排障查看）
        raw = Ui.console(this).apply { visibility = View.GONE }
        content.addView(raw, Ui.matchWrap().apply { bottomMargin = Ui.dp(this, 10f) })
        // This must come after statusBox and raw are assigned, because its callback writes to
        // both.
        refresh()

        header("伪装参数")
        val card = addCard()
        level = Ui.field(this, "电量 0-100")
        temp = Ui.field(this, "温度 ℃，如 38.5")
        status = Ui.field(this, "状态 2充电 3放电 4未充电 5满电")
        plug = Ui.field(this, "供电 1交流 2USB 4无线 0无")
        card.addView(level); card.addView(temp, Ui.matchWrap().apply { topMargin = Ui.dp(this, 8f) })
        card.addView(status, Ui.matchWrap().apply { topMargin = Ui.dp(this, 8f) })
        card.addView(plug, Ui.matchWrap().apply { topMargin = Ui.dp(this, 8f) })
        val btns = Ui.row(this)
        btns.addView(Ui.btn(this, "写入伪装") { write() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        btns.addView(Ui.btn(this, "恢复真实", false) {
            // On failure the toast shows only the first 60 characters of the output, and refresh
            // runs either way.
            runCmd("dumpsys battery reset") { out -> Ui.toast(this, if (out.ok) "已恢复真实电量" else out.text.take(60)); refresh() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this, 8f) })
        card.addView(btns, Ui.matchWrap().apply { topMargin = Ui.dp(this, 10f) })

        // 快速预设
        val quick = Ui.row(this)
        quick.addView(Ui.btn(this, "充满 100%", false) {
            // Presets only fill the fields and then call write, so they go through the same
            // parsing as typed input.
            level.setText("100"); temp.setText("28.0"); status.setText("5"); plug.setText("1"); write()
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        quick.addView(Ui.btn(this, "低电 5%", false) {
            level.setText("5"); temp.setText("41.0"); status.setText("3"); plug.setText("0"); write()
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this, 8f) })
        content.addView(quick, Ui.matchWrap())
        note("dumpsys battery set 只影响框架层上报值，系统设置里的电量、状态栏会跟着变；重启或点「恢复真实」还原。改温度可以骗过部分温控提示。")
    }

    private fun write() {
        // Each field is parsed on its own, and blank or non-numeric text gives null and is
        // skipped, so any subset of values can be set.
        val lv = level.text.toString().trim().toIntOrNull()
        val tp = temp.text.toString().trim().toFloatOrNull()
        val st = status.text.toString().trim().toIntOrNull()
        val pg = plug.text.toString().trim().toIntOrNull()
        val sb = StringBuilder()
        // Level is clamped, so 150 is sent as 100.
        if (lv != null) sb.append("dumpsys battery set level ${lv.coerceIn(0,100)}; ")
        // Temperature is sent in tenths of a degree, truncated: 38.5 becomes 385.
        if (tp != null) sb.append("dumpsys battery set temp ${(tp * 10).toInt()}; ")
        if (st != null) sb.append("dumpsys battery set status $st; ")
        // The plug code becomes three flags. 1, 2 and 4 turn on ac, usb or wireless, and any other
        // value, 0 included, sends all three as 0.
        if (pg != null) {
            sb.append("dumpsys battery set ac ${if (pg == 1) 1 else 0}; ")
            sb.append("dumpsys battery set usb ${if (pg == 2) 1 else 0}; ")
            sb.append("dumpsys battery set wireless ${if (pg == 4) 1 else 0}")
        }
        // This drops the trailing "; ", so "…level 5; " becomes "…level 5".
        val cmd = sb.toString().trim().trimEnd(';')
        if (cmd.isEmpty()) { Ui.toast(this, "至少填一项"); return }
        runCmd(cmd) { out -> Ui.toast(this, if (out.ok) "已写入" else out.text.take(60)); refresh() }
    }

    fun refresh() {
        runCmd("dumpsys battery") { out ->
            raw.text = out.text
            // The old card is cleared so repeated refreshes do not stack cards.
            statusBox.removeAllViews()
            val rows = Human.parse("PRV-09", "dumpsys battery", out.text)
            if (rows.isNotEmpty()) {
                val card = Ui.card(this)
                card.addView(Ui.tv(this, "电池状态", 11.5f, Ui.ACCENT, true))
                rows.forEach { card.addView(Ui.kv(this, it.key, it.value)) }
                // 折叠原始输出
                val toggle = Ui.btn(this, "查看原始命令输出", false) {}
                // The listener is set after creation because it needs a reference to toggle itself
                // to change its label.
                toggle.setOnClickListener {
                    rawShown = !rawShown
                    raw.visibility = if (rawShown) View.VISIBLE else View.GONE
                    toggle.text = if (rawShown) "收起原始输出" else "查看原始命令输出"
                }
                card.addView(toggle, Ui.matchWrap().apply { topMargin = Ui.dp(this, 10f) })
                statusBox.addView(card)
                // Hiding the console keeps it in step with the new toggle, whose label starts as
                // the "view" text.
                raw.visibility = View.GONE; rawShown = false
            } else {
                // 解析不了就直接露原始输出兜底
                raw.visibility = View.VISIBLE; rawShown = true
            }
        }
    }
}
