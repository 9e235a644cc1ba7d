/*
 * Provides a local text converter: Base64, URL and hex encoding in both directions, plus MD5 and
 * SHA-1 digests. build() creates an input field, a horizontally scrolling row of action chips and
 * a selectable output view. Each chip reads the trimmed input through text(), runs one conversion
 * and writes either the result or a failure message into the output through set(). The COPY label
 * puts the current output text on the system clipboard.
 */
package com.sydalor.geekbox

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.util.Base64
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * 编码工具：Base64 / URL / HEX 双向，MD5 / SHA-1 摘要。
 * 全部本地计算。
 */
class CodeActivity : BaseActivity() {

    override val pageTitle = "编码工具"
    override val pageCode = "UTL-03"

    /**
     * Assigned in build() and read only by click handlers, so a conversion cannot run before this
     * view exists.
     */
    private lateinit var input: EditText
    /**
     * Starts as a dash placeholder. Every action replaces its whole text, including failure
     * messages, which COPY then copies like any other result.
     */
    private lateinit var output: TextView

    override fun build() {
        // 输入
        addCard().apply {
            addView(Ui.mono(this@CodeActivity, "INPUT", 9f, Ui.MUTED))
            input = EditText(this@CodeActivity).apply {
                hint = "粘贴要处理的内容"
                setHintTextColor(0xFF4E5660.toInt()); setTextColor(Ui.TXT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); typeface = Typeface.MONOSPACE
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                background = Ui.round(this@CodeActivity, 0xFF0B0D10.toInt(), 10f)
                setPadding(Ui.dp(this@CodeActivity, 12f), Ui.dp(this@CodeActivity, 10f),
                    Ui.dp(this@CodeActivity, 12f), Ui.dp(this@CodeActivity, 10f))
                minLines = 3
            }
            addView(input, Ui.matchWrap().apply { topMargin = Ui.dp(this@CodeActivity, 8f) })

            // 操作按钮（横向滚动）
            val scroll = HorizontalScrollView(this@CodeActivity).apply { isHorizontalScrollBarEnabled = false }
            val row = LinearLayout(this@CodeActivity).apply { orientation = LinearLayout.HORIZONTAL }
            scroll.addView(row)
            // The button row goes into the page's content container rather than into this input
            // card.
            this@CodeActivity.content.addView(scroll, Ui.matchWrap().apply { topMargin = Ui.dp(this@CodeActivity, 10f) })

            // Adds one clickable label to the shared row. Its action runs on each tap against
            // whatever the input holds at that moment.
            fun chip(label: String, action: () -> Unit) {
                val t = Ui.mono(this@CodeActivity, label, 9.5f, Ui.TXT2).apply {
                    gravity = android.view.Gravity.CENTER
                    setPadding(Ui.dp(this@CodeActivity, 11f), Ui.dp(this@CodeActivity, 8f),
                        Ui.dp(this@CodeActivity, 11f), Ui.dp(this@CodeActivity, 8f))
                    background = Ui.outline(this@CodeActivity, 0xFF0B0D10.toInt(), 10f,
                        Ui.BORDER2, 1f)
                    setOnClickListener { action() }
                }
                row.addView(t, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = Ui.dp(this@CodeActivity, 7f) })
            }

            chip("B64 →") { set(b64Encode()) }
            chip("→ B64") { set(b64Decode()) }
            chip("URL →") { set(urlEncode()) }
            chip("→ URL") { set(urlDecode()) }
            chip("HEX →") { set(hexEncode()) }
            chip("→ HEX") { set(hexDecode()) }
            chip("MD5") { set(digest("MD5")) }
            chip("SHA1") { set(digest("SHA-1")) }
            // Clearing writes an empty output, so COPY does nothing until the next action produces
            // text.
            chip("清空") { input.setText(""); set("") }
        }

        // 输出
        addCard().apply {
            val head = Ui.row(this@CodeActivity)
            head.addView(Ui.mono(this@CodeActivity, "OUTPUT", 9f, Ui.MUTED),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val copy = Ui.mono(this@CodeActivity, "COPY", 9f, Ui.ACCENT).apply {
                setOnClickListener {
                    // Empty output is skipped, but the initial dash is not empty and would be
                    // copied.
                    val s = output.text.toString(); if (s.isEmpty()) return@setOnClickListener
                    (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("result", s))
                    Toast.makeText(this@CodeActivity, "已复制", Toast.LENGTH_SHORT).show()
                }
            }
            head.addView(copy)
            addView(head, Ui.matchWrap())
            output = Ui.mono(this@CodeActivity, "—", 11.5f, Ui.TXT).apply { setTextIsSelectable(true) }
            addView(output, Ui.matchWrap().apply { topMargin = Ui.dp(this@CodeActivity, 10f) })
        }

        note("Base64 只是编码；MD5 / SHA-1 不可逆。全部本地计算。")
    }

    /**
     * Every action works on trimmed input, so leading and trailing spaces and newlines are never
     * encoded or hashed.
     */
    private fun text(): String = input.text.toString().trim()
    private fun set(s: String) { output.text = s }

    /**
     * NO_WRAP keeps the result on one line; for example, "hi" (bytes 0x68 0x69) becomes "aGk=".
     */
    private fun b64Encode(): String =
        Base64.encodeToString(text().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /**
     * Malformed Base64 throws and yields the message. Bytes that are not valid UTF-8 become
     * replacement characters instead of failing.
     */
    private fun b64Decode(): String = try {
        String(Base64.decode(text(), Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: Exception) { "解码失败：不是合法 Base64" }

    /**
     * URLEncoder uses form encoding, so "a b" becomes "a+b", and decoding turns "+" back into a
     * space.
     */
    private fun urlEncode(): String = try { URLEncoder.encode(text(), "UTF-8") } catch (e: Exception) { "编码失败" }
    private fun urlDecode(): String = try { URLDecoder.decode(text(), "UTF-8") } catch (e: Exception) { "解码失败" }

    /**
     * Masking with 0xff keeps negative bytes as two digits: byte -1 becomes 255 and prints "ff",
     * while "A" gives "41".
     */
    private fun hexEncode(): String =
        text().toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun hexDecode(): String = try {
        // Whitespace is stripped first, so spaced input such as "41 42" decodes to "AB".
        val clean = text().replace("\\s".toRegex(), "")
        // Integer division drops an odd trailing digit, so "414" yields only "A". A pair that is
        // not hex throws and yields the failure message.
        val bytes = ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        String(bytes, Charsets.UTF_8)
    } catch (e: Exception) { "解码失败：不是合法十六进制" }

    /**
     * alg is passed to MessageDigest as is. The output is lowercase hex: 32 characters for MD5 and
     * 40 for SHA-1.
     */
    private fun digest(alg: String): String = try {
        MessageDigest.getInstance(alg).digest(text().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    } catch (e: Exception) { "计算失败" }
}
