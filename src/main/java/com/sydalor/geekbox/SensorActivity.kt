/*
 * Shows live readings of the accelerometer, magnetic field and light sensors. Listeners are
 * registered in onResume and removed in onPause, so the sensors only run while the page is in
 * front. A sensor the device lacks reads as missing.
 */
package com.sydalor.geekbox

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.TextView
import java.util.Locale

class SensorActivity : BaseActivity(), SensorEventListener {
    override val pageTitle = "传感器"
    override val pageCode = "SYS-06"

    private lateinit var sm: SensorManager
    private val views = HashMap<Int, TextView>()
    private val kinds = listOf(Triple(Sensor.TYPE_ACCELEROMETER, "加速度", "m/s²"),
        Triple(Sensor.TYPE_MAGNETIC_FIELD, "磁场", "μT"), Triple(Sensor.TYPE_LIGHT, "光线", "lx"))

    override fun build() {
        sm = getSystemService(SENSOR_SERVICE) as SensorManager
        for ((type, name, _) in kinds) {
            header(name)
            val card = addCard()
            val s = sm.getDefaultSensor(type)
            card.addView(Ui.mono(this, s?.name ?: "—", 8.5f, Ui.MUTED))
            views[type] = Ui.tv(this, if (s == null) "缺失：本机没有这个传感器" else "等待数据…", 14f, if (s == null) Ui.RED else Ui.ACCENT).also {
                it.typeface = android.graphics.Typeface.MONOSPACE; card.addView(it, Ui.matchWrap().apply { topMargin = Ui.dp(this@SensorActivity, 6f) })
            }
        }
        note("读数来自 SensorManager，页面在前台时才监听。")
    }

    override fun onResume() {
        super.onResume()
        for ((type, _, _) in kinds) sm.getDefaultSensor(type)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() { sm.unregisterListener(this); super.onPause() }

    override fun onSensorChanged(e: SensorEvent) {
        val unit = kinds.first { it.first == e.sensor.type }.third
        val n = if (e.sensor.type == Sensor.TYPE_LIGHT) 1 else 3
        views[e.sensor.type]?.text = e.values.take(n).joinToString("  ") { String.format(Locale.US, "%.2f", it) } + " $unit"
    }

    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
}
