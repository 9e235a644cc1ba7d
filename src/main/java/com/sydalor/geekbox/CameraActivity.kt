/*
 * Launches an external camera app and shows the thumbnail it returns, along with its pixel size.
 * The button fires ACTION_IMAGE_CAPTURE with request code 1001. onActivityResult acts only on that
 * code together with RESULT_OK, so cancelled or unrelated results leave the preview untouched. No
 * output location is passed, so the picture comes back only as a Bitmap in the result extras, and
 * this page writes nothing to storage.
 */
package com.sydalor.geekbox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** 相机:系统 ACTION_IMAGE_CAPTURE(Intent 缩略图)。无需相机权限。 */
class CameraActivity : BaseActivity() {
    override val pageTitle = "相机"
    override val pageCode = "SYS-08"

    /**
     * Both are set in build and updated in onActivityResult, which relies on build having already
     * run.
     */
    private lateinit var shot: ImageView
    private lateinit var tip: TextView

    override fun build() {
        val frame = addCard()
        frame.gravity = Gravity.CENTER_HORIZONTAL
        shot = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = Ui.outline(this@CameraActivity, 0xFF0B0D10.toInt(), 10f, Ui.BORDER, 1f)
        }
        frame.addView(shot, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 196f)))
        tip = Ui.mono(this, "NO FRAME", 9.5f, Ui.MUTED)
        frame.addView(tip, Ui.matchWrap().apply { topMargin = Ui.dp(this@CameraActivity, 10f); gravity = Gravity.CENTER })

        val btn = Ui.tv(this, "打开相机拍照", 13f, Ui.INK, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, Ui.dp(this@CameraActivity, 13f), 0, Ui.dp(this@CameraActivity, 13f))
            background = Ui.round(this@CameraActivity, Ui.ACCENT, 10f)
            setOnClickListener {
                // startActivityForResult throws when no app can handle the intent; the catch shows
                // a toast instead of crashing the page.
                try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1001)
                } catch (e: Exception) { Toast.makeText(this@CameraActivity, "没有可用的相机应用", Toast.LENGTH_SHORT).show() }
            }
        }
        // Added straight to content rather than inside the frame card.
        content.addView(btn, Ui.matchWrap().apply { topMargin = Ui.dp(this@CameraActivity, 12f) })

        header("INTENT")
        val tech = listCard()
        addKV(tech, "调用方式", "ACTION_IMAGE_CAPTURE")
        addKV(tech, "所需权限", "无")
        addKV(tech, "返回", "缩略图 Bitmap")
        note("走系统相机，只取回缩略图预览，不需要存储权限，也不留缓存文件。")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // The thumbnail sits under the extras key data. If the intent, its extras or a Bitmap
            // there is missing, the method returns and the previous frame and caption stay.
            val bmp = data?.extras?.get("data") as? Bitmap ?: return
            shot.setImageBitmap(bmp)
            // The caption shows the thumbnail's actual dimensions, for example 160 × 120 THUMB.
            tip.text = "${bmp.width} × ${bmp.height} THUMB"
        }
    }
}
