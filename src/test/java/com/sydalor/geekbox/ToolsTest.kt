/*
 * Exercises the utility, converter and hardware-test pages through Host, along with Store's
 * check-in and points rules and Human.parse's readouts. Most tests open a page from a fresh home,
 * type into a field, press a labelled button, then read Host.screen or the latest toast. The
 * hardware tests read Robolectric shadows instead: the vibrator's timings, the PCM bytes written
 * to AudioTrack, the text drawn on a canvas and the paused Choreographer clock. Store keeps its
 * state in the "geekbox" shared preferences, which the check-in test writes directly to set up
 * earlier days.
 */
package com.sydalor.geekbox

import android.Manifest
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Vibrator
import android.view.MotionEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The utility, converter and hardware-test pages, and the rules under the check-in and the command readouts. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Test fun codePageEncodesDecodesAndDigests() {
        val page = Host.open(Host.home(), "UTL-03")
        // Host.screen joins a horizontal row with two spaces, so "OUTPUT  COPY" is one line, and
        // the result is the line after it.
        fun run(input: String, chip: String): String { Host.type(page, input); Host.press(page, chip); return Host.screen(page).lines().let { it[it.indexOf("OUTPUT  COPY") + 1] } }
        // The input is trimmed before encoding: " hi " gives aGk=, the Base64 of "hi".
        assertEquals("aGk=", run(" hi ", "B64 →"))
        // Hex pairs separated by a space decode back to text: 68 69 is "hi".
        assertEquals("hi", run("68 69", "→ HEX"))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", run("abc", "MD5"))
    }

    @Test fun clipboardWritesReadsAndClears() {
        val page = Host.open(Host.home(), "UTL-04")
        Host.press(page, "写入")
        assertEquals("先输入内容", toast)
        Host.type(page, "极客")
        Host.press(page, "写入")
        Host.press(page, "REFRESH")
        // The read-back shows the text, a blank line, then its length; 极客 counts as 2 chars.
        assertTrue(Host.screen(page).contains("极客\n\n2 CHARS"))
        Host.press(page, "清空")
        Host.press(page, "REFRESH")
        // Clearing must remove the primary clip itself, not just leave an empty text behind.
        assertTrue(Host.screen(page).contains("EMPTY") && !app.getSystemService(ClipboardManager::class.java)!!.hasPrimaryClip())
    }

    @Test fun passwordFollowsLengthLimitsAndChosenGroups() {
        val page = Host.open(Host.home(), "UTL-07")
        // A length of 100 is cut to 64, and pressing 符号 adds symbols to the groups that are on by
        // default.
        Host.type(page, "100")
        Host.press(page, "符号")
        Host.press(page, "生成")
        val pwd = Host.screen(page).lines().let { it[it.indexOf("输出") + 1] }
        assertTrue(pwd.length == 64 && pwd.none { it in "0O1lI" } && Host.screen(page).contains("pool 70 · len 64"))
        // Toggling each group once turns off the three default groups and the symbols just added,
        // so generation is refused.
        for (g in listOf("大写", "小写", "数字", "符号")) Host.press(page, g)
        Host.press(page, "生成")
        assertTrue(Host.screen(page).contains("至少选一组字符"))
    }

    @Test fun lotteryCostsTwentyAndCreditsWhatItShows() {
        val home = Host.home()
        val broke = Host.open(home, "UTL-08")
        Host.press(broke, "抽一次 · -20")
        assertTrue(Host.screen(broke).contains("积分不足") && toast == "首页签到拿积分")
        // A first check-in credits 60, so one draw costs 20 and leaves 40 before any prize.
        Host.press(home, "签到")
        val page = Host.open(home, "UTL-08")
        Host.press(page, "抽一次 · -20")
        assertEquals(40, Store.points(app))
        // The result text sits two views after the BALANCE label in view order.
        val result = Host.views(page).filterIsInstance<TextView>().let { it[it.indexOfFirst { v -> v.text == "BALANCE" } + 2] }
        // won reads the +N prize from a 命中 result and gives 0 for 未命中.
        fun won() = result.text.toString().let { assertTrue(it, it.startsWith("命中") || it == "未命中"); Regex("\\+(\\d+)").find(it)?.groupValues?.get(1)?.toInt() ?: 0 }
        // The prize is credited by delayed main-looper work, so 10 seconds of looper time let it
        // land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(40 + won(), Store.points(app))
        Host.press(page, "抽一次 · -20")
        val left = Store.points(app)
        // Recreating the page in the middle of a draw must still credit the prize shown, exactly
        // once.
        page.recreate()
        Host.settle()
        assertEquals(left + won(), Store.points(app))
    }

    @Test fun aboutLongPressAddsTenThousandPoints() {
        val page = Host.open(Host.home(), "UTL-09")
        Host.views(page).first { it is TextView && it.text.startsWith("v3.0") }.performLongClick()
        assertTrue(Host.screen(page).contains("BALANCE 10000") && toast == "彩蛋 +10000")
    }

    @Test fun everyConverterModeConvertsAndReportsBadInput() {
        val home = Host.home()
        // Submits the input with 换算 and keeps only the text under the 结果 heading.
        fun run(code: String, input: String) = Host.screen(Host.submit(home, code, input, "换算")).substringAfter("结果\n")
        assertTrue(run("CALC-01", "1700000000").contains("毫秒值：1700000000000"))
        assertTrue(run("CALC-01", "soon").startsWith("认不出来"))
        // At Robolectric's default density, 1 dp is 1 px.
        assertTrue(run("CALC-02", "10").startsWith("10.0 dp = 10 px\n10.0 px = 10.00 dp"))
        // 2G is 2 × 1024³ = 2147483648 bytes, and KB divides once by 1024, giving 2097152.
        assertTrue(run("CALC-03", "2G").startsWith("2G = 2147483648 字节\nKB：2097152.00"))
        assertTrue(run("CALC-04", "0xff").startsWith("十进制：255\n十六进制：0xFF\n二进制：0b11111111\n八进制：0o377"))
        // Bad digits report the exception's class name.
        assertTrue(run("CALC-04", "0xzz").startsWith("换算失败：输入格式不对（NumberFormatException）"))
        // 212 °F becomes (212 − 32) × 5 / 9 = 100 °C, and adding 273.15 gives 373.15 K.
        assertTrue(run("CALC-05", "212F").startsWith("摄氏度：100.00 °C\n华氏度：212.00 °F\n开尔文：373.15 K"))
        val page = Host.open(home, "CALC-05")
        Host.press(page, "换算")
        assertEquals("先输入内容", toast)
    }

    @Test fun vibrationToneAndColourTestsDriveTheirHardware() {
        val home = Host.home()
        val vib = Host.open(home, "TST-01")
        val motor = shadowOf(app.getSystemService(Vibrator::class.java)!!)
        Host.press(vib, "短震 80ms")
        assertEquals(80L, motor.milliseconds)
        Host.press(vib, "心跳节奏")
        // The pattern alternates off and on times and starts with a zero wait, so the first buzz
        // begins at once.
        assertTrue(motor.isVibrating && motor.pattern.contentEquals(longArrayOf(0, 90, 120, 220, 200, 90)))
        Host.press(vib, "停止")
        assertTrue(!motor.isVibrating)
        var pcm = ByteArray(0)
        // The listener keeps only the last buffer written to AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> pcm = data }
        Host.press(Host.open(home, "TST-02"), "15kHz 极高频")
        assertEquals("播放 15000 Hz", toast)
        // Rebuilds 16-bit little-endian samples: the high byte keeps its sign, and the low byte is
        // masked to unsigned.
        val samples = ShortArray(pcm.size / 2) { ((pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xFF)).toShort() }
        // Each cycle crosses zero twice, so crossings / 2 / 1.2 treats the buffer as 1.2 s long,
        // and 15 kHz must come out within 150 Hz.
        assertEquals(15000.0, (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) } / 2 / 1.2, 150.0)
        val colour = Host.views(Host.open(home, "UTL-05")).last()
        colour.performClick()
        // One click turns the last view's background to opaque black.
        assertEquals(0xFF000000.toInt(), (colour.background as ColorDrawable).color)
    }

    @Test fun touchTestCountsFingersDownAndKeepsTheMost() {
        val pad = Host.views(Host.open(Host.home(), "TST-03")).last()
        fun drawn(): String {
            // Draws the pad into a 400 × 400 bitmap and collects, in order, every text drawn.
            val canvas = Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
            pad.draw(canvas)
            val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
            return (0 until shadow.textHistoryCount).joinToString("\n") { shadow.getDrawnTextEvent(it).text }
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 60f, 0))
        // A finger down at (50, 60) draws its pointer label #0 before the count line.
        assertTrue(drawn().contains("#0\n当前 1 点 · 最高 1 点"))
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 50f, 60f, 0))
        // After the finger is lifted, no label is drawn before the count line; the current count
        // falls to 0 while the maximum stays 1.
        assertTrue(drawn().startsWith("当前 0 点 · 最高 1 点"))
    }

    @Test fun frameRateCountsFramesOverASecond() {
        ShadowChoreographer.setPaused(true) // frames come as the clock moves, not all at once
        val page = Host.open(Host.home(), "TST-04")
        repeat(80) { Thread.sleep(16); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) } // the page times frames by System.nanoTime, the real clock
        // Only the format is checked, a figure with one decimal before fps, because the frame
        // count follows the real clock.
        assertTrue(Host.screen(page).let { Regex("\\d+\\.\\d fps").containsMatchIn(it) && it.contains("已渲染") })
    }

    @Test fun microphoneNeedsPermissionThenSamplesUntilStopped() {
        val page = Host.open(Host.home(), "TST-06")
        Host.press(page, "开始采样")
        assertEquals("先给录音权限", toast)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Host.tap(page, "开始采样") // the sampling thread runs until stopped, so no waiting for it
        assertTrue(Host.screen(page).contains("采样中 · 16kHz 单声道"))
        Host.tap(page, "停止")
        // settle waits for the sampling thread to end, which is when the microphone is released
        // and the toast shows.
        Host.settle()
        assertTrue(Host.screen(page).contains("已停止") && toast == "已释放麦克风")
    }

    @Test fun checkInStreakGrowsOnlyFromYesterdayAndItsBonusStopsAtSevenDays() {
        // day(n) is the date n days ago in the yyyyMMdd form Store keeps under lastDay.
        val day = { back: Int -> SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(System.currentTimeMillis() - back * 86_400_000L)) }
        val sp = app.getSharedPreferences("geekbox", 0)
        sp.edit().putString("lastDay", day(1)).putInt("streak", 2).commit()
        // A check-in the day after, with streak 2, raises the streak to 3 and pays 80; a second
        // one on the same day pays 0.
        assertTrue(Store.checkIn(app) == 80 && Store.streak(app) == 3 && Store.checkIn(app) == 0)
        sp.edit().putString("lastDay", day(1)).putInt("streak", 9).commit()
        // The rewards fit 50 + 10 × streak with the streak capped at 7: 1 gives 60, 3 gives 80,
        // and 10 gives 120.
        assertEquals(120, Store.checkIn(app))
        sp.edit().putString("lastDay", day(2)).putInt("streak", 9).commit()
        // A gap of two days breaks the streak, which restarts at 1.
        assertTrue(Store.checkIn(app) == 60 && Store.streak(app) == 1)
        Store.addPoints(app, -1_000_000)
        // Points never go below zero.
        assertEquals(0, Store.points(app))
    }

    @Test fun readoutsAreRoutedByTheirCommand() {
        // For the display command, the Override size line becomes a labelled size entry.
        assertEquals(listOf("覆盖分辨率（当前生效）" to "1080x2340"), Human.parse("PRV-04", "wm size; wm density", "Override size: 1080x2340").map { it.key to it.value })
        // The battery level becomes a percentage, and unknown keys are dropped.
        assertEquals(listOf("50 %"), Human.parse("PRV-09", "dumpsys battery", "  level: 50\n  bogus: 1").map { it.value })
        // Lines the command's parser does not know, and blank output, both give no entries.
        assertTrue(Human.parse("PRV-04", "wm size", "  level: 50").isEmpty() && Human.parse("PRV-09", "dumpsys battery", " \n").isEmpty())
    }
}
