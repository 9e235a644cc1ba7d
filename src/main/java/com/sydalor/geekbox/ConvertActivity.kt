/*
 * Builds a one-input conversion screen. The "mode" intent extra picks the behaviour and defaults
 * to the timestamp mode, and each converter returns its result as multi-line text. build() lays
 * out a hint, an input field with a button, and a result view the user can select text in. The
 * button calls calc(), which trims the input, rejects empty text and hands it to the converter for
 * the current mode. calc() catches any exception and shows it as a format error, so converters may
 * throw on bad input. f and out are set only in build(), so calc() depends on build() having run.
 */
package com.sydalor.geekbox

import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 单位/进制换算：时间戳、进制、存储单位、温度、dp-px */
class ConvertActivity : BaseActivity() {

    private lateinit var f: EditText
    private lateinit var out: TextView

    override val pageTitle get() = when (mode) { "ts" -> "时间戳转换"; "base" -> "进制转换"; "size" -> "存储单位换算"; "temp" -> "温度换算"; "dp" -> "dp / px 换算"; else -> "换算" }
    override val pageCode = "CALC"
    /**
     * Read from the intent on every access, with "ts" as the fallback, so the title, the hint and
     * calc() always agree on the same mode.
     */
    private val mode: String get() = intent.getStringExtra("mode") ?: "ts"

    override fun build() {
        note(when (mode) {
            "ts" -> "输入 10 位秒级时间戳或 13 位毫秒时间戳；输入 2026-12-09 21:30 这类日期则反算时间戳。"
            "base" -> "输入 10 进制整数，或 0x 开头十六进制、0b 开头二进制。"
            "size" -> "输入数字，默认按字节换算成 KB / MB / GB；也可以写 512MB、2G。"
            "temp" -> "输入温度，默认摄氏度；写 F 结尾按华氏度算。"
            "dp" -> "输入数字，自动给出 dp 与 px 双向结果（按当前屏幕密度）。"
            else -> "" })
        addCard().also { c ->
            f = Ui.field(this, "输入数值"); c.addView(f)
            c.addView(Ui.btn(this, "换算") { calc() }, Ui.matchWrap().apply { topMargin = Ui.dp(this, 10f) })
        }
        header("结果")
        addCard().also { c -> out = Ui.tv(this, "—", 13f, Ui.TXT); out.setTextIsSelectable(true); c.addView(out) }
    }

    private fun calc() {
        val s = f.text.toString().trim()
        if (s.isEmpty()) { Ui.toast(this, "先输入内容"); return }
        // Converters such as base() throw NumberFormatException on bad digits, and this catch
        // turns that into a message instead of a crash.
        try {
            out.text = when (mode) {
                "ts" -> ts(s); "base" -> base(s); "size" -> size(s); "temp" -> temp(s); "dp" -> dp(s)
                else -> "未知"
            }
        } catch (e: Exception) { out.text = "换算失败：输入格式不对（${e.javaClass.simpleName}）" }
    }

    private fun ts(s: String): String {
        val num = s.toLongOrNull()
        if (num != null) {
            // Inputs of 12 or more characters are taken as milliseconds and shorter ones as
            // seconds. For example, "1700000000" (10 characters) becomes 1700000000000 ms.
            val ms = if (s.length >= 12) num else num * 1000
            val date = Date(ms)
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            val fmt2 = SimpleDateFormat("yyyy/MM/dd EEE HH:mm", Locale.CHINA)
            // A positive difference means the moment is in the past, and ago() turns the sign into
            // before or after.
            val secDiff = (System.currentTimeMillis() - ms) / 1000
            return buildString {
                append("本地时间："); append(fmt.format(date))
                append("\n带星期："); append(fmt2.format(date))
                append("\n毫秒值："); append(ms)
                append("\n距今：")
                append(ago(secDiff))
            }
        }
        // SimpleDateFormat.parse(String) accepts a leading match and ignores trailing text. Trying
        // the longest patterns first keeps the time parts that "yyyy-MM-dd" alone would drop.
        val patterns = listOf("yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy-MM-dd","yyyy/MM/dd HH:mm","yyyy/MM/dd")
        for (p in patterns) {
            try {
                // A failed parse throws ParseException, which the empty catch swallows so the next
                // pattern is tried.
                val d = SimpleDateFormat(p, Locale.CHINA).parse(s) ?: continue
                val ms = d.time
                return "时间戳（秒）：${ms / 1000}\n时间戳（毫秒）：$ms"
            } catch (_: Exception) {}
        }
        return "认不出来：时间戳请给纯数字，日期请写成 2026-12-09 21:30 这种格式。"
    }

