/*
 * Builds the About page through BaseActivity's build hook: a centered hero card with logo, app
 * name and version line, a spec list of fixed key-value rows, and a points card showing the
 * balance read from Store. Long-pressing the version line adds 10,000 points through Store and
 * rewrites the balance text.
 */
package com.sydalor.geekbox

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** 关于 / 规格 —— 软件与技术规格信息。 */
class AboutActivity : BaseActivity() {
    /**
     * Assigned only near the end of build(); the long-press listener reads it, which works because
     * a press can only arrive after build() has returned.
     */
    private lateinit var pointsText: TextView

    override val pageTitle = "关于"
    override val pageCode = "UTL-09"

    override fun build() {
        // hero
        val head = addCard()
        head.gravity = Gravity.CENTER_HORIZONTAL
        val logo = FrameLayout(this)
        logo.background = Ui.outline(this, 0xFF0B0D10.toInt(), 40f, Ui.ACCENT, 1f)
        val bolt = ImageView(this)
        bolt.setImageResource(R.drawable.ic_bolt)
        bolt.setColorFilter(Ui.ACCENT)
        // Gives a 30dp square icon centered inside the 68dp logo frame.
        val s = Ui.dp(this, 30f)
        logo.addView(bolt, FrameLayout.LayoutParams(s, s, Gravity.CENTER))
        head.addView(logo, LinearLayout.LayoutParams(Ui.dp(this, 68f), Ui.dp(this, 68f)))
        val name = Ui.tv(this, "极客工具箱", 18f, Ui.TXT, true)
        head.addView(name, Ui.matchWrap().apply { topMargin = Ui.dp(this@AboutActivity, 14f); gravity = Gravity.CENTER })
        val ver = Ui.mono(this, "v3.0 (build 3) · Kotlin", 9f, Ui.MUTED)
        ver.gravity = Gravity.CENTER
        // long-press easter egg: grants points and refreshes the balance
        ver.setOnLongClickListener {
            Store.addPoints(this, 10_000)
            // Re-reads the stored total rather than adding locally, so the label shows what Store
            // now holds.
            pointsText.text = "BALANCE ${Store.points(this)}"
            Toast.makeText(this, "彩蛋 +10000", Toast.LENGTH_SHORT).show()
            // Returning true marks the long press as handled.
            true
        }
        head.addView(ver, Ui.matchWrap().apply { topMargin = Ui.dp(this@AboutActivity, 6f) })

        header("SPEC")
        val spec = listCard()
        addKV(spec, "包名", "com.sydalor.geekbox")
        addKV(spec, "语言", "Kotlin 1.9 · 原生 View")
        addKV(spec, "最低系统", "Android 6.0 (API 23)")
        addKV(spec, "模块数", "26")
        addKV(spec, "特权层", "Shizuku 13 / su 兜底")
        addKV(spec, "图标", "24×24 矢量路径")
        addKV(spec, "二维码", "ZXing 3.5.3 内置")
        addKV(spec, "联网", "无 INTERNET 权限")

        header("POINTS")
        val ptCard = listCard()
        addKV(ptCard, "获取", "每日签到 + 连签加成")
        addKV(ptCard, "消耗", "幸运抽奖")
        // The balance is read once here and changes on screen only through the long-press
        // listener.
        pointsText = Ui.mono(this, "BALANCE ${Store.points(this)}", 9.5f, Ui.ACCENT)
        ptCard.addView(pointsText, Ui.matchWrap().apply { topMargin = Ui.dp(this@AboutActivity, 12f); bottomMargin = Ui.dp(this@AboutActivity, 4f) })

        note("全部在本机运行，长按版本号有彩蛋。")
    }
}
