package com.sydalor.geekbox

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.concurrent.thread

/**
 * Lists every installed package in a ListView. The package scan runs on a worker thread, and the
 * results are swapped in on the UI thread. A tap opens the package's system details page, and a
 * long press opens a menu with three actions.
 */
class AppsActivity : BaseActivity() {

    override val scrollable = false
    override val pageTitle = "应用管理"
    override val pageCode = "SYS-02"

    /**
     * One row per installed package. The size stays 0 when the package has no application info,
     * and the row then leaves out the size part.
     */
    class Item { var pkg = ""; var label = ""; var system = false; var size = 0L }
    /**
     * Only the UI-thread callback in load replaces the contents, so the adapter always reads it on
     * the UI thread.
     */
    private val items = mutableListOf<Item>()
    private lateinit var adapter: BaseAdapter
    private lateinit var counter: TextView

    override fun build() {
        counter = Ui.mono(this, "SCANNING…", 9.5f, Ui.MUTED)
        content.addView(counter, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@AppsActivity, 10f) })

        val list = ListView(this).apply {
            divider = null; dividerHeight = 0
            isVerticalScrollBarEnabled = false
            background = Ui.panel(this@AppsActivity)
            setPadding(0, Ui.dp(this@AppsActivity, 4f), 0, Ui.dp(this@AppsActivity, 4f))
            clipToPadding = false
        }

        adapter = object : BaseAdapter() {
            override fun getCount() = items.size
            override fun getItem(pos: Int) = items[pos]
            override fun getItemId(pos: Int) = pos.toLong()
            // Rows are recycled. A new row builds two text views and stores them in a Holder on
            // its tag. A recycled convert view reuses that Holder, so the casts in the else branch
            // rely on every row having been made by the first branch.
            override fun getView(pos: Int, convert: View?, parent: ViewGroup?): View {
                val row: LinearLayout
                val holder: Holder
                if (convert == null) {
                    row = LinearLayout(this@AppsActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(Ui.dp(this@AppsActivity, 14f), Ui.dp(this@AppsActivity, 10f),
                                   Ui.dp(this@AppsActivity, 14f), Ui.dp(this@AppsActivity, 10f))
                    }
                    val label = Ui.tv(this@AppsActivity, "", 12.5f, Ui.TXT)
                    val sub = Ui.mono(this@AppsActivity, "", 9f, Ui.MUTED)
                    row.addView(label)
                    row.addView(sub, Ui.matchWrap().apply { topMargin = Ui.dp(this@AppsActivity, 4f) })
                    holder = Holder(label, sub); row.tag = holder
                } else {
                    row = convert as LinearLayout
                    holder = row.tag as Holder
                }
                val it = items[pos]
                holder.label.text = it.label
                // The sub line is the package name, then "  ·  SYS" for system packages, then the
                // formatted size, but only when the size is above zero.
                holder.sub.text = "${it.pkg}${if (it.system) "  ·  SYS" else ""}" +
                        (if (it.size > 0) "  ·  ${Ui.human(it.size)}" else "")
                return row
            }
        }
        list.adapter = adapter
        // A tap opens the package's system details page. Any exception from startActivity, such as
        // no activity handling the intent, is caught and shown as a toast.
        list.setOnItemClickListener { _, _, pos, _ ->
            val it = items[pos]
            try {
                startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${it.pkg}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {
                Toast.makeText(this, "打不开应用详情", Toast.LENGTH_SHORT).show()
            }
        }
        // The dialog picks an action by index. Index 0 extracts the APK, index 1 copies the
        // package name to the clipboard, and any other index opens the details page. Returning
        // true consumes the long press, so the tap listener does not also fire.
        list.setOnItemLongClickListener { _, _, pos, _ ->
            val it = items[pos]
            AlertDialog.Builder(this).setTitle(it.label)
                .setItems(arrayOf("提取 APK", "复制包名", "应用详情")) { _, which ->
                    when (which) {
                        0 -> extract(it.pkg, it.label)
                        1 -> { (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                               .setPrimaryClip(ClipData.newPlainText("package", it.pkg))
                               Toast.makeText(this, "已复制 ${it.pkg}", Toast.LENGTH_SHORT).show() }
                        else -> openDetail(it.pkg)
                    }
                }.show()
            true
        }
        // A height of 0 with weight 1 makes the list fill whatever space is left between the
        // counter and the hint.
        content.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val hint = Ui.mono(this, "TAP = 详情 · LONG = 提取 / 复制", 8.5f, 0xFF4E5660.toInt())
        hint.gravity = Gravity.CENTER
        content.addView(hint, Ui.matchWrap().apply { topMargin = Ui.dp(this@AppsActivity, 8f); bottomMargin = Ui.dp(this@AppsActivity, 8f) })
        // load must run after the adapter and counter are assigned, because its UI-thread callback
        // uses both.
        load()
    }

    private class Holder(val label: TextView, val sub: TextView)

    private fun openDetail(pkg: String) {
        try {
            startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            Toast.makeText(this, "打不开应用详情", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the package's sourceDir file to filesDir/share/<pkg>.apk on a worker thread. It then
     * returns to the UI thread to offer the file through a share chooser.
     */
    private fun extract(pkg: String, label: String) {
        // The directory and the output path are fixed on the calling thread. Extracting the same
        // package again overwrites the same file.
        val dir = File(filesDir, "share").apply { if (!exists()) mkdirs() }
        val out = File(dir, "$pkg.apk")
        thread {
            // Any failure turns into ok = false. This includes a package that is not found, an
            // unreadable source, or a write error.
            val ok = runCatching {
                val src = packageManager.getApplicationInfo(pkg, 0).sourceDir
                File(src).inputStream().use { i -> out.outputStream().use { o -> i.copyTo(o) } }
            }.isSuccess
            runOnUiThread {
                if (!ok) Toast.makeText(this, "提取失败，系统限制读取", Toast.LENGTH_SHORT).show()
                else runCatching {
                    // The URI carries only the file name. The read-grant flag lets the receiving
                    // app open it.
                    val uri = Uri.parse("content://com.sydalor.geekbox.share/${out.name}")
                    startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "application/vnd.android.package-archive"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, label)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }, "分享 ${out.name}"))
                }.recover {
                    Toast.makeText(this, "已保存：${out.absolutePath}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Builds the full list in a local variable off the UI thread. It then replaces items and
     * refreshes the adapter in one UI-thread step, so the adapter never sees a half-filled list.
     */
    private fun load() {
        thread {
            val list = mutableListOf<Item>()
            val pm = packageManager
            @Suppress("DEPRECATION")
            val pkgs = try { pm.getInstalledPackages(0) } catch (_: Exception) { emptyList() }
            for (p in pkgs) {
                val it = Item()
                it.pkg = p.packageName
                val ai = p.applicationInfo
                // A package without application info counts as a user package, and its package
                // name serves as its label.
                it.system = ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                it.label = ai?.let { pm.getApplicationLabel(it).toString() } ?: p.packageName
                // Only the base APK at sourceDir is measured. File.length gives 0 for a missing
                // file, which hides the size part of the row.
                ai?.sourceDir?.let { src -> it.size = File(src).length() }
                list += it
            }
            // Sorting on the lowercased label makes the order ignore case, so "alpha" comes before
            // "Beta".
            list.sortBy { it.label.lowercase() }
            runOnUiThread {
                items.clear(); items += list
                adapter.notifyDataSetChanged()
                // USER is the total minus the system count. For example, 120 packages with 80
                // system gives USER 40.
                val sys = list.count { it.system }
                counter.text = "TOTAL ${list.size} · SYS $sys · USER ${list.size - sys}"
            }
        }
    }
}
