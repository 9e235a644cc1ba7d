/*
 * Builds Android views and drawables in code, so screens need no XML layouts. Sizes are given in
 * dp and converted to pixels through dp(), and corner radii are scaled down and capped by
 * clampRadius before that conversion. Small builders like tv, outline and row are reused by larger
 * ones such as btn, chip, card, field and kv, so they share one palette and one spacing scale. The
 * object holds no state, so its methods can be called in any order.
 */
package com.sydalor.geekbox

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.math.roundToInt

/** Tiny programmatic widget factory. */
object Ui {
    /**
     * Each colour is an ARGB literal converted with toInt(), because values above 0x7FFFFFFF don't
     * fit a signed Int literal.
     */
    const val BG = 0xFF08090B.toInt()
    const val PANEL = 0xFF0E1013.toInt()
    const val PANEL2 = 0xFF12151A.toInt()
    const val BORDER = 0xFF1E232B.toInt()
    const val BORDER2 = 0xFF2B323B.toInt()
    const val TXT = 0xFFDCE3EC.toInt()
    const val TXT2 = 0xFFA8B2BF.toInt()
    const val MUTED = 0xFF6C757F.toInt()
    const val INK = 0xFF191200.toInt()
    const val ACCENT = 0xFFFFC53D.toInt()
    const val ACCENT_SOFT = 0xFFFFD97A.toInt()
    const val TEAL = 0xFF4FD1C5.toInt()
    const val RED = 0xFFE5484D.toInt()

    /**
     * Takes display metrics from a Context, a View's context, or the system resources for any
     * other value including null. At density 2.0, 14f becomes 28 px. The result is rounded to the
     * nearest pixel, so small values can round to 0.
     */
    fun dp(c: Any?, v: Float): Int {
        val m = when (c) {
            is Context -> c.resources.displayMetrics
            is View    -> c.context.resources.displayMetrics
            else       -> Resources.getSystem().displayMetrics
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, m).roundToInt()
    }

    // Keep every corner soft but restrained.
    private fun clampRadius(radiusDp: Float): Float = minOf(radiusDp * 0.6f, 12f)

