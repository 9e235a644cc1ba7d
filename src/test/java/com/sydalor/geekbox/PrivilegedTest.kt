/*
 * Drives the privileged pages and the generic command specs through Host, opening each page only
 * after 请求授权 has been pressed, so that commands run through the granted binder with the machine's
 * sh. Android tools such as pm, wm, dumpsys and settings are absent there, so most checks look for
 * the shell's "not found" text in the toast or on screen. That text shows the exact command really
 * ran. The last test checks how Shell picks its channel: su before the grant and the binder after
 * it, with exit codes and timeouts kept.
 */
package com.sydalor.geekbox

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The privileged pages and command specs, run through the stand-in's real sh, where Android's own tools are missing. */
@RunWith(RobolectricTestRunner::class)
class PrivilegedTest {
    /**
     * Host.home installs a new unauthorised server each call, so the grant must be pressed on this
     * home before the page opens.
     */
    private fun open(code: String): Activity = Host.home().let { Host.press(it, "请求授权"); Host.open(it, code) }
    private val toast get() = ShadowToast.getTextOfLatestToast()
    /**
     * The number in the sh message is where the tool sits in the script, so \d+ accepts any; tool
     * goes into the pattern unescaped.
     */
    private fun notFound(tool: String) = Regex("sh: \\d+: $tool: not found").containsMatchIn(toast)

