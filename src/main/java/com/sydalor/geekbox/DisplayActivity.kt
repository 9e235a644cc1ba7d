/*
 * Shows and changes the screen size and density through wm shell commands. build lays out a
 * console of current values, a grid of preset sizes and a custom form. Every button goes through
 * apply or a reset command via runCmd, and each command's callback calls refresh, which reruns wm
 * size and wm density and rewrites the console. The console field out must be assigned before
 * refresh runs, which is why build creates it before its first refresh call.
 */
package com.sydalor.geekbox

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 分辨率/密度：通过 wm size / wm density 修改 shell 层的显示参数。
 */
class DisplayActivity : BaseActivity() {

    private lateinit var wField: EditText
    private lateinit var hField: EditText
    private lateinit var dField: EditText
    /**
     * Console that refresh overwrites with the wm output. refresh needs it assigned, so it only
     * works once build has got past the gate.
     */
    private lateinit var out: TextView

    override val pageTitle = "分辨率密度"
    override val pageCode = "PRV-04"

    override fun build() {
        // When gate() is true the page builds nothing, leaving every lateinit field unassigned.
        if (gate()) return

        header("当前")
        out = Ui.console(this).apply { text = "读取中…" }
            .also { content.addView(it, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@DisplayActivity, 10f) }) }
        refresh()

        header("快捷预设")
        // 常见分辨率，每行两个，不足两个时用空白占位
        val presets = listOf(
            Triple("720 × 1280", 720, 1280),
            Triple("1080 × 1920", 1080, 1920),
            Triple("1080 × 2340", 1080, 2340),
            Triple("1440 × 2560", 1440, 2560)
        )
        val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // chunked(2) splits the four presets into two rows of two; with an odd count the last row
        // would hold a single button.
        presets.chunked(2).forEach { pair ->
            grid.addView(Ui.row(this).apply {
                // Presets pass density 0, so apply changes only the size and leaves density as it
                // is.
                pair.forEachIndexed { i, (label, w, h) ->
                    addView(Ui.btn(this@DisplayActivity, label, false) { apply(w, h, 0) },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                            .apply { if (i > 0) leftMargin = Ui.dp(this@DisplayActivity, 8f) })
                }
                // Adds a blank weight-1 View when a row has one button, so that button keeps half
                // the width instead of stretching.
                repeat(2 - pair.size) {
                    addView(View(this@DisplayActivity), LinearLayout.LayoutParams(0, 1, 1f))
                }
            }, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@DisplayActivity, 8f) })
        }
        content.addView(grid)

        header("自定义")
        val card = addCard()
        card.addView(Ui.row(this).apply {
            wField = Ui.field(this@DisplayActivity, "宽 px")
            hField = Ui.field(this@DisplayActivity, "高 px")
            addView(wField, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.tv(this@DisplayActivity, "×", 12f, Ui.MUTED),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { leftMargin = Ui.dp(this@DisplayActivity, 8f); rightMargin = Ui.dp(this@DisplayActivity, 8f) })
            addView(hField, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
        dField = Ui.field(this, "density dpi，留空不改")
        card.addView(dField, Ui.matchWrap().apply { topMargin = Ui.dp(this@DisplayActivity, 8f) })
        card.addView(Ui.row(this).apply {
            addView(Ui.btn(this@DisplayActivity, "应用") {
                // Blank or non-numeric input becomes 0, which the 320 check rejects for width and
                // height. For density, 0 means leave it unchanged, so 1080, 2340 and a blank
                // density run only wm size 1080x2340.
                val w = wField.text.toString().trim().toIntOrNull() ?: 0
                val h = hField.text.toString().trim().toIntOrNull() ?: 0
                val d = dField.text.toString().trim().toIntOrNull() ?: 0
                if (w < 320 || h < 320) Ui.toast(this@DisplayActivity, "宽高至少 320")
                else apply(w, h, d)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.btn(this@DisplayActivity, "全部重置", false) {
                // Resets size and density in one shell string, then refreshes the console whatever
                // the result.
                runCmd("wm size reset; wm density reset") {
                    Ui.toast(this@DisplayActivity, if (it.ok) "已恢复默认" else it.text.take(60))
                    refresh()
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { leftMargin = Ui.dp(this@DisplayActivity, 8f) })
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@DisplayActivity, 10f) })

        note("改分辨率不会动硬件，只是 shell 层的显示参数，重启后仍生效直到手动 reset。某些机型改小后手势区错位，用「全部重置」可恢复。")
    }

    /**
     * Both commands go in one shell string joined by ';'. On failure the toast shows the first 60
     * characters of the output, and in both cases the console is refreshed.
     */
    private fun apply(w: Int, h: Int, d: Int) {
        var cmd = "wm size ${w}x$h"
        if (d > 0) cmd += "; wm density $d"
        runCmd(cmd) {
            Ui.toast(this, if (it.ok) "已应用 ${w}x$h" else it.text.take(60))
            refresh()
        }
    }

    internal fun refresh() {
        runCmd("wm size; wm density") {
            // Human.parse turns the output into key/value rows. If it yields none, the raw output
            // is shown instead.
            val rows = Human.parse("PRV-04", "wm size; wm density", it.text)
            out.text = if (rows.isNotEmpty())
                rows.joinToString("\n") { r -> "${r.key}：${r.value}" } else it.text
        }
    }
}
