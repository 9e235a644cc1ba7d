/*
 * Home screen: the Shizuku state with its request button, the daily check-in from Store, then the
 * three groups of Specs.mods() as tiles. A tile starts mod.cls with the intent extra "mode" set to
 * mod.key. The page rebuilds on every return, so the state and the points stay current.
 */
package com.sydalor.geekbox

import android.content.Intent
import android.widget.LinearLayout

class MainActivity : BaseActivity() {
    override val pageTitle = "极客工具箱"
    override val pageCode = "HOME"
    private var shown = false

    override fun build() {
        val state = addCard()
        state.addView(Ui.kv(this, "特权通道", Shell.stateText(), if (Shell.state() == "READY") Ui.TEAL else Ui.RED))
        state.addView(Ui.btn(this, "请求授权", false) { Shell.request(this) { rebuild() } },
            Ui.matchWrap().apply { topMargin = Ui.dp(this@MainActivity, 10f) })

        val sign = addCard()
        sign.addView(Ui.kv(this, "积分", Store.points(this).toString(), Ui.ACCENT))
        sign.addView(Ui.kv(this, "连续签到", "${Store.streak(this)} 天"))
        sign.addView(Ui.btn(this, if (Store.checkedToday(this)) "今日已签到" else "签到") {
            val got = Store.checkIn(this)
            Ui.toast(this, if (got > 0) "签到成功 +$got 积分" else "今天已经签过了")
            rebuild()
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@MainActivity, 10f) })

        for ((group, mods) in Specs.mods()) {
            header(group)
            val list = addCard()
            mods.forEachIndexed { i, mod ->
                if (i > 0) list.divider()
                list.addView(tile(mod))
            }
        }
    }

    private fun tile(mod: Mod): LinearLayout = Ui.row(this).apply {
        addView(Ui.iconBox(this@MainActivity, mod.icon, Ui.ACCENT, 36))
        val texts = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(Ui.tv(this@MainActivity, mod.name, 13f, Ui.TXT, true))
        texts.addView(Ui.tv(this@MainActivity, mod.desc, 10.5f, Ui.MUTED))
        addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this@MainActivity, 12f) })
        if (mod.requiresAdb) addView(Ui.chip(this@MainActivity, "需授权", Ui.RED), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = Ui.dp(this@MainActivity, 6f) })
        addView(Ui.chip(this@MainActivity, mod.code, Ui.TEAL))
        isClickable = true
        setOnClickListener { startActivity(Intent(this@MainActivity, mod.cls).putExtra("mode", mod.key)) }
    }

    override fun onResume() {
        super.onResume()
        if (shown) rebuild()
        shown = true
    }
}
