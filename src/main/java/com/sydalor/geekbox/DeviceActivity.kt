/*
 * Builds a read-only device information page by filling six sections in a fixed order: device,
 * system, display, memory, battery and camera. Each section starts with header, then rows are
 * added with addKV to the card that listCard returns. Values come from Build constants, system
 * services and the sticky battery broadcast. The storage and camera lookups swallow exceptions, so
 * if one fails the page still builds, just without those rows.
 */
package com.sydalor.geekbox

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DeviceActivity : BaseActivity() {
    override val pageTitle get() = "设备信息"
    override val pageCode get() = "SYS-01"

    override fun build() {
        header("DEVICE")
        val dev = listCard()
        addKV(dev, "品牌", Build.BRAND)
        addKV(dev, "厂商", Build.MANUFACTURER)
        addKV(dev, "型号", Build.MODEL)
        addKV(dev, "代号", Build.DEVICE)
        addKV(dev, "主板", "${Build.BOARD} / ${Build.HARDWARE}")

        header("SYSTEM")
        val sys = listCard()
        addKV(sys, "Android", Build.VERSION.RELEASE)
        addKV(sys, "API", Build.VERSION.SDK_INT.toString())
        addKV(sys, "安全补丁", Build.VERSION.SECURITY_PATCH)
        addKV(sys, "构建号", Build.ID)
        // Build.TIME is epoch milliseconds, formatted in the device's default time zone. A zero or
        // negative value shows 未知 instead.
        addKV(sys, "构建时间", if (Build.TIME > 0) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(Build.TIME)) else "未知")
        addKV(sys, "ABI", Build.SUPPORTED_ABIS.joinToString(", "))
        addKV(sys, "核心数", "${Runtime.getRuntime().availableProcessors()} 核")
        addKV(sys, "虚拟机", System.getProperty("java.vm.version") ?: "未知")
        addKV(sys, "语言 / 时区", "${Locale.getDefault()} / ${TimeZone.getDefault().id}")
        // elapsedRealtime counts time spent in deep sleep too. Dividing by 1000 gives whole
        // seconds.
        val up = SystemClock.elapsedRealtime() / 1000
        // Splits the seconds into days, hours and minutes. For example, 90061 s becomes 1 day,
        // 3661 % 86400 / 3600 = 1 hour and 90061 % 3600 / 60 = 1 minute, shown as "1 天 01:01".
        addKV(sys, "开机时长", String.format(Locale.US, "%d 天 %02d:%02d", up / 86400, (up % 86400) / 3600, (up % 3600) / 60))

        // 屏幕
        val dm = resources.displayMetrics
        val size = Point()
        // getRealSize gives the full panel size including system bars, while
        // dm.widthPixels/heightPixels on the row below show only the area the app can use.
        @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealSize(size)
        // Diagonal in inches: pixels divided by dots-per-inch on each axis, then Pythagoras. For
        // example, 1080/400 = 2.7 and 2400/400 = 6 give sqrt(7.29 + 36) ≈ 6.58.
        val inches = Math.sqrt(Math.pow(size.x / dm.xdpi.toDouble(), 2.0) + Math.pow(size.y / dm.ydpi.toDouble(), 2.0))
        header("DISPLAY")
        val scr = listCard()
        addKV(scr, "分辨率", "${size.x} × ${size.y}")
        addKV(scr, "可用区域", "${dm.widthPixels} × ${dm.heightPixels}")
        addKV(scr, "密度", "${dm.densityDpi} dpi · ${String.format(Locale.US, "%.2f", dm.density)}x")
        addKV(scr, "物理尺寸", String.format(Locale.US, "%.2f 英寸", inches))
        @Suppress("DEPRECATION")
        addKV(scr, "刷新率", String.format(Locale.US, "%.1f Hz", windowManager.defaultDisplay.refreshRate))

        // 内存 / 存储
        header("MEMORY")
        val mem = listCard()
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        addKV(mem, "运行内存", "${Ui.human(mi.totalMem)} / 可用 ${Ui.human(mi.availMem)}")
        addKV(mem, "低内存阈值", Ui.human(mi.threshold))
        try {
            val stat = StatFs(Environment.getDataDirectory().absolutePath)
            addKV(mem, "内部存储", "${Ui.human(stat.totalBytes)} / 可用 ${Ui.human(stat.availableBytes)}")
        } catch (_: Exception) {}

        // 电池
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        header("BATTERY")
        val bat = listCard()
        if (battery != null) {
            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Integer percentage. For example, level 45 with scale 50 gives 90. A scale of zero or
            // less gives 0 instead of dividing by zero.
            val pct = if (scale > 0) level * 100 / scale else 0
            val temp = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            val volt = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
            val health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
            val healthStr = arrayOf("未知", "良好", "过热", "已损坏", "过压", "未知故障", "过冷")
            addKV(bat, "电量", "$pct %")
            // The temperature extra is in tenths of a degree Celsius, so 315 becomes 31.5 ℃. The
            // voltage extra is in millivolts, so 4200 becomes 4.200 V.
            addKV(bat, "温度", String.format(Locale.US, "%.1f ℃", temp / 10.0))
            addKV(bat, "电压", String.format(Locale.US, "%.3f V", volt / 1000.0))
            // Health codes start at 1 (BATTERY_HEALTH_UNKNOWN), so health - 1 is the index and 2
            // gives 良好; getOrElse covers any code outside the array's bounds.
            addKV(bat, "健康", healthStr.getOrElse(health - 1) { "未知" })
            addKV(bat, "技术", battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: "未知")
        } else addKV(bat, "电量", "读取失败")

        // 摄像头
        try {
            // The header is added before the camera query, so if CameraManager throws, the CAMERA
            // header can appear with no rows or only some of them.
            header("CAMERA")
            val cm = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cams = cm.cameraIdList
            val cam = listCard()
            addKV(cam, "摄像头", "${cams.size} 个")
            // 查询每个摄像头，任一支持闪光灯即视为支持
            var flash = false
            for (id in cams) {
                // get returns a nullable Boolean, so a null result counts as no flash.
                if (cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                    flash = true
                }
            }
            addKV(cam, "闪光灯", if (flash) "支持" else "未检测到")
        } catch (_: Exception) {}

        note("全部通过系统公开接口读取，不需要任何权限。")
    }
}