    @Test fun uninstallConfirmsTheExactCommandAndListsNothingToRestoreWithoutPm() {
        val page = open("PRV-02")
        assertTrue(Host.screen(page).contains("极客工具箱  com.sydalor.geekbox  REMOVE"))
        // Row 0 is the app's own package, as the screen above shows; its dialog message must begin
        // with the full uninstall command line.
        Host.views(page).filterIsInstance<ListView>().single().performItemClick(null, 0, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.startsWith("pm uninstall --user 0 com.sydalor.geekbox\n"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Without settle the worker thread running pm would not have finished, and the toast would
        // not yet hold its error.
        Host.settle()
        assertTrue(notFound("pm"))
        Host.press(page, "已卸载")
        assertTrue(Host.screen(page).contains("0 PKG · 可恢复"))
        Host.tap(page, "已卸载")
        Host.press(page, "已安装")
        // Going back to the installed list brings back the single row seen when the page opened.
        assertTrue(Host.screen(page).contains("1 PKG · 点击卸载\n极客工具箱  com.sydalor.geekbox  REMOVE"))
    }

    @Test fun appOpsReadsThePickedPackageAndStepsBack() {
        val page = open("PRV-03")
        val list = Host.views(page).filterIsInstance<ListView>().single()
        // The same row is clicked twice before settling; the toast count below requires that this
        // gives only one read and one toast.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 0, 0)
        Host.settle()
        assertTrue(Host.screen(page).contains("com.sydalor.geekbox · 0 ops"))
        assertEquals("这个包没有可读的 appop", toast)
        assertEquals(1, ShadowToast.shownToastCount())
        // 返回 leaves the op list for the picker, whose header counts the one package.
        Host.press(page, "返回")
        assertTrue(Host.screen(page).contains("选一个应用 · 1"))
    }

    @Test fun displayRefusesSmallSizesAndRunsWm() {
        val page = open("PRV-04")
        // The page reads the current size as it opens, so the wm failure already sits under 当前.
        assertTrue(Host.screen(page).contains("当前\nsh: 1: wm: not found"))
        // Width goes into field 0 and height into field 1; a width of 100 alone is enough to be
        // refused.
        Host.type(page, "100"); Host.type(page, "2340", 1)
        Host.press(page, "应用")
        assertEquals("宽高至少 320", toast)
        // A preset skips the typed fields and runs wm straight away.
        Host.press(page, "720 × 1280")
        assertTrue(toast, notFound("wm"))
    }

    @Test fun batterySpoofNeedsOneValueAndWritesPresets() {
        val page = open("PRV-05")
        // With every field empty the spoof is refused before any command runs.
        Host.press(page, "写入伪装")
        assertEquals("至少填一项", toast)
        Host.press(page, "低电 5%")
        assertTrue(notFound("dumpsys") && Host.screen(page).contains("sh: 1: dumpsys: not found"))
    }

    @Test fun systemSettingsReadEachKeyAndSetAnimationScale() {
        val page = open("PRV-06")
        // Each key is read when the page opens, and its row shows the label, the read output and
        // the toggle.
        assertTrue(Host.screen(page).contains("自动时间  sh: 1: settings: not found  切换"))
        Host.press(page, "0.5x")
        assertTrue(notFound("settings"))
    }

    @Test fun processPageParsesPsOutput() {
        val page = open("PRV-07")
        Host.press(page, "刷新")
        // The leading space leaves the process count open, since it depends on the machine's ps.
        assertTrue(Host.screen(page).contains(" PROC · RSS DESC"))
    }

    @Test fun specsOfEveryInputKindRunTheirFilledCommands() {
        val one = open("PRV-28")
        Host.press(one, "执行")
        assertEquals("先填参数", toast)
        Host.type(one, "ro.product.model")
        Host.press(one, "执行")
        Host.press(one, "查看原始命令输出")
        // Exit 127 is the shell's code for a command it cannot find, here getprop.
        assertTrue(Host.screen(one).contains("$ getprop ro.product.model\n\n") && Host.screen(one).contains("[exit 127]"))

        // Runs a spec with its field left empty and returns the raw-output screen.
        fun blank(code: String) = open(code).also { Host.press(it, "执行"); Host.press(it, "查看原始命令输出") }.let { Host.screen(it) }
        // Empty input is substituted as an empty string, as -z "" here and "" below show.
        assertTrue(blank("PRV-46").contains("$ if [ -z \"\" ]; then settings put global http_proxy :0; else"))
        assertTrue(blank("PRV-36").contains("$ settings put secure icon_blacklist \"\"; settings get"))

        // A real file in the app cache gives the spec a target; mode 750 then shows as -rwxr-x---
        // in the output.
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "x").apply { writeText("x") }
        val two = open("PRV-68")
        Host.type(two, "750 $f")
        Host.press(two, "执行")
        Host.press(two, "查看原始命令输出")
        assertTrue(Host.screen(two).contains("-rwxr-x---"))

        val toggle = open("PRV-41")
        assertTrue(Host.screen(toggle).contains("当前值  sh: 1: setti"))
        Host.press(toggle, "翻转")
        // The screen text is only the failure message; the flip still toasts 已切换.
        assertEquals(Host.screen(toggle), "已切换", toast)

        val presets = open("PRV-100")
        Host.press(presets, "当前负载")
        Host.press(presets, "查看原始命令输出")
        assertTrue(Host.screen(presets).contains("load average"))
    }

    @Test fun shellUsesTheGrantedBinderThenSuAndKeepsExitCodes() {
        Host.home()
        assertEquals("su", Shell.run("cat /proc/\$PPID/comm").text)
        val noisy = Executors.newSingleThreadExecutor().submit<Shell.Out> { Shell.run("head -c 100000 /dev/zero | tr '\\0' x >&2") }
        assertEquals(100000, noisy.get(20, TimeUnit.SECONDS).text.length)
        assertEquals(-1, Shell.run("sleep 5", 1).code)
        Host.press(Host.home(), "请求授权")
        assertEquals("java", Shell.run("cat /proc/\$PPID/comm").text)
        assertEquals(-1, Shell.run("sleep 5", 1).code)
        // Empty output is replaced by (无输出), and exit 3 keeps its code and counts as not ok.
        Shell.run("exit 3").let { assertTrue(it.code == 3 && !it.ok && it.text == "(无输出)") }
    }
}
