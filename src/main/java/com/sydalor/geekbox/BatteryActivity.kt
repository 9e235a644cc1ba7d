/*
 * Shows a live battery readout built from the sticky battery-changed intent: a large percentage, a
 * status line, a two-part level bar and a key/value list. build() creates the views once and
 * refresh() only rewrites them, so build must run before the first refresh. onResume posts ticker,
 * which calls refresh and reposts itself every 5000 ms; onPause removes it, so updates run only
 * while the page is in the foreground. The optional current and charge-counter rows come from the
 * BatteryManager system service rather than the intent.
 */
package com.sydalor.geekbox

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/** 电池状态:粘性广播 ACTION_BATTERY_CHANGED 一次性快照 + 5 秒刷新。 */
class BatteryActivity : BaseActivity() {
    override val pageTitle = "电池状态"
    override val pageCode = "SYS-04"

    /**
     * Handler bound to the thread that constructs the activity; ticker and every refresh run on
     * it, which is also where the views are touched.
     */
    private val handler = Handler()
    private lateinit var percent: TextView
    private lateinit var statusLine: TextView
    /**
     * fill and rest split the bar by layout weight; refresh resizes them through their
     * LinearLayout.LayoutParams.
     */
    private var fill: View? = null
    private var rest: View? = null
    private lateinit var detail: LinearLayout

    /**
     * Reposts itself after refresh returns, including when refresh exits early because no sticky
     * intent came back.
     */
    private val ticker = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 5000) }
    }

    override fun build() {
        val hero = addCard()
        hero.gravity = Gravity.CENTER_HORIZONTAL
        percent = Ui.mono(this, "-- %", 42f, Ui.TXT2)
        percent.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        hero.addView(percent)
        statusLine = Ui.mono(this, "READING…", 9.5f, Ui.MUTED)
        hero.addView(statusLine, Ui.matchWrap().apply { topMargin = Ui.dp(this@BatteryActivity, 6f); gravity = Gravity.CENTER })

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = Ui.round(this@BatteryActivity, 0xFF0B0D10.toInt(), 4f)
        }
        val barLP = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 6f))
            .apply { topMargin = Ui.dp(this@BatteryActivity, 16f) }
        hero.addView(bar, barLP)
        fill = View(this).apply { setBackgroundColor(Ui.ACCENT) }
        rest = View(this)
        // Both halves start at weight 0.5 with zero width, so the bar shows half until the first
        // refresh. Refresh then sets the weights to pct/100 and 1 - pct/100, each floored at 0.001
        // so neither reaches zero. For example, 74% gives 0.74 and 0.26, and 100% gives 1.0 and
        // 0.001.
        bar.addView(fill, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f))
        bar.addView(rest, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f))

        header("READOUT")
        detail = listCard()

        note("每 5 秒刷新一次，数值来自系统电量广播的 sticky intent。")
    }

    /**
     * Each resume starts one loop and the matching pause ends it. Posting rather than calling
     * refresh directly runs the first read on the next looper turn.
     */
    override fun onResume() { super.onResume(); handler.post(ticker) }
    override fun onPause() { handler.removeCallbacks(ticker); super.onPause() }
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    private fun refresh() {
        // A null receiver only fetches the last sticky battery intent without registering
        // anything; if there is none, the whole refresh is skipped and the views keep their
        // previous values.
        val sticky = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Integer percentage, so level 37 with scale 50 gives 37*100/50 = 74. A zero or negative
        // scale yields 0 instead of dividing by zero.
        val pct = if (scale > 0) level * 100 / scale else 0
        val status = when (sticky.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGING"
            BatteryManager.BATTERY_STATUS_FULL -> "FULL"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "IDLE"
            else -> "UNKNOWN"
        }
        val plugged = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        val chargeSrc = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> "AC"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
            else -> "NONE"
        }

        percent.text = "$pct%"
        // Three bands pick the text color: up to 15, 16 to 40, and above 40.
        percent.setTextColor(when {
            pct <= 15 -> Ui.RED; pct <= 40 -> Ui.ACCENT; else -> Ui.TXT
        })
        statusLine.text = "$status · $chargeSrc"

        (fill?.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
            lp.weight = maxOf(0.001f, pct / 100f); fill?.layoutParams = lp
        }
        (rest?.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
            lp.weight = maxOf(0.001f, 1f - pct / 100f); rest?.layoutParams = lp
        }

        // The list is rebuilt on every tick, so rows do not pile up across refreshes.
        detail.removeAllViews()
        val tempRaw = sticky.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) // 0.1 ℃
        val voltage = sticky.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)     // mV
        // 健康值从 1 (BATTERY_HEALTH_UNKNOWN) 起编号
        val healthNames = arrayOf("未知","良好","过热","已损坏","过压","未知故障","过冷")
        val health = sticky.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
        addKV(detail, "电量", "$pct %")
        addKV(detail, "状态", status)
        addKV(detail, "供电", chargeSrc)
        // A raw 312 prints as 31.2 ℃ and a voltage of 4012 as 4.012 V; Locale.US keeps a dot as
        // the decimal separator on any device locale.
        addKV(detail, "温度", String.format(Locale.US, "%.1f ℃", tempRaw / 10.0))
        addKV(detail, "电压", String.format(Locale.US, "%.3f V", voltage / 1000.0))
        // health - 1 maps the code onto the seven names, so health 2 gives index 1. Codes outside
        // 1..7, including the default 0, fall back to 未知.
        addKV(detail, "健康", if (health - 1 in healthNames.indices) healthNames[health - 1] else "未知")
        addKV(detail, "技术", sticky.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: "未知")

        // 实时电流/剩余容量:部分机型支持
        val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        bm?.let {
            // getIntProperty returns Int.MIN_VALUE for an unsupported property, and a zero reading
            // is treated as absent too. The value is divided by 1000, so 450000 shows as 450.0 mA.
            val cur = it.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            if (cur != Int.MIN_VALUE && cur != 0) {
                addKV(detail, "瞬时电流", String.format(Locale.US, "%.1f mA", cur / 1000.0))
            }
            val cap = it.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            // Integer division drops the remainder, so 2500999 becomes 2500 mAh; zero or negative
            // values add no row.
            if (cap > 0) addKV(detail, "剩余容量", "${cap / 1000} mAh")
        }
    }
}
