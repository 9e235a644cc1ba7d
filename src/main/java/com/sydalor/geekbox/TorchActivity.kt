/*
 * Builds a flashlight screen that finds the first camera reporting a flash unit and switches its
 * torch through CameraManager.setTorchMode. build resolves the torch id once, then lays out a
 * round toggle button, a status line, a blink button and an info card. Every torch change goes
 * through apply, which updates the on flag and redraws through render only after setTorchMode
 * succeeds. A blink run steps through the Handler and blocks manual toggles until it ends, and
 * onDestroy cancels pending steps and switches the torch off.
 */
package com.sydalor.geekbox

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/**
 * 手电筒：通过 Camera2 setTorchMode 控制闪光灯。
 * onDestroy 时关灯。
 */
class TorchActivity : BaseActivity() {

    override val pageTitle = "手电筒"
    override val pageCode = "SYS-07"

    private lateinit var cm: CameraManager
    /**
     * Null when no camera reports a flash or the lookup threw; apply then only shows a toast.
     */
    private var torchId: String? = null
    /**
     * Holds the last state setTorchMode accepted; a failed call leaves it unchanged.
     */
    private var on = false
    private var blinking = false
    private val handler = Handler()
    /**
     * Remaining half-steps of a blink run; 20 gives 10 on/off cycles.
     */
    private var blinkLeft = 0

    private lateinit var button: FrameLayout
    private lateinit var icon: ImageView
    private lateinit var state: TextView

    override fun build() {
        cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        torchId = findTorch()

        val card = addCard().apply { gravity = Gravity.CENTER_HORIZONTAL }

        // 巨大按钮
        button = FrameLayout(this)
        val size = Ui.dp(this, 158f)
        button.layoutParams = LinearLayout.LayoutParams(size, size).apply { topMargin = Ui.dp(this@TorchActivity, 6f) }
        button.background = Ui.outline(this, 0xFF0B0D10.toInt(), 158f, Ui.BORDER2, 1f)
        icon = ImageView(this).apply {
            setImageResource(R.drawable.ic_torch)
            setColorFilter(Ui.MUTED)
        }
        val isz = Ui.dp(this, 58f)
        button.addView(icon, FrameLayout.LayoutParams(isz, isz, Gravity.CENTER))
        // Targets the opposite of the last successful state, so a failed switch retries the same
        // target on the next tap.
        button.setOnClickListener { toggle(!on) }
        card.addView(button)

        state = Ui.mono(this, "OFF · 点击开启", 10f, Ui.MUTED)
        card.addView(state, Ui.matchWrap().apply { topMargin = Ui.dp(this@TorchActivity, 16f); gravity = Gravity.CENTER })

        // 爆闪演示按钮
        val blink = Ui.tv(this, "爆闪 10 次", 12f, Ui.TXT2)
        blink.gravity = Gravity.CENTER
        blink.setPadding(0, Ui.dp(this, 11f), 0, Ui.dp(this, 11f))
        blink.background = Ui.outline(this, 0xFF0B0D10.toInt(), 10f, Ui.BORDER2, 1f)
        blink.setOnClickListener { startBlink() }
        content.addView(blink, Ui.matchWrap().apply { topMargin = Ui.dp(this@TorchActivity, 12f) })

        header("HARDWARE")
        val info = listCard()
        addKV(info, "闪光灯", if (torchId == null) "未检测到" else "可用")
        addKV(info, "控制方式", "Camera2 TorchMode")
        addKV(info, "状态", "关闭")

        note("退出本页自动关闭。请勿直射眼睛。")
    }

    private fun findTorch(): String? = try {
        cm.cameraIdList.firstOrNull {
            // Compared with true because get returns null when the key is absent.
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    } catch (e: Exception) { null }

    private fun toggle(enable: Boolean) {
        // Taps are ignored while a blink run controls the torch.
        if (blinking) return
        apply(enable)
    }

    private fun apply(enable: Boolean) {
        try {
            // The return inside run leaves apply, so nothing below runs without a torch id.
            val id = torchId ?: run { Toast.makeText(this, "没有可用闪光灯", Toast.LENGTH_SHORT).show(); return }
            cm.setTorchMode(id, enable)
            on = enable
            render()
        } catch (e: CameraAccessException) {
            Toast.makeText(this, "相机被占用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "切换失败：${e.javaClass.simpleName}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun render() {
        if (on) {
            button.background = Ui.outline(this, 0x26FFC53D, 158f, Ui.ACCENT, 1f)
            icon.setColorFilter(Ui.ACCENT)
            state.text = "ON"; state.setTextColor(Ui.ACCENT)
        } else {
            button.background = Ui.outline(this, 0xFF0B0D10.toInt(), 158f, Ui.BORDER2, 1f)
            icon.setColorFilter(Ui.MUTED)
            state.text = "OFF · 点击开启"; state.setTextColor(Ui.MUTED)
        }
    }

    private fun startBlink() {
        if (blinking) return
        // Even counts switch on and odd counts off, so the run starts with the torch lit.
        blinking = true; blinkLeft = 20
        step()
    }

    private fun step() {
        if (blinkLeft <= 0) {
            // Setting the text after apply replaces the label that render just wrote.
            blinking = false; apply(false); state.text = "OFF"
            return
        }
        // Trace: 20 turns on and shows BLINK 10, 19 turns off and shows BLINK 09, and so on until
        // 1 turns off and shows BLINK 00; the next step sees 0 and ends.
        apply(blinkLeft % 2 == 0)
        state.text = "BLINK %02d".format(Locale.US, blinkLeft / 2)
        blinkLeft--
        handler.postDelayed({ step() }, 140)
    }

    override fun onDestroy() {
        // Pending steps are dropped before switching off, so no queued step can relight the torch
        // after the page closes.
        handler.removeCallbacksAndMessages(null)
        blinking = false
        apply(false)
        super.onDestroy()
    }

    @Suppress("unused") private var legacy: Camera? = null
}
