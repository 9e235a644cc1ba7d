/*
 * Lists apps for the current user and lets the user remove one with pm uninstall --user 0, or
 * bring a removed one back with pm install-existing --user 0. The two tab buttons set mode and
 * call load, which builds the list on a background thread and then, on the UI thread, replaces
 * items, updates counter and refreshes the adapter. The adapter and the click listener read mode
 * when they run, so rows and taps follow the current tab. Each shell action reloads the list in
 * its result callback.
 */
package com.sydalor.geekbox

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class UninstallActivity : BaseActivity() {
    override val pageTitle = "静默卸载"
    override val pageCode = "PRV-02"
    override val scrollable = false

    private var mode = 0 // 0 installed, 1 uninstalled (pm install-existing)
    /**
     * Changed only on the UI thread, by load and its runOnUiThread blocks, so the adapter and the
     * click listener, which run there too, see it in a settled state.
     */
    private val items = ArrayList<Apps.App>()
    private lateinit var adapter: BaseAdapter
    private lateinit var counter: TextView

    override fun build() {
        // On an early return, counter and adapter are never assigned, so load must not be called
        // on that path.
        if (gate()) return
        val tabs = Ui.row(this)
        val b1 = Ui.btn(this, "已安装", true) { mode = 0; load() }
        val b2 = Ui.btn(this, "已卸载", false) { mode = 1; load() }
        tabs.addView(b1, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        tabs.addView(b2, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also { it.leftMargin = Ui.dp(this, 8f) })
        content.addView(tabs, Ui.matchWrap().also { it.bottomMargin = Ui.dp(this, 10f) })

        counter = Ui.mono(this, "LOADING…", 9.5f, Ui.MUTED)
        content.addView(counter, Ui.matchWrap().also { it.bottomMargin = Ui.dp(this, 8f) })

        val lv = ListView(this).apply {
            divider = null; dividerHeight = 0; isVerticalScrollBarEnabled = false
            background = Ui.panel(this@UninstallActivity)
            clipToPadding = false
        }
        adapter = object : BaseAdapter() {
            override fun getCount() = items.size
            override fun getItem(p: Int) = items[p]
            override fun getItemId(p: Int) = p.toLong()
            override fun getView(p: Int, cv: View?, parent: ViewGroup?): View {
                val row: LinearLayout
                val h: Holder
                // Rows are recycled: a row is built only when cv is null, and its Holder goes in
                // tag so that a reused row is refilled without rebuilding its children.
                if (cv == null) {
                    row = LinearLayout(this@UninstallActivity).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        setPadding(
                            Ui.dp(this@UninstallActivity, 14f), Ui.dp(this@UninstallActivity, 10f),
                            Ui.dp(this@UninstallActivity, 14f), Ui.dp(this@UninstallActivity, 10f)
                        )
                    }
                    val col = LinearLayout(this@UninstallActivity).apply { orientation = LinearLayout.VERTICAL }
                    val name = Ui.tv(this@UninstallActivity, "", 12.5f, Ui.TXT)
                    val pkg = Ui.mono(this@UninstallActivity, "", 8.5f, Ui.MUTED)
                    col.addView(name); col.addView(pkg, Ui.matchWrap().also { it.topMargin = Ui.dp(this@UninstallActivity, 3f) })
                    row.addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    val badge = Ui.mono(this@UninstallActivity, "", 8f, Ui.ACCENT)
                    row.addView(badge)
                    h = Holder(name, pkg, badge); row.tag = h
                } else { row = cv as LinearLayout; h = row.tag as Holder }
                val a = items[p]
                h.label.text = a.label; h.sub.text = a.pkg
                // The badge depends only on mode, not on the item, so every row in one list shows
                // the same action.
                h.state.text = if (mode == 0) "REMOVE" else "RESTORE"
                h.state.setTextColor(if (mode == 0) Ui.RED else Ui.TEAL)
                return row
            }
        }
        lv.adapter = adapter
        lv.setOnItemClickListener { _, _, pos, _ ->
            val a = items[pos]
            // Only removal asks for confirmation, and the dialog shows the exact command.
            // Restoring in mode 1 runs at once.
            if (mode == 0) {
                AlertDialog.Builder(this)
                    .setTitle("卸载 ${a.label}")
                    .setMessage("pm uninstall --user 0 ${a.pkg}\n\n只对当前用户移除，系统分区里的 APK 还在，可随时恢复。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("卸载") { _, _ ->
                        runCmd("pm uninstall --user 0 ${a.pkg}") { o ->
                            Ui.toast(this, if (o.ok) "已卸载" else o.text.take(60)); load()
                        }
                    }.show()
            } else {
                runCmd("pm install-existing --user 0 ${a.pkg}") { o ->
                    Ui.toast(this, if (o.ok) "已恢复" else o.text.take(60)); load()
                }
            }
        }
        // A height of 0 with weight 1 makes the list fill the space left below the tabs and the
        // counter.
        content.addView(lv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        load()
    }

    /**
     * Each call starts a new thread and nothing cancels older ones. The list is emptied at once,
     * and a result is shown only while the tab it was loaded for is still the current one.
     */
    fun load() {
        counter.text = "LOADING…"; items.clear(); adapter.notifyDataSetChanged()
        val m = mode
        Thread {
            val (list, action) = if (m == 0) Apps.load(this, false) to "点击卸载" else {
                // Removed packages are found as a set difference. The -u listing also includes
                // packages uninstalled for the user, and the plain listing does not. For example,
                // all = {a, b, c} and installed = {a, c} gives removed = [b].
                val all = Shell.run("pm list packages -u").text
                    .split("\n").map { it.removePrefix("package:").trim() }.filter { it.isNotEmpty() }.toSet()
                val installed = Shell.run("pm list packages").text
                    .split("\n").map { it.removePrefix("package:").trim() }.toSet()
                val removed = (all - installed).sorted()
                val pm = packageManager
                removed.map { p ->
                    val label = try { pm.getApplicationLabel(pm.getApplicationInfo(p, PackageManager.MATCH_UNINSTALLED_PACKAGES)).toString() } catch (e: Throwable) { p }
                    Apps.App(label, p, false, false)
                } to "可恢复"
            }
            runOnUiThread { if (m == mode) { items.clear(); items.addAll(list); counter.text = "${items.size} PKG · $action"; adapter.notifyDataSetChanged() } }
        }.start()
    }

    private class Holder(val label: TextView, val sub: TextView, val state: TextView)
}
