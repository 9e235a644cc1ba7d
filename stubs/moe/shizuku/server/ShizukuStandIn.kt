/*
 * Stand-in for the Shizuku server, the host program these machines lack; on the test and start
 * class path only, never in the app. A local Binder that answers what the Shizuku client and
 * Shell.kt call: attachApplication (replying through IShizukuApplication.bindApplication),
 * version and uid, the self permission (refused until requestPermission, which grants it and
 * answers through the client's result listener), the transact code ShizukuBinderWrapper forwards
 * through, and newProcess, which runs the argv with this machine's sh and hands back the real
 * stdout, stderr and exit code, and waits with or without a timeout. Everything else is unsupported.
 */
package moe.shizuku.server

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import java.io.File
import java.util.concurrent.TimeUnit
import rikka.shizuku.ShizukuApiConstants as C

class ShizukuStandIn : IShizukuService.Stub() {
    private var granted = false
    private var app: IShizukuApplication? = null

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        app = application
        application.bindApplication(Bundle().apply {
            putInt(C.BIND_APPLICATION_SERVER_UID, uid)
            putInt(C.BIND_APPLICATION_SERVER_VERSION, C.SERVER_VERSION)
            putInt(C.BIND_APPLICATION_SERVER_PATCH_VERSION, C.SERVER_PATCH_VERSION)
            putBoolean(C.BIND_APPLICATION_PERMISSION_GRANTED, granted)
        })
    }

    override fun getVersion() = C.SERVER_VERSION
    override fun getUid() = Process.myUid()
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun requestPermission(requestCode: Int) {
        granted = true
        app?.dispatchRequestPermissionResult(requestCode, Bundle().apply { putBoolean(C.REQUEST_PERMISSION_REPLY_ALLOWED, true) })
    }

    /** ShizukuBinderWrapper's call: target binder, its code and flags, then the target's own data. */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != C.BINDER_TRANSACTION_transact) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(C.BINDER_DESCRIPTOR)
        val target: IBinder = data.readStrongBinder()
        val targetCode = data.readInt()
        val targetFlags = data.readInt()
        val forwarded = Parcel.obtain()
        try {
            forwarded.appendFrom(data, data.dataPosition(), data.dataAvail())
            target.transact(targetCode, forwarded, reply, targetFlags)
        } finally {
            forwarded.recycle()
        }
        return true
    }

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        val out = File.createTempFile("standin", ".out").apply { deleteOnExit() }
        val err = File.createTempFile("standin", ".err").apply { deleteOnExit() }
        val p = ProcessBuilder(*cmd).redirectOutput(out).redirectError(err).start()
        return object : IRemoteProcess.Stub() {
            private fun after(f: File): ParcelFileDescriptor {
                p.waitFor()
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
            }
            override fun getInputStream() = after(out)
            override fun getErrorStream() = after(err)
            override fun waitFor() = p.waitFor()
            override fun exitValue() = p.exitValue()
            override fun destroy() = p.destroy()
            override fun alive() = p.isAlive
            override fun getOutputStream() = unsupported()
            override fun waitForTimeout(timeout: Long, unit: String) = p.waitFor(timeout, TimeUnit.valueOf(unit))
        }
    }

    override fun checkPermission(permission: String?) = unsupported()
    override fun getSELinuxContext() = unsupported()
    override fun getSystemProperty(name: String?, defaultValue: String?) = unsupported()
    override fun setSystemProperty(name: String?, value: String?) = unsupported()
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?) = unsupported()
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?) = unsupported()
    override fun exit() = unsupported()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = unsupported()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = unsupported()
    override fun isHidden(uid: Int) = unsupported()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = unsupported()
    override fun getFlagsForUid(uid: Int, mask: Int) = unsupported()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the stand-in")
}
