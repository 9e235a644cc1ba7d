/*
 * Shows the system clipboard's current text and lets the user replace or clear it. build lays out
 * a preview card with a REFRESH action and a write card with an editor and two buttons. Each
 * action that changes the clipboard then calls read, so the preview shows what the system actually
 * holds rather than what was typed. read also runs on every onResume.
 */
package com.sydalor.geekbox

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class ClipActivity : BaseActivity() {

    override val pageTitle = "剪贴板"
    override val pageCode = "UTL-04"

    /**
     * lateinit: read and empty write to preview, so they must run only after build has assigned
     * it.
     */
    private lateinit var preview: TextView
    private lateinit var editor: EditText

    override fun build() {
        val now = addCard()
        now.addView(Ui.row(this).apply {
            addView(Ui.mono(context, "CLIPBOARD", 9f, Ui.MUTED), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.mono(context, "REFRESH", 9f, Ui.ACCENT).apply { setOnClickListener { read() } })
        }, Ui.matchWrap())

        preview = Ui.tv(this, "—", 12.5f, Ui.TXT).apply { setTextIsSelectable(true) }
        now.addView(preview, Ui.matchWrap().apply { topMargin = Ui.dp(this@ClipActivity, 10f) })

        val write = addCard()
        write.addView(Ui.mono(this, "WRITE", 9f, Ui.MUTED))
        editor = EditText(this).apply {
            hint = "要复制的内容"
            setHintTextColor(0xFF4E5660.toInt())
            setTextColor(Ui.TXT)
            textSize = 12.5f
            background = Ui.round(context, 0xFF0B0D10.toInt(), 10f)
            setPadding(Ui.dp(context, 12f), Ui.dp(context, 10f), Ui.dp(context, 12f), Ui.dp(context, 10f))
        }
        write.addView(editor, Ui.matchWrap().apply { topMargin = Ui.dp(this@ClipActivity, 8f) })
        write.addView(Ui.row(this).apply {
            addView(Ui.tv(context, "写入", 12.5f, Ui.INK, true).apply {
                gravity = Gravity.CENTER; setPadding(0, Ui.dp(context, 11f), 0, Ui.dp(context, 11f))
                background = Ui.round(context, Ui.ACCENT, 10f)
                setOnClickListener {
                    val text = editor.text.toString()
                    // Empty input only shows a toast and leaves the clipboard untouched.
                    if (text.isEmpty()) { Toast.makeText(context, "先输入内容", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // The plain-text clip is labelled "geekbox".
                    cm.setPrimaryClip(ClipData.newPlainText("geekbox", text))
                    read()
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.tv(context, "清空", 12.5f, Ui.TXT2).apply {
                gravity = Gravity.CENTER; setPadding(0, Ui.dp(context, 11f), 0, Ui.dp(context, 11f))
                background = Ui.outline(context, 0xFF0B0D10.toInt(), 10f, Ui.BORDER2, 1f)
                setOnClickListener {
                    // Below API 28 the clipboard is overwritten with an empty plain-text clip.
                    // read then shows EMPTY because that item's text is empty.
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // clearPrimaryClip is only available from API 28
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip()
                    else cm.setPrimaryClip(ClipData.newPlainText("", ""))
                    read()
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(context, 9f) })
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@ClipActivity, 10f) })

        note("Android 10 之后后台读不到剪贴板，本页在前台时才能读。")
    }

    /**
     * Re-reads on each return to the foreground, since the note says background reads are blocked.
     */
    override fun onResume() { super.onResume(); read() }

    /**
     * Three cases fall back to EMPTY: no primary clip, a null or zero-item clip, or an empty first
     * item. Only item 0 is shown, coerced to text. For example, "hello" becomes "hello", a blank
     * line, then "5 CHARS", where the count is String.length in UTF-16 units.
     */
    private fun read() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (!cm.hasPrimaryClip()) { empty(); return }
        val clip = cm.primaryClip
        if (clip == null || clip.itemCount == 0) { empty(); return }
        val text = clip.getItemAt(0).coerceToText(this)?.toString().orEmpty()
        if (text.isEmpty()) empty() else {
            preview.setTextColor(Ui.TXT)
            preview.text = "$text\n\n${text.length} CHARS"
        }
    }

    /**
     * A dimmer colour marks the empty state, and read restores the normal colour.
     */
    private fun empty() { preview.setTextColor(Ui.MUTED); preview.text = "EMPTY" }
}
