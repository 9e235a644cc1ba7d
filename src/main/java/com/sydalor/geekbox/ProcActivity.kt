/*
 * Lists running processes by memory use and lets the user force-stop the package behind one.
 * load() runs ps, parses PID, RSS and name from each line, sorts by RSS and rebuilds the list.
 * Tapping a row goes through kill(), which asks for confirmation, runs am force-stop and then
 * calls load() again. If gate() returns true, build() stops before creating head and box, and
 * load() is never called.
 */
package com.sydalor.geekbox

import android.app.AlertDialog
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView

class ProcActivity : BaseActivity() {

    override val pageTitle = "进程管理"
    override val pageCode = "PRV-07"
    override fun build() {
        if (gate()) return
        val top = Ui.row(this)
        head = Ui.mono(this, "PS …", 9f, Ui.MUTED)
        top.addView(head, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(Ui.btn(this, "刷新", false) { load() },
            LinearLayout.LayoutParams(Ui.dp(this, 62f), LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(top, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@ProcActivity, 8f) })
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(box, Ui.matchWrap())
        load()
    }
    private lateinit var box: LinearLayout
    private lateinit var head: TextView

    fun load() {
        head.text = "PS …"
        // Lines that don't yield a numeric PID and RSS are dropped, and that includes ps's own
        // header line. Only the third field is kept, so a name containing spaces keeps only its
        // first word.
        runCmd("ps -A -o PID,RSS,NAME", 15) { o ->
            val rows = o.text.split("\n").mapNotNull { ln ->
                val p = ln.trim().split(Regex("\\s+"))
                if (p.size < 3) null else {
                    val pid = p[0].toIntOrNull() ?: return@mapNotNull null
                    val rss = p[1].toLongOrNull() ?: return@mapNotNull null
                    Triple(pid, rss, p[2])
                }
            }.sortedByDescending { it.second }
            // The count is for every parsed process, although only the 40 largest are listed.
            head.text = "${rows.size} PROC · RSS DESC"
            // Clearing box first means each refresh replaces the previous list instead of
            // appending to it.
            box.removeAllViews()
            val c = Ui.card(this).also { box.addView(it, Ui.matchWrap()) }
            rows.take(40).forEachIndexed { i, (pid, rss, name) ->
                if (i > 0) c.addView(Ui.hline(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply {
                    topMargin = Ui.dp(this@ProcActivity, 8f); bottomMargin = Ui.dp(this@ProcActivity, 8f)
                })
                val r = Ui.row(this).also { it.isClickable = true }
                val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                col.addView(Ui.tv(this, name, 11.5f, Ui.TXT2).also { it.isSingleLine = true; it.ellipsize = TextUtils.TruncateAt.MIDDLE })
                col.addView(Ui.mono(this, "PID $pid", 8f, Ui.MUTED), Ui.matchWrap().apply { topMargin = Ui.dp(this@ProcActivity, 2f) })
                r.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // RSS is in KiB, so it is multiplied by 1024 to give bytes. Rows above 200,000
                // KiB, about 195 MiB, get the second color.
                r.addView(Ui.mono(this, Ui.human(rss * 1024), 9.5f, if (rss > 200_000) Ui.RED else Ui.TXT2))
                r.setOnClickListener { kill(name) }
                c.addView(r)
            }
        }
    }

    private fun kill(name: String) {
        // Drops a process suffix after the colon, so "com.app:remote" stops the package "com.app".
        val pkg = name.substringBefore(":")
        AlertDialog.Builder(this).setTitle("结束 $name")
            .setMessage("am force-stop $pkg\n\n注意：系统进程杀掉会立刻重启，只建议杀第三方应用。")
            .setNegativeButton("取消", null)
            .setPositiveButton("结束") { _, _ ->
                // the name comes from ps output, so quote it for the shell
                runCmd("am force-stop '" + pkg.replace("'", "'\\''") + "'") { o ->
                    Ui.toast(this, if (o.ok) "已结束 $pkg" else o.text.take(60)); load() }
            }.show()
    }

}
