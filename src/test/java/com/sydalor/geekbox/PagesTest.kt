package com.sydalor.geekbox

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import java.io.File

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
        assertArrayEquals(src, page.contentResolver.openInputStream(uri)!!.readBytes())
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
}
