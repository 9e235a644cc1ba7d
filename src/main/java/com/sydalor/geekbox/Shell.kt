/*
 * Runs shell commands through a privileged channel and returns the exit code plus merged output as
 * Out. It tries a granted Shizuku binder first and falls back to su. init registers a
 * permission-result listener once, and request stores a pending callback for that listener to
 * invoke and clear, so request needs init to have run for callbacks to fire. binderAlive, granted
 * and state query Shizuku on every call, while hasRoot caches its probe in rootFlag. runAsync
 * wraps run on a worker thread and hands the result back on the UI thread.
 */
package com.sydalor.geekbox

import android.app.Activity
import android.content.pm.PackageManager
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import moe.shizuku.server.IShizukuService

import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuBinderWrapper

/**
 * 统一命令通道。优先级：
 *   1. Shizuku 已授权 -> 走 Shizuku 执行（shell 级特权，沙箱内也能用）
 *   2. 真机 Root     -> su -c 兜底
 *   3. 都没有        -> 返回一条说明告诉用户怎么开
 */
object Shell {

    /**
     * The ok property is true only for code 0, so the -1 results from failed channels read as not
     * ok.
     */
    data class Out(val code: Int, val text: String) {
        val ok get() = code == 0
    }

    private var inited = false
    /**
     * A null value means root has not been probed yet; after the first hasRoot call the cached
     * answer is reused for as long as the object lives.
     */
    private var rootFlag: Boolean? = null
    // 等待授权结果的待回调
    private var pending: ((Int) -> Unit)? = null

    fun init(act: Activity) {
        if (inited) return
        inited = true
        try {
            // The listener passes the raw grant result to whichever callback request last stored,
            // then clears it so the same callback cannot fire twice.
            Shizuku.addRequestPermissionResultListener { _, grantResult ->
                pending?.invoke(grantResult)
                pending = null
            }
            Shizuku.addBinderReceivedListener { /* noop */ }
        } catch (_: Throwable) {}
    }

    /**
     * Any exception from the Shizuku client counts as not alive.
     */
    fun binderAlive(): Boolean = try { Shizuku.pingBinder() } catch (_: Throwable) { false }

    fun granted(): Boolean = try {
        binderAlive() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    } catch (_: Throwable) { false }

    fun hasRoot(): Boolean {
        rootFlag?.let { return it }
        val r = try {
            // Root is judged only by whether one of these su paths exists, not by running su, so a
            // present but unusable binary still yields true.
            arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/debug_ramdisk/su")
                .any { File(it).exists() }
        } catch (_: Throwable) { false }
        rootFlag = r
        return r
    }

    fun state(): String = when {
        // The binder is checked first so that a stopped service reports OFF rather than NOPERM.
        !binderAlive() -> "OFF"
        !granted() -> "NOPERM"
        else -> "READY"
    }

    fun stateText(): String = when (state()) {
        "READY" -> "SHIZUKU 已授权"
        "NOPERM" -> "SHIZUKU 未授权"
        else -> "SHIZUKU 未运行"
    }

    /** 请求 Shizuku 授权，回调 true=通过 false=拒绝 */
    fun request(act: Activity, cb: ((Boolean) -> Unit)? = null) {
        if (!binderAlive()) {
            Ui.toast(act, "Shizuku 服务没在跑，先打开 Shizuku 点「启动」")
            return
        }
        // The callback is stored before the request so the listener from init can turn the grant
        // code into a Boolean; when the request is skipped for an old Shizuku, the callback stays
        // stored.
        pending = { granted -> cb?.invoke(granted == PackageManager.PERMISSION_GRANTED) }
        try {
            if (Shizuku.isPreV11()) {
                Ui.toast(act, "Shizuku 版本太旧，请升级到 11 以上")
            } else {
                Shizuku.requestPermission(23063)
            }
        } catch (t: Throwable) {
            Ui.toast(act, "请求失败：${t.message}")
        }
    }

    private fun service(): IShizukuService {
        val b = Shizuku.getBinder() ?: throw IllegalStateException("Shizuku binder 为空")
        return IShizukuService.Stub.asInterface(ShizukuBinderWrapper(b))
    }

