/*
 * Picks an image through the system chooser and decodes a QR code in it with ZXing
 * (RGBLuminanceSource, HybridBinarizer, MultiFormatReader). The text is shown with a copy button;
 * an image without a code shows 未识别到二维码.
 */
package com.sydalor.geekbox

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class QrScanActivity : BaseActivity() {
    override val pageTitle = "二维码识别"
    override val pageCode = "UTL-02"

    private lateinit var out: TextView

    override fun build() {
        val card = addCard()
        card.addView(Ui.btn(this, "从相册选图") {
            try { startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }, "选图片"), 67) }
            catch (e: Throwable) { Ui.toast(this, "没有图片选择器") }
        })
        out = Ui.console(this).apply { text = "—" }
        card.addView(out, Ui.matchWrap().apply { topMargin = Ui.dp(this@QrScanActivity, 10f) })
        card.addView(Ui.btn(this, "复制", false) {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("qr", out.text))
            Ui.toast(this, "已复制")
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@QrScanActivity, 10f) })
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != 67 || resultCode != RESULT_OK || uri == null) return
        out.text = runCatching {
            val bmp = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        }.getOrElse { "未识别到二维码" }
    }
}
