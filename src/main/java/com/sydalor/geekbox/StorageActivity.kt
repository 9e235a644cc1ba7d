/*
 * Builds a storage page with three sections: per-partition usage rows from StatFs, raw df output
 * fetched through the shell, and an on-demand size ranking of the shared storage root's top-level
 * entries. The partition rows and df section are filled while build runs. The scan runs on a
 * worker thread and posts its text back to the UI thread.
 */
package com.sydalor.geekbox

import android.os.StatFs
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class StorageActivity : BaseActivity() {
    override val pageTitle = "存储空间"
    override val pageCode = "SYS-09"

    override fun build() {
        header("分区占用")
        val card = Ui.card(this)
        var first = true
        // Each path is probed on its own, so one unreadable or zero-sized partition drops only its
        // row. The first flag keeps a divider from being placed above the first row that is shown.
        listOf("内部 /data" to "/data",
            "存储 /storage/emulated/0" to "/storage/emulated/0",
            "系统 /system" to "/system",
            "缓存 /cache" to "/cache").forEach { (label, path) ->
            val st = runCatching { StatFs(path) }.getOrNull() ?: return@forEach
            // Used space is total minus availableBlocks, so space reserved from ordinary apps
            // counts as used.
            val total = st.blockCountLong * st.blockSizeLong
            val free = st.availableBlocksLong * st.blockSizeLong
            if (total <= 0) return@forEach
            if (!first) card.addView(Ui.hline(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
                topMargin = Ui.dp(this@StorageActivity, 12f); bottomMargin = Ui.dp(this@StorageActivity, 12f)
            })
            first = false
            val row = Ui.row(this)
            row.addView(Ui.tv(this, label, 11.5f, Ui.TXT2),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Ui.mono(this, "${Ui.human(total - free)} / ${Ui.human(total)}", 9f, Ui.MUTED))
            card.addView(row)
            // Example: 64 GB total with 16 GB free gives a fraction of 0.75, which stays teal
            // because the amber colour needs more than 0.75.
            card.addView(bar(1f - free.toFloat() / total),
                Ui.matchWrap().apply { topMargin = Ui.dp(this@StorageActivity, 7f) })
        }
        content.addView(card, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@StorageActivity, 10f) })

        header("df 原始读数")
        val out = Ui.console(this)
        content.addView(out, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@StorageActivity, 8f) })
        // The df command is only attempted when the shell reports READY or root is present;
        // otherwise the StatFs rows above are the only figures.
        if (Shell.state() == "READY" || Shell.hasRoot()) {
            runCmd("df -h 2>/dev/null | head -20") { out.text = it.text }
        } else {
            out.text = "需要 Shizuku / Root 才能读 df，上面是 StatFs 的统计结果。"
        }

        header("大目录扫描")
        val c2 = Ui.card(this)
        c2.addView(Ui.tv(this, "扫一遍本应用可见的目录，看谁最占地方。", 10.5f, Ui.MUTED))
        val res = Ui.console(this); c2.addView(res, Ui.matchWrap().apply { topMargin = Ui.dp(this@StorageActivity, 10f) })
        c2.addView(Ui.btn(this, "开始扫描") { scanDirs(res) },
            Ui.matchWrap().apply { topMargin = Ui.dp(this@StorageActivity, 10f) })
        content.addView(c2, Ui.matchWrap())

        note("Data 目录普通应用读不到，所以扫描只覆盖可见范围；要全盘统计得用 Shizuku 跑 du。")
    }

    private fun bar(frac: Float): View {
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The fraction is clamped to 0..1 so both layout weights stay non-negative. Above 0.9 the
        // bar is red, and above 0.75 it is amber.
        val f = frac.coerceIn(0f, 1f)
        val used = View(this).apply {
            setBackgroundColor(if (f > 0.9f) Ui.RED else if (f > 0.75f) Ui.ACCENT else Ui.TEAL)
        }
        wrap.addView(used, LinearLayout.LayoutParams(0, Ui.dp(this, 4f), f * 100f))
        // The extra 0.01 keeps the background segment's weight above zero even when the bar is
        // full.
        wrap.addView(View(this).apply { setBackgroundColor(Ui.BORDER) },
            LinearLayout.LayoutParams(0, Ui.dp(this, 4f), (1f - f) * 100f + 0.01f))
        return wrap
    }

    private fun scanDirs(out: TextView) {
        out.text = "扫描中…"
        Thread {
            // Only top-level entries are ranked. Each one is sized recursively, and the 12 largest
            // are printed.
            val roots = listOf(java.io.File("/storage/emulated/0"))
            val sb = StringBuilder()
            for (r in roots) {
                r.listFiles()?.map { f -> f.name to size(f) }?.sortedByDescending { it.second }?.take(12)?.forEach { (n, s) ->
                    sb.append("%-24s %10s".format(n, Ui.human(s))).append("\n")
                }
            }
            val txt = if (sb.isEmpty()) "没有可读目录" else sb.toString()
            runOnUiThread { out.text = txt }
        }.start()
    }

    private fun size(f: java.io.File): Long {
        if (f.isFile) return f.length()
        var s = 0L
        runCatching {
            // The return exits size itself, so a directory stops being counted once its running
            // sum passes 8 GiB. An exception caught by runCatching leaves the partial sum.
            f.listFiles()?.forEach { s += if (it.isDirectory) size(it) else it.length()
                if (s > 8L * 1024 * 1024 * 1024) return s }
        }
        return s
    }
}
