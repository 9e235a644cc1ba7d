/*
 * Reads installed applications from PackageManager, optionally skipping system ones, and returns
 * label, package, system flag and enabled state sorted by label.
 */
package com.sydalor.geekbox

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

/** 共用的已安装应用加载，按标签排序。 */
object Apps {
    class App(val label: String, val pkg: String, val sys: Boolean, val enabled: Boolean)

    fun load(c: Context, withSystem: Boolean): List<App> {
        val pm = c.packageManager
        val out = arrayListOf<App>()
        val apps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            /**
             * From API 24 this also includes packages that were uninstalled but kept their data.
             */
            pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS or PackageManager.MATCH_UNINSTALLED_PACKAGES)
        else pm.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS)
        for (a in apps) {
            val sys = a.flags and ApplicationInfo.FLAG_SYSTEM != 0
            if (sys && !withSystem) continue
            out.add(App(
                runCatching { pm.getApplicationLabel(a).toString() }.getOrElse { a.packageName },
                a.packageName, sys, a.enabled))
        }
        /**
         * Sorting on lowercase labels keeps the order case-insensitive.
         */
        out.sortBy { it.label.lowercase() }
        return out
    }
}
