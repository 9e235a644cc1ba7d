/*
 * Builds a password generator screen: a length field and four toggle chips choose the settings,
 * and gen() draws a password from SecureRandom and shows it with an entropy estimate. The chip
 * listeners write into the use* flags, which gen() reads each time it runs, so toggling a chip
 * only takes effect at the next generation. build() calls gen() once at the end, after the output
 * views exist, so the screen opens with a password already shown. copy() puts whatever the output
 * view currently shows on the clipboard.
 */
package com.sydalor.geekbox

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.security.SecureRandom

class PassActivity : BaseActivity() {

    override val pageTitle = "密码生成"
    override val pageCode = "UTL-07"
    override fun build() {
        header("配置")
        val c = Ui.card(this)
        lenField = Ui.field(this, "长度 6-64").also { it.setText("16"); c.addView(it) }
        val tg = Ui.row(this).apply { setPadding(0, Ui.dp(this@PassActivity, 10f), 0, 0) }
        // Copies the four flags so each chip's listener can flip its own entry by index, then
        // write all four back to the fields gen() reads.
        val states = mutableListOf(useUpper, useLower, useDigit, useSymbol)
        val names = listOf("大写", "小写", "数字", "符号")
        for (i in names.indices) {
            // The chip's text color marks whether its group is on, and the listener below flips it
            // between the same two colors.
            val ch = Ui.chip(this, names[i], if (states[i]) Ui.ACCENT else Ui.MUTED)
            ch.setOnClickListener {
                states[i] = !states[i]
                useUpper = states[0]; useLower = states[1]; useDigit = states[2]; useSymbol = states[3]
                ch.setTextColor(if (states[i]) Ui.ACCENT else Ui.MUTED)
                ch.background = Ui.outline(this, 0, 6f, 0, 0f)
            }
            tg.addView(ch, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = Ui.dp(this@PassActivity, 8f)
            })
        }
        c.addView(tg)
        content.addView(c, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@PassActivity, 10f) })

        header("输出")
        val c2 = Ui.card(this)
        out = Ui.tv(this, "", 16f, Ui.TXT).also {
            it.typeface = Typeface.MONOSPACE; it.setTextIsSelectable(true); it.setLineSpacing(Ui.dp(this, 6f).toFloat(), 1f); c2.addView(it)
        }
        entropy = Ui.mono(this, "", 8.5f, Ui.MUTED).also {
            c2.addView(it, Ui.matchWrap().apply { topMargin = Ui.dp(this@PassActivity, 8f) })
        }
        c2.addView(Ui.row(this).apply {
            addView(Ui.btn(this@PassActivity, "生成") { gen() },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.btn(this@PassActivity, "复制", false) { copy() },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    leftMargin = Ui.dp(this@PassActivity, 8f)
                })
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@PassActivity, 12f) })
        content.addView(c2, Ui.matchWrap())
        note("字符集去掉了 0/O/1/l/I 这些容易看混的字符。随机源是 SecureRandom，不联网、不落盘。")
        gen()
    }

    private lateinit var lenField: EditText
    private lateinit var out: TextView
    private lateinit var entropy: TextView

    private val upper = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    private val lower = "abcdefghijkmnopqrstuvwxyz"
    private val digit = "23456789"
    private val symbol = "!@#$%^&*-_=+?"
    private var useUpper = true
    private var useLower = true
    private var useDigit = true
    private var useSymbol = false

    private fun gen() {
        // Empty or non-numeric input falls back to 16, and the result is clamped, so "3" becomes 6
        // and "100" becomes 64.
        val n = (lenField.text.toString().toIntOrNull() ?: 16).coerceIn(6, 64)
        val pool = StringBuilder()
        if(useUpper)pool.append(upper);if(useLower)pool.append(lower)
        if(useDigit)pool.append(digit);if(useSymbol)pool.append(symbol)
        // With every group switched off there is nothing to draw from, so the message takes the
        // output's place and the entropy line is cleared.
        if(pool.isEmpty()){out.text="至少选一组字符";entropy.text="";return}
        val r = SecureRandom()
        // Each character is drawn on its own and uniformly from the combined pool, so one password
        // need not contain a character from every enabled group.
        val s=StringBuilder(); repeat(n){s.append(pool[r.nextInt(pool.length)])}
        out.text=s.toString()
        // Entropy is log2(pool size) × length. By default the pool is 24 upper + 25 lower + 8
        // digits = 57, so at length 16 this is about 5.83 × 16 ≈ 93.3 bits.
        val bits = (Math.log(pool.length.toDouble())/Math.log(2.0))*n
        entropy.text="entropy ≈ %.1f bit · pool %d · len %d".format(bits, pool.length, n)
    }
    /**
     * Returns early only when the output is empty, so copying copies any text the output view
     * currently holds.
     */
    private fun copy(){ if(out.text.isEmpty())return
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("pwd",out.text))
        Ui.toast(this, "已复制") }

}
