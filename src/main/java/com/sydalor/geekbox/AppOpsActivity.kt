/*
 * Lists installed non-system apps and then, once one is tapped, that package's app ops parsed from
 * `appops get` output. Tapping an op flips it between allow and deny through `appops set`. One
 * `rows` list and one adapter serve both stages. The `stage` field decides how `getView` draws a
 * row and what a click does. Each load runs on a background thread and replaces `rows` on the UI
 * thread, and the back button steps from ops to apps before closing the page.
 */
package com.sydalor.geekbox

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * PRV-03 权限管理：先选一个应用，再查看并切换它的 appops 模式（allow / deny）。
 */
class AppOpsActivity : BaseActivity() {
    override val pageTitle = "权限管理"
    override val pageCode = "PRV-03"
    override val scrollable = false

    /**
     * Holds app rows in stage 0 and op rows in stage 1, and is only cleared or refilled inside
     * `runOnUiThread`, so the adapter never sees it change off the UI thread.
     */
    private val rows = arrayListOf<Row>()      // two-stage: apps, then ops
    lateinit var adapter: BaseAdapter
    /**
     * Both `getView` and the click listener read this, and it is switched when a load's rows
     * arrive, so it always names the kind of rows on screen.
     */
    private var stage = 0                      // 0 apps, 1 ops
    /** Counts loads; rows that come back from any but the latest one are dropped. */
    private var loads = 0
    private lateinit var lv: ListView
    private lateinit var title: TextView
    /**
     * Package picked in stage 0; it is put straight into the `appops get` and `appops set`
     * commands.
     */
    private var pkg = ""

    class Row(
        var left: String,   // op name (stage 1) or package (stage 0)
        var right: String,  // op mode (stage 1) or app label (stage 0)
        var pkg: String,
    )

    override fun build() {
        /**
         * When `gate()` returns true, no views are built and no apps are loaded.
         */
        if (gate()) return
        val head = Ui.row(this)
        title = Ui.tv(this, "选一个应用", 12f, Ui.MUTED)
        head.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(Ui.btn(this, "返回", false) {
            // From the ops stage this reloads the app list instead of closing; from the app list
            // it finishes the activity.
            if (stage == 1) loadApps() else finish()
        }, LinearLayout.LayoutParams(Ui.dp(this, 56f), LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(head, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@AppOpsActivity, 8f) })

        lv = ListView(this).apply {
            divider = null; dividerHeight = 0
            isVerticalScrollBarEnabled = false
            background = Ui.panel(this@AppOpsActivity)
            clipToPadding = false
        }
        adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(p: Int): Any = rows[p]
            override fun getItemId(p: Int) = p.toLong()
            override fun getView(p: Int, cv: View?, parent: ViewGroup?): View {
                val row: LinearLayout
                val h: Holder
                // A new row builds its two text views once and keeps them in a `Holder` on the
                // row's tag, so recycled rows skip the lookups and layout.
                if (cv == null) {
                    row = LinearLayout(this@AppOpsActivity).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        setPadding(Ui.dp(this@AppOpsActivity, 14f), Ui.dp(this@AppOpsActivity, 11f),
                            Ui.dp(this@AppOpsActivity, 14f), Ui.dp(this@AppOpsActivity, 11f))
                    }
                    val n = Ui.tv(this@AppOpsActivity, "", 11.5f, Ui.TXT2).apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }
                    row.addView(n, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    val a = Ui.mono(this@AppOpsActivity, "", 8.5f, Ui.MUTED)
                    row.addView(a)
                    h = Holder(n, a); row.tag = h
                } else {
                    row = cv as LinearLayout
                    h = row.tag as Holder
                }
                val r = rows[p]
                // Stage 0 shows label and package name; stage 1 shows the op name in monospace and
                // its mode uppercased, with typeface and size reset each time because rows are
                // recycled across stages.
                if (stage == 0) {
                    h.name.text = r.right; h.name.typeface = null; h.name.textSize = 12.5f
                    h.act.text = r.pkg; h.act.setTextColor(0xFF4C545E.toInt())
                } else {
                    h.name.text = r.left; h.name.typeface = Typeface.MONOSPACE; h.name.textSize = 10.5f
                    h.act.text = r.right.uppercase()
                    h.act.setTextColor(
                        when (r.right) {
                            "allow" -> Ui.TEAL
                            "deny" -> Ui.RED
                            else -> Ui.MUTED
                        }
                    )
                }
                return row
            }
        }
        lv.adapter = adapter
        lv.setOnItemClickListener { _, _, pos, _ ->
            val r = rows[pos]
            if (stage == 0) { pkg = r.pkg; title.text = pkg; loadOps() }
            else {
                // Only "allow" becomes "deny"; every other mode, for example "ignore" or
                // "default", becomes "allow".
                val target = if (r.right == "allow") "deny" else "allow"
                runCmd("appops set $pkg ${r.left} $target") { o ->
                    if (o.ok) {
                        // On success the row is updated in place rather than re-read from `appops
                        // get`, so the list shows the mode that was requested.
                        r.right = target
                        adapter.notifyDataSetChanged()
                        Ui.toast(this, "${r.left} → $target")
                    } else Ui.toast(this, o.text.take(70))
                }
            }
        }
        content.addView(lv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        loadApps()
    }

    private class Holder(val name: TextView, val act: TextView)

    private fun loadApps() {
        /**
         * Resets the title right away; stage follows when the rows arrive.
         */
        val n = ++loads; title.text = "选一个应用"
        Thread {
            // Passing false leaves out system apps.
            val list = Apps.load(this, false)
            runOnUiThread {
                if (n != loads) return@runOnUiThread
                stage = 0; rows.clear()
                list.forEach { rows.add(Row(it.pkg, it.label, it.pkg)) }
                adapter.notifyDataSetChanged()
                title.text = "选一个应用 · ${list.size}"
            }
        }.start()
    }

    private fun loadOps() {
        val n = ++loads
        Thread {
            val out = Shell.run("appops get $pkg", 15).text
            val parsed = arrayListOf<Row>()
            for (line in out.split("\n")) {
                val l = line.trim()
                val i = l.indexOf(": ")
                // `i > 0` needs a non-empty name before ": " and skips lines without one.
                if (i > 0) {
                    val op = l.substring(0, i).trim()
                    // only lines of the form "OP_NAME: mode; ..."
                    if (Regex("[A-Z0-9_]+").matches(op)) {
                        // For "CAMERA: allow; time=+1m ago" the text after ": " is cut at ';' and
                        // then at the first space, which leaves "allow".
                        val mode = l.substring(i + 2).trim().substringBefore(";").trim().substringBefore(" ").trim()
                        if (mode.isNotEmpty()) parsed.add(Row(op, mode, pkg))
                    }
                }
            }
            runOnUiThread {
                if (n != loads) return@runOnUiThread
                stage = 1; rows.clear()
                rows.addAll(parsed)
                adapter.notifyDataSetChanged()
                title.text = "$pkg · ${parsed.size} ops"
                // Shown when no line matched, which includes shell output that failed or was
                // empty.
                if (parsed.isEmpty()) Ui.toast(this, "这个包没有可读的 appop")
            }
        }.start()
    }
}
