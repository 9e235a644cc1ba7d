package com.sydalor.geekbox

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.widget.LinearLayout
import java.security.MessageDigest

/**
 * Lets the user pick any file through the system chooser, then shows its MD5, SHA-1 and SHA-256
 * digests, each with a copy action.
 */
class HashActivity : BaseActivity() {

    override val pageTitle = "文件校验"
    override val pageCode = "UTL-06"

    private lateinit var box: LinearLayout

    override fun build() {
        header("选择文件")
        val card = addCard()
        card.addView(Ui.tv(this,
            "流式计算 MD5 / SHA-1 / SHA-256，大文件不占内存。", 11f, Ui.MUTED))
        card.addView(Ui.btn(this, "打开文件") { pick() }, Ui.matchWrap().apply { topMargin = Ui.dp(this, 12f) })
        // box only ever holds the latest result card, because hash clears it first, so each new
        // pick replaces the previous output.
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(box, Ui.matchWrap())
    }

    private fun pick() {
        val i = Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*" }
        // Request code 65 must match the check in onActivityResult. If no activity can handle the
        // chooser, the exception is caught and a toast is shown instead.
        try { startActivityForResult(Intent.createChooser(i, "选文件"), 65) }
        catch (e: Throwable) { Ui.toast(this, "没有文件选择器") }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored, and a result that carries no Uri
        // does nothing.
        if (requestCode == 65 && resultCode == RESULT_OK) {
            data?.data?.let { hash(it) }
        }
    }

    private fun hash(uri: Uri) {
        box.removeAllViews()
        val card = Ui.card(this)
        box.addView(card, Ui.matchWrap())
        card.addView(Ui.mono(this, "HASHING…", 9f, Ui.MUTED))
        // Reading runs off the main thread so a large file does not block the UI. All three
        // digests are fed the same chunk in one pass, so the file is read only once and memory
        // stays at one 64 KiB buffer.
        Thread {
            val md5 = MessageDigest.getInstance("MD5")
            val sha1 = MessageDigest.getInstance("SHA-1")
            val sha256 = MessageDigest.getInstance("SHA-256")
            var total = 0L
            // err is null on success and holds the exception message otherwise. A null stream from
            // openInputStream also lands here, because !! throws.
            val err = try {
                contentResolver.openInputStream(uri)!!.use { ins ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = ins.read(buf)
                        // read returns -1 at end of stream. A zero-length read also ends the loop.
                        if (n <= 0) break
                        md5.update(buf, 0, n); sha1.update(buf, 0, n); sha256.update(buf, 0, n)
                        total += n
                    }
                }
                null
            } catch (e: Throwable) { e.message }
            // Views may only be changed on the main thread, so the result is posted back. digest()
            // runs here, after the loop has finished, and it also resets each digest.
            runOnUiThread {
                card.removeAllViews()
                if (err != null) {
                    card.addView(Ui.tv(this, "读取失败：$err", 11f, Ui.RED)); return@runOnUiThread
                }
                card.addView(Ui.mono(this, Ui.human(total) + " READ", 8.5f, Ui.MUTED))
                addHash(card, "MD5", hex(md5.digest()))
                addHash(card, "SHA-1", hex(sha1.digest()))
                addHash(card, "SHA-256", hex(sha256.digest()))
            }
        }.start()
    }

    /**
     * Adds a label, the selectable monospace digest and a tappable line that copies the value,
     * using the algorithm name as the clip label.
     */
    private fun addHash(card: LinearLayout, name: String, value: String) {
        card.addView(Ui.mono(this, name, 8.5f, Ui.ACCENT),
            Ui.matchWrap().apply { topMargin = Ui.dp(this@HashActivity, 12f) })
        card.addView(Ui.tv(this, value, 10f, Ui.TXT2).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@HashActivity, 5f) })
        card.addView(Ui.mono(this, "复制 $name", 8.5f, Ui.MUTED).apply {
            setOnClickListener {
                val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText(name, value))
                Ui.toast(this@HashActivity, "已复制 $name")
            }
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@HashActivity, 4f) })
    }

    /**
     * Masking with 0xff maps signed bytes to 0–255 so each byte becomes exactly two lowercase hex
     * digits. For example, byte -1 gives "ff" rather than a sign-extended value.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
