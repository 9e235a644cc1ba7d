/*
 * Lets the user pick an APK through the system chooser, copies it to the cache directory and reads
 * it with PackageManager.getPackageArchiveInfo: package name, version, min and target SDK,
 * requested permissions and the SHA-256 digest of each signature. A file that does not parse as a
 * package shows an error.
 */
package com.sydalor.geekbox

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.LinearLayout
import java.io.File
import java.security.MessageDigest

class ApkActivity : BaseActivity() {
    override val pageTitle = "安装包分析"
    override val pageCode = "SYS-03"

    private lateinit var box: LinearLayout

    override fun build() {
        header("选择安装包")
        val card = addCard()
        card.addView(Ui.tv(this, "解析 APK 的包名、版本、SDK、权限和签名，不安装。", 11f, Ui.MUTED))
        card.addView(Ui.btn(this, "打开 APK") {
            val i = Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*" }
            try { startActivityForResult(Intent.createChooser(i, "选 APK"), 66) }
            catch (e: Throwable) { Ui.toast(this, "没有文件选择器") }
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this, 12f) })
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(box, Ui.matchWrap())
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 66 && resultCode == RESULT_OK) data?.data?.let { parse(it) }
    }

    @Suppress("DEPRECATION")
    private fun parse(uri: Uri) {
        box.removeAllViews()
        val card = Ui.card(this)
        box.addView(card, Ui.matchWrap())
        val f = File(cacheDir, "parse.apk")
        val info = runCatching {
            contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { o -> i.copyTo(o) } }
            // An unsigned package fails the signature pass; it is read again without it.
            packageManager.getPackageArchiveInfo(f.path, PackageManager.GET_PERMISSIONS or PackageManager.GET_SIGNATURES)
                ?: packageManager.getPackageArchiveInfo(f.path, PackageManager.GET_PERMISSIONS)
        }.getOrNull()
        if (info == null) {
            card.addView(Ui.tv(this, "解析失败：不是有效的安装包", 11f, Ui.RED)); return
        }
        addKV(card, "包名", info.packageName)
        addKV(card, "版本", "${info.versionName ?: "-"} (${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()})")
        val app = info.applicationInfo
        addKV(card, "最低 SDK", if (app != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) app.minSdkVersion.toString() else "-")
        addKV(card, "目标 SDK", app?.targetSdkVersion?.toString() ?: "-")
        header("权限 ${info.requestedPermissions?.size ?: 0}", box)
        box.addView(Ui.console(this).apply { text = info.requestedPermissions?.joinToString("\n") ?: "无" }, Ui.matchWrap())
        header("签名 SHA-256", box)
        box.addView(Ui.console(this).apply {
            text = info.signatures?.joinToString("\n") { s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString(":") { "%02X".format(it.toInt() and 0xff) } }
                ?.ifEmpty { null } ?: "未签名"
        }, Ui.matchWrap())
    }
}
