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

    @Test fun textLabEncodesTypedInput() {
        val page = Host.open(Host.home(), "TXT-01")
        Host.type(page, "hi")
        Host.press(page, "执行")
        assertTrue(Host.screen(page).contains("aGk="))
    }
}