    fun round(c: Context, color: Int, radiusDp: Float): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(c, clampRadius(radiusDp)).toFloat() }

    /**
     * The stroke is at least 1 px even when strokeDp rounds to 0, for example 0.3dp at density 1.
     */
    fun outline(c: Context, color: Int, radiusDp: Float, stroke: Int, strokeDp: Float = 1f): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(c, clampRadius(radiusDp)).toFloat()
            setStroke(maxOf(1, dp(c, strokeDp)), stroke)
        }

    fun gradient(c: Context, top: Int, bottom: Int, radiusDp: Float): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom))
            .apply { cornerRadius = dp(c, clampRadius(radiusDp)).toFloat() }

    /**
     * A radius of 12f passes through clampRadius and becomes 7.2dp.
     */
    fun panel(c: Context): GradientDrawable = outline(c, PANEL, 12f, BORDER)

    /**
     * textSize is set in sp. With includeFontPadding off, the extra space above and below the
     * glyphs is dropped, so padding alone sets the height.
     */
    fun tv(c: Context, text: CharSequence, sizeSp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(c).apply {
            this.text = text; textSize = sizeSp; setTextColor(color)
            if (bold) setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
        }

    fun mono(c: Context, text: CharSequence, sizeSp: Float, color: Int): TextView =
        tv(c, text, sizeSp, color).apply { typeface = Typeface.MONOSPACE; letterSpacing = 0.06f }

    /**
     * The line is 1 px thick, not 1dp, so it stays a hairline at any density. Its LinearLayout
     * params assume a LinearLayout parent.
     */
    fun hline(c: Context, color: Int = BORDER): View =
        View(c).apply { setBackgroundColor(color); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1) }

    /**
     * hDp comes after a defaulted colour, so a positional call must pass both, or name hDp.
     */
    fun vline(c: Context, color: Int = BORDER, hDp: Int): View =
        View(c).apply { setBackgroundColor(color); layoutParams = LinearLayout.LayoutParams(1, dp(c, hDp.toFloat())) }

    fun card(c: Context): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL; background = panel(c); setPadding(dp(c, 14f), dp(c, 14f), dp(c, 14f), dp(c, 14f))
    }

    fun lp(w: Int, h: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(w, h)

    fun matchWrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    fun row(c: Context): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    /** Rounded square with a centered, tinted icon. */
    fun iconBox(c: Context, iconRes: Int, tint: Int, sizeDp: Int): FrameLayout {
        val f = FrameLayout(c).apply {
            // With sizeDp 40, the radius is 22 and is then capped at 12dp. The icon takes 56% of
            // the box, so 22.4dp.
            background = outline(c, 0xFF0B0D10.toInt(), sizeDp * 0.55f, BORDER2)
            val iv = ImageView(c).apply { setImageResource(iconRes); setColorFilter(tint) }
            val s = dp(c, sizeDp * 0.56f)
            addView(iv, FrameLayout.LayoutParams(s, s, Gravity.CENTER))
        }
        f.layoutParams = lp(dp(c, sizeDp.toFloat()), dp(c, sizeDp.toFloat()))
        return f
    }

    fun toast(c: Context, msg: String) {
        // Shows nothing for non-Activity contexts or for an Activity that is finishing.
        if (c is Activity && !c.isFinishing) Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
    }

    fun chip(c: Context, text: String, color: Int): TextView = mono(c, text, 8.5f, color).apply {
        setPadding(dp(c, 6f), dp(c, 3f), dp(c, 6f), dp(c, 3f))
        // Keeps the colour's RGB but sets its alpha to zero for the fill and to 0x33 for the
        // stroke. The result is a transparent chip with a faint outline in the text colour.
        background = outline(c, color and 0xFFFFFF, 6f, 0x33000000 or (color and 0xFFFFFF))
    }

    fun bar(c: Context, color: Int = ACCENT, w: Float = 3f, h: Float = 14f): View =
        View(c).apply { setBackgroundColor(color); layoutParams = LinearLayout.LayoutParams(dp(c, w), dp(c, h)) }

    fun field(c: Context, hint: String, mono: Boolean = true): EditText = EditText(c).apply {
        this.hint = hint; textSize = 13f; setTextColor(TXT); setHintTextColor(0xFF565E68.toInt())
        background = outline(c, PANEL2, 8f, BORDER)
        setPadding(dp(c, 12f), dp(c, 10f), dp(c, 12f), dp(c, 10f))
        includeFontPadding = false; if (mono) typeface = Typeface.MONOSPACE; isSingleLine = true
    }

    fun btn(c: Context, text: String, primary: Boolean = true, onClick: () -> Unit): TextView =
        tv(c, text, 12.5f, if (primary) INK else TXT2, primary).apply {
            gravity = Gravity.CENTER
            setPadding(dp(c, 14f), dp(c, 11f), dp(c, 14f), dp(c, 11f))
            background = if (primary) round(c, ACCENT, 8f) else outline(c, PANEL2, 8f, BORDER2)
            isClickable = true; setOnClickListener { onClick() }
        }

    /** Selectable monospace output surface. */
    fun console(c: Context): TextView = tv(c, "", 10.5f, TXT2).apply {
        typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
        // Adds 3dp between lines on top of the normal line height.
        setLineSpacing(dp(c, 3f).toFloat(), 1f)
        background = outline(c, 0xFF07080A.toInt(), 8f, BORDER)
        setPadding(dp(c, 10f), dp(c, 10f), dp(c, 10f), dp(c, 10f))
    }

    fun kv(c: Context, key: String, value: CharSequence, valueColor: Int = TXT): LinearLayout = row(c).apply {
        addView(tv(c, key, 11.5f, MUTED))
        // The value has width 0 and weight 1, so it fills the space the key leaves, with its text
        // pushed to the right edge.
        addView(tv(c, value, 12f, valueColor).apply { gravity = Gravity.END },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(c, 12f) })
    }

    /**
     * Values below 1024, negatives included, are printed as whole bytes. Larger values are divided
     * by 1024 until they drop below 1024 or reach TB. For example, 5,000,000 gives 4882.8 KB and
     * then 4.77 MB, which prints as "4.8 MB". Locale.US keeps the decimal point as a dot.
     */
    fun human(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var v = bytes / 1024.0; val u = arrayOf("KB", "MB", "GB", "TB"); var i = 0
        while (v >= 1024 && i < u.size - 1) { v /= 1024; i++ }
        return "%.1f %s".format(Locale.US, v, u[i])
    }
}