    /**
     * Values are truncated by integer division, and a month is a fixed 30-day block. For example,
     * 90000 s gives "1 天" and 5184000 s gives "2 个月".
     */
    private fun ago(sec: Long): String {
        val abs = if (sec < 0) -sec else sec
        val tag = if (sec < 0) "之后" else "之前"
        return when {
            abs < 60 -> "$abs 秒$tag"
            abs < 3600 -> "${abs / 60} 分钟$tag"
            abs < 86400 -> "${abs / 3600} 小时$tag"
            abs < 30*86400 -> "${abs / 86400} 天$tag"
            else -> "${abs / 86400 / 30} 个月$tag"
        }
    }

    private fun dp(s: String): String {
        val v = s.toFloatOrNull() ?: return "请输入数字"
        val d = resources.displayMetrics.density
        val sc = resources.displayMetrics.scaledDensity
        return buildString {
            // toInt() truncates the px value. At density 2.75, 10 dp gives 27 px, not 27.5.
            append(v).append(" dp = ").append((v * d).toInt()).append(" px")
            append('\n').append(v).append(" px = ").append(String.format("%.2f", v / d)).append(" dp")
            append("\n屏幕密度："); append(d)
            // The ratio of scaledDensity to density is the user's font scale, for example 1.15
            // when text is enlarged.
            append("\n字体缩放（sp 比例）："); append(String.format("%.2f", sc / d))
            append("\n分辨率："); append(resources.displayMetrics.widthPixels); append(" × "); append(resources.displayMetrics.heightPixels)
        }
    }

    private fun size(s: String): String {
        val t = s.uppercase().replace(" ", "")
        // "512MB" picks unit 1048576, the digits "512" remain, and the result is 536870912 bytes.
        val unit = when {
            t.endsWith("GB") || t.endsWith("G") -> 1024L * 1024L * 1024L
            t.endsWith("MB") || t.endsWith("M") -> 1024L * 1024L
            t.endsWith("KB") || t.endsWith("K") -> 1024L
            else -> 1L
        }
        val numStr = t.replace(Regex("[^0-9.]"), "")
        val v = numStr.toDoubleOrNull() ?: return "请输入数字"
        val bytes = (unit * v).toLong()
        return buildString {
            append(s); append(" = "); append(bytes); append(" 字节")
            append("\nKB："); append(String.format("%.2f", bytes.toDouble() / 1024.0))
            append("\nMB："); append(String.format("%.2f", bytes.toDouble() / 1024.0 / 1024.0))
            append("\nGB："); append(String.format("%.3f", bytes.toDouble() / 1024.0 / 1024.0 / 1024.0))
            // Dividing by 1,000,000 shows 536870912 bytes as 536.87 MB.
            append("\n按 1000 进制（厂商标称）："); append(String.format("%.2f", bytes.toDouble() / 1_000_000.0)); append(" MB")
        }
    }

    private fun base(s: String): String {
        val t = s.trim()
        // The prefix test ignores case, so "0XFF" works like "0xff". Both give 255, printed as
        // 0b11111111 and 0o377.
        val v = when {
            t.startsWith("0x", true) -> t.substring(2).toLong(16)
            t.startsWith("0b", true) -> t.substring(2).toLong(2)
            t.startsWith("0o", true) -> t.substring(2).toLong(8)
            else -> t.toLong()
        }
        return buildString {
            append("十进制："); append(v)
            append("\n十六进制：0x"); append(v.toString(16).uppercase())
            append("\n二进制：0b"); append(v.toString(2))
            append("\n八进制：0o"); append(v.toString(8))
        }
    }

    private fun temp(s: String): String {
        val t = s.trim().uppercase()
        // Only a trailing F selects Fahrenheit. "98.6F" gives (98.6−32)×5/9 = 37.00 °C and 310.15
        // K.
        val isF = t.endsWith("F")
        // Digits, dots and the minus sign are kept, so "-40" stays negative and gives -40 °F.
        val v = t.replace(Regex("[^0-9.-]"), "").toDoubleOrNull() ?: return "请输入数字"
        val c = if (isF) (v - 32) * 5 / 9 else v
        val fa = c * 9 / 5 + 32
        return "摄氏度：${String.format("%.2f", c)} °C\n华氏度：${String.format("%.2f", fa)} °F\n开尔文：${String.format("%.2f", c + 273.15)} K"
    }
}
