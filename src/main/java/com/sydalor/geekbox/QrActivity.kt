/*
 * Encodes the typed text into a QR code with ZXing's QRCodeWriter (UTF-8) and shows it as a
 * Bitmap. Empty text gets a toast and no code.
 */
package com.sydalor.geekbox

import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class QrActivity : BaseActivity() {
    override val pageTitle = "二维码生成"
    override val pageCode = "UTL-01"

    override fun build() {
        val card = addCard()
        val input = Ui.field(this, "文本或链接", false)
        card.addView(input)
        val img = ImageView(this)
        card.addView(Ui.btn(this, "生成") {
            val text = input.text.toString()
            if (text.isEmpty()) { Ui.toast(this, "先输入内容"); return@btn }
            img.setImageBitmap(encode(text, 512))
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this, 10f) })
        content.addView(img, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 280f)))
        note("本地生成，不联网。")
    }

    private fun encode(text: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val px = IntArray(size * size) { if (m[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }
}
