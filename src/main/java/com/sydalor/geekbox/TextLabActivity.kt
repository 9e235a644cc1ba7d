/*
 * One page for the TXT tiles: the intent extra "mode" picks the conversion, and the title and
 * code come from the matching Mod in Specs.mods(). The run button converts the field's text and
 * shows the result with a copy button; bad input for a decoding mode shows an error instead.
 */
package com.sydalor.geekbox

import android.content.ClipData
import android.content.ClipboardManager
import android.util.Base64
import android.widget.TextView
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

class TextLabActivity : BaseActivity() {
    private val mode get() = intent.getStringExtra("mode") ?: ""
    private val mod get() = Specs.mods().flatMap { it.second }.firstOrNull { it.cls == javaClass && it.key == mode }
    override val pageTitle get() = mod?.name ?: "文本工具"
    override val pageCode get() = mod?.code ?: "TXT"

    private lateinit var out: TextView

    override fun build() {
        val card = addCard()
        val input = Ui.field(this, if (mode == "uuid") "无需输入" else "输入文本", false)
        card.addView(input)
        card.addView(Ui.btn(this, "执行") {
            out.text = runCatching { convert(mode, input.text.toString()) }.getOrElse { "输入有误：${it.message}" }
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this, 10f) })
        out = Ui.console(this).apply { text = "—" }
        content.addView(out, Ui.matchWrap())
        content.addView(Ui.btn(this, "复制结果", false) {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(mode, out.text))
            Ui.toast(this, "已复制")
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this, 10f) })
    }

    private fun convert(mode: String, t: String): String {
        val b = t.toByteArray()
        return when (mode) {
            "b64e" -> Base64.encodeToString(b, Base64.NO_WRAP)
            "b64d" -> String(Base64.decode(t, Base64.DEFAULT))
            "hex" -> b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
            "unhex" -> String(t.filterNot { it.isWhitespace() }.chunked(2).map {
                require(it.length == 2) { "位数不是偶数" }; it.toInt(16).toByte() }.toByteArray())
            "url" -> URLEncoder.encode(t, "UTF-8")
            "unurl" -> URLDecoder.decode(t, "UTF-8")
            "bin" -> b.joinToString(" ") { Integer.toBinaryString(it.toInt() and 0xff).padStart(8, '0') }
            "md5", "sha1", "sha256" -> MessageDigest.getInstance(mapOf("md5" to "MD5", "sha1" to "SHA-1", "sha256" to "SHA-256")[mode])
                .digest(b).joinToString("") { "%02x".format(it.toInt() and 0xff) }
            "upper" -> t.map { if (it in 'a'..'z') it - 32 else it }.joinToString("")
            "lower" -> t.map { if (it in 'A'..'Z') it + 32 else it }.joinToString("")
            "rev" -> StringBuilder(t).reverse().toString()
            "count" -> "字符 ${t.codePointCount(0, t.length)} · 行 ${if (t.isEmpty()) 0 else t.lines().size} · 字节 ${b.size}"
            "uuid" -> UUID.randomUUID().toString()
            "morse" -> t.uppercase().split(' ').filter { it.isNotEmpty() }.joinToString(" / ") { w ->
                w.mapNotNull { c -> MORSE.getOrNull(ALNUM.indexOf(c)) }.joinToString(" ") }
            "caesar" -> shift(t, 3)
            "rot13" -> shift(t, 13)
            else -> t
        }
    }

    private fun shift(t: String, n: Int) = t.map {
        when (it) { in 'a'..'z' -> 'a' + (it - 'a' + n) % 26; in 'A'..'Z' -> 'A' + (it - 'A' + n) % 26; else -> it }
    }.joinToString("")

    companion object {
        private const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private val MORSE = (".- -... -.-. -.. . ..-. --. .... .. .--- -.- .-.. -- -. --- .--. --.- .-. ... - ..- ...- .-- -..- -.-- --.. " +
            "----- .---- ..--- ...-- ....- ..... -.... --... ---.. ----.").split(' ')
    }
}