    private fun readAll(pfd: ParcelFileDescriptor?): String {
        if (pfd == null) return ""
        return try {
            pfd.use { readAll(FileInputStream(it.fileDescriptor)) }
        } catch (_: Throwable) { "" }
    }

    private fun readAll(s: InputStream): String = try { s.bufferedReader(Charsets.UTF_8).use { it.readText() } } catch (_: Throwable) { "" }

    /**
     * 执行命令，返回合并后的输出（stdout + stderr）。
     * 顺序优先 Shizuku -> su。
     */
    fun run(cmd: String, timeoutSec: Long = 12): Out {
        // 1. Shizuku
        try {
            if (granted()) {
                val svc = service()
                // The command runs through sh -c inside the Shizuku service, so cmd may contain
                // pipes and redirections.
                val p = svc.newProcess(arrayOf("sh", "-c", cmd), null, null)
                val out = StringBuilder()
                val err = StringBuilder()
                // Each stream is drained on its own thread while the wait blocks for up to
                // timeoutSec (a command still running then gets -1 and is destroyed), and after
                // that the latch waits up to three seconds for both readers to finish.
                val latch = CountDownLatch(2)
                Thread { out.append(readAll(p.inputStream)); latch.countDown() }.start()
                Thread { err.append(readAll(p.errorStream)); latch.countDown() }.start()
                val code = if (p.waitForTimeout(timeoutSec, TimeUnit.SECONDS.toString())) p.exitValue() else -1
                latch.await(3, TimeUnit.SECONDS)
                try { p.destroy() } catch (_: Throwable) {}
                // All stdout comes before all stderr, not interleaved, and empty output becomes a
                // placeholder so the text is never empty.
                val txt = (out.toString() + err.toString()).trim()
                return Out(code, txt.ifEmpty { "(无输出)" })
            }
        } catch (t: Throwable) {
            val msg = t.message ?: ""
            // Only binder-related failures end here; any other exception falls through to the su
            // attempt.
            if (msg.contains("DeadObject") || msg.contains("binder")) {
                return Out(-1, "Shizuku 连接已断开，重新打开 Shizuku 再试")
            }
        }
        // 2. Root 兜底
        try {
            val p = Runtime.getRuntime().exec(arrayOf("su", "-c", cmd))
            val o = StringBuilder()
            val e = StringBuilder()
            // As above, each stream is drained on its own thread, so a full stderr pipe cannot
            // stall su; a command whose streams are still open after timeoutSec gets -1.
            val latch = CountDownLatch(2)
            Thread { o.append(readAll(p.inputStream)); latch.countDown() }.start()
            Thread { e.append(readAll(p.errorStream)); latch.countDown() }.start()
            val code = if (latch.await(timeoutSec, TimeUnit.SECONDS)) p.waitFor() else -1
            try { p.destroy() } catch (_: Throwable) {}
            val txt = (o.toString() + e.toString()).trim()
            return Out(code, txt.ifEmpty { "(无输出)" })
        } catch (_: Throwable) {}

        // This is reached when Shizuku is not granted and su could not be started, so the
        // instructions come back as text with code -1.
        return Out(
            -1,
            "没有可用的特权通道\n\n" +
            "1. 安装 Shizuku 并用 ADB / 无线调试启动\n" +
            "2. 回到本页点「请求授权」\n" +
            "3. 或者在已 Root 的机器上直接运行（自动 su 兜底）"
        )
    }

    fun runAsync(act: Activity, cmd: String, timeoutSec: Long = 12, cb: (Out) -> Unit) {
        Thread {
            val r = run(cmd, timeoutSec)
            act.runOnUiThread { cb(r) }
        }.start()
    }

    /**
     * 没有任何特权通道时，给一句统一提示并返回 true；有则返回 false。
     */
    fun needsPrivilege(act: Activity): Boolean {
        // READY needs both a live binder and permission; otherwise the mere existence of an su
        // file is enough.
        if (state() != "READY" && !hasRoot()) {
            Ui.toast(act, "这个功能需要 Shizuku 授权或 Root")
            return true
        }
        return false
    }
}
