package com.sydalor.geekbox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.SensorManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.MediaStore
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val dir get() = RuntimeEnvironment.getApplication().cacheDir

    /** Presses [button] and answers the chooser it starts with [file]. */
    private fun pick(page: Activity, button: String, file: File) {
        Host.press(page, button)
        val asked = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Host.settle()
    }

    @Test fun hashPageDigestsAPickedFileAndReportsAMissingOne() {
        val page = Host.open(Host.home(), "UTL-06")
        pick(page, "打开文件", File(dir, "abc.txt").apply { writeText("abc") })
        val s = Host.screen(page)
        assertTrue(s.contains("3 B READ\nMD5\n900150983cd24fb0d6963f7d28e17f72") && s.contains("SHA-1\na9993e364706816aba3e25717850c26c9cd0d89d"))
        pick(page, "打开文件", File(dir, "gone.txt"))
        assertTrue(Host.screen(page).contains("读取失败："))
    }

    @Test fun apkPageParsesThisBuildsApkAndRefusesOtherFiles() {
        val page = Host.open(Host.home(), "SYS-03")
        pick(page, "打开 APK", File("target/geekbox-res.apk").absoluteFile)
        val s = Host.screen(page)
        assertTrue(s.contains("包名  com.sydalor.geekbox") && s.contains("目标 SDK  34") && s.contains("android.permission.VIBRATE") && s.contains("未签名"))
        pick(page, "打开 APK", File(dir, "bad.apk").apply { writeText("not a zip") })
        assertTrue(Host.screen(page).contains("解析失败：不是有效的安装包"))
    }

    @Test fun sensorPageShowsFedValuesAndMissingSensors() {
        val sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(acc)
        val page = Host.open(Host.home(), "SYS-06")
        shadowOf(page.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(1f, 2.5f, 9.81f)).build())
        val s = Host.screen(page)
        assertTrue(s.contains("1.00  2.50  9.81 m/s²") && s.contains("缺失：本机没有这个传感器"))
    }

    @Test fun appsPageSharesAnExtractedApkThatReadsBack() {
        val page = Host.open(Host.home(), "SYS-02")
        val list = Host.views(page).filterIsInstance<ListView>().single()
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as AppsActivity.Item).pkg == "com.sydalor.geekbox" }
        list.onItemLongClickListener.onItemLongClick(list, null, pos, 0)
        ShadowDialog.getLatestDialog().let { (it as android.app.AlertDialog).listView.performItemClick(null, 0, 0) }
        Host.settle()
        val uri = shadowOf(page).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val src = File(page.packageManager.getApplicationInfo("com.sydalor.geekbox", 0).sourceDir).readBytes()
        assertArrayEquals(src, page.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test fun qrMadeFromTypedTextDecodesBackAndEmptyOrPlainImagesAreRefused() {
        val home = Host.home()
        val qr = Host.open(home, "UTL-01")
        Host.press(qr, "生成")
        assertEquals("先输入内容", ShadowToast.getTextOfLatestToast())
        Host.type(qr, "极客 https://example.org/?a=1")
        Host.press(qr, "生成")
        val bmp = (Host.views(qr).filterIsInstance<ImageView>().last().drawable as BitmapDrawable).bitmap
        val png = File(dir, "qr.png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val scan = Host.open(home, "UTL-02")
        pick(scan, "从相册选图", png)
        assertTrue(Host.screen(scan).contains("极客 https://example.org/?a=1"))
        val blank = File(dir, "blank.png").apply { outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        pick(scan, "从相册选图", blank)
        assertTrue(Host.screen(scan).contains("未识别到二维码"))
    }

    @Test fun deviceAndNetworkPagesReadTheSystem() {
        val home = Host.home()
        assertTrue(Host.screen(Host.open(home, "SYS-01")).contains("API  35"))
        assertTrue(Host.screen(Host.open(home, "SYS-05")).let { it.contains("类型  移动数据") && it.contains("状态  已连接") })
    }

    @Test fun batteryPageReadsTheStickyBroadcast() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD))
        val home = Host.home()
        val s = Host.screen(Host.open(home, "SYS-04"))
        assertTrue(s, s.contains("42%\nCHARGING · USB") && s.contains("温度  31.5 ℃") && s.contains("电压  4.012 V") && s.contains("健康  良好"))
        assertTrue(Host.screen(Host.open(home, "SYS-01")).contains("健康  良好"))
    }

    @Test fun torchSwitchesTheFlashBlinksAndReportsMissingFlash() {
        val home = Host.home()
        fun torch(page: Activity) { Host.views(page).filterIsInstance<FrameLayout>().last { it.isClickable }.performClick() }
        torch(Host.open(home, "SYS-07"))
        assertEquals("没有可用闪光灯", ShadowToast.getTextOfLatestToast())
        val cm = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        val page = Host.open(home, "SYS-07")
        torch(page)
        assertTrue(shadowOf(cm).getTorchMode("0") && Host.screen(page).contains("ON"))
        Host.press(page, "爆闪 10 次")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(!shadowOf(cm).getTorchMode("0") && Host.screen(page).contains("OFF\n爆闪 10 次"))
    }

    @Test fun cameraShowsTheReturnedThumbnail() {
        val page = Host.open(Host.home(), "SYS-08")
        Host.press(page, "打开相机拍照")
        val asked = shadowOf(page).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
        // The framework's own entry for a result; Robolectric's receiveResult does not reach this page's onActivityResult.
        Activity::class.java.getDeclaredMethod("dispatchActivityResult", String::class.java, Int::class.java, Int::class.java, Intent::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(page, null, asked.requestCode, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)), "ACTIVITY_RESULT")
        assertTrue(Host.screen(page).contains("160 × 120 THUMB"))
    }

    @Test fun storagePageShowsStatFsDfAndScan() {
        ShadowStatFs.registerStats("/data", 100, 25, 25)
        val home = Host.home()
        Host.press(home, "请求授权")
        val page = Host.open(home, "SYS-09")
        assertTrue(Host.screen(page).let { it.contains("内部 /data  ") && it.contains("Filesystem") })
        Host.press(page, "开始扫描")
        assertTrue(Host.screen(page).contains("没有可读目录"))
    }
}
