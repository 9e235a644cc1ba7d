package com.sydalor.geekbox

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun homeListsGroupsAndChecksInOncePerDay() {
        val home = Host.home()
        val s = Host.screen(home)
        assertTrue(s.contains("SHIZUKU 未授权") && s.contains("PRV-01") && s.contains("SYS-09") && s.contains("UTL-09"))
        Host.press(home, "签到")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("签到成功"))
        Host.press(home, "今日已签到")
        assertEquals("今天已经签过了", ShadowToast.getTextOfLatestToast())
    }

    @Test fun gateAuthorisesThroughTheStandInAndTheSpecRunsRealSh() {
        val page = Host.open(Host.home(), "PRV-13")
        assertTrue(Host.screen(page).contains("需要特权通道"))
        Host.press(page, "请求授权")
        assertTrue(Host.screen(page).contains("Linux"))
    }

    @Test fun terminalRunsTypedCommand() {
        val home = Host.home()
        Host.press(home, "请求授权")
        val term = Host.open(home, "PRV-08")
        Host.type(term, "echo hi")
        Host.press(term, "执行")
        assertTrue(Host.screen(term).contains("$ echo hi\nhi"))
    }

    @Test fun freezeFreezesAnEnabledAppAndUnfreezesAFrozenOne() {
        val home = Host.home()
        shadowOf(home.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.frozen"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.frozen"; enabled = false }
        })
        Host.press(home, "请求授权")
        val page = Host.open(home, "PRV-01")
        assertTrue(Host.screen(page).contains("1 已冻结"))
        Host.press(page, "已冻结")
        assertTrue(Host.screen(page).let { it.contains("$ pm enable org.example.frozen\n\n") && it.contains("[exit 127]") })
        Host.press(page, "启用")
        assertTrue(Host.screen(page).let { it.contains("$ pm disable-user --user 0 ") && it.contains("[exit 127]") })
    }

    @Test fun everyTextLabModeConvertsTypedInputAndDecodersReportBadInput() {
        val home = Host.home()
        fun run(code: String, input: String) = Host.screen(Host.submit(home, code, input, "执行")).lines().let { it[it.indexOf("复制结果") - 1] }
        val cases = listOf(
            "TXT-01" to "hi" to "aGk=", "TXT-02" to "aGk=" to "hi", "TXT-03" to "hi" to "6869", "TXT-04" to "68 69" to "hi",
            "TXT-05" to "a b&c" to "a+b%26c", "TXT-06" to "a%2Bb" to "a+b", "TXT-07" to "A" to "01000001",
            "TXT-08" to "abc" to "900150983cd24fb0d6963f7d28e17f72", "TXT-09" to "abc" to "a9993e364706816aba3e25717850c26c9cd0d89d",
            "TXT-10" to "abc" to "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            "TXT-11" to "aZ字" to "AZ字", "TXT-12" to "Ab字" to "ab字", "TXT-13" to "abc" to "cba",
            "TXT-14" to "字a\nb" to "字符 4 · 行 2 · 字节 6", "TXT-16" to "SOS 1" to "... --- ... / .----",
            "TXT-17" to "xyz Abc" to "abc Def", "TXT-18" to "Hello" to "Uryyb")
        for ((c, want) in cases) assertEquals(c.first, want, run(c.first, c.second))
        assertTrue(run("TXT-15", "").matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
        for ((code, bad) in listOf("TXT-02" to "a", "TXT-04" to "686", "TXT-06" to "%zz"))
            assertTrue(code, run(code, bad).startsWith("输入有误："))
    }
}
