/*
 * Builds a network information page in three sections: connection, address and Wi-Fi. Each section
 * calls header, then listCard, then fills that card with label/value rows through addKV. Data
 * comes from ConnectivityManager, the NetworkInterface enumeration and WifiManager. Failures while
 * reading addresses are caught and ignored, so a section shows placeholders or fewer rows. A fixed
 * note closes the page.
 */
package com.sydalor.geekbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

class NetActivity : BaseActivity() {
    override val pageTitle = "网络信息"
    override val pageCode = "SYS-05"
    override fun build() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when there is no active network, so the else branch shows a single row.
        val ni = cm.activeNetworkInfo

        header("CONNECTION")
        val base = listCard()
        if (ni != null) {
            addKV(base, "类型", typeName(ni.type))
            // A null or empty subtype name is shown as a dash.
            addKV(base, "子类型", ni.subtypeName?.takeIf { it.isNotEmpty() } ?: "—")
            addKV(base, "状态", if (ni.isConnected) "已连接" else "未连接")
            addKV(base, "漫游", if (ni.isRoaming) "是" else "否")
        } else {
            addKV(base, "网络", "当前无连接")
        }

        // IP 地址：遍历 NetworkInterface，取第一个非回环的 IPv4 和非链路本地的 IPv6
        var ipv4: String? = null
        var ipv6: String? = null
        try {
            // Keeps the first IPv4 and first IPv6 address found across all up, non-loopback
            // interfaces, in enumeration order. An exception ends the scan but keeps any values
            // already found.
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp || nif.isLoopback) continue
                for (a in Collections.list(nif.inetAddresses)) {
                    if (a.isLoopbackAddress) continue
                    val s = a.hostAddress ?: continue
                    // A colon marks IPv6 text, and addresses beginning with fe80 are skipped, so
                    // "fe80::1%wlan0" is ignored.
                    if (s.contains(":")) {
                        if (ipv6 == null && !s.startsWith("fe80")) ipv6 = s
                    } else if (ipv4 == null) ipv4 = s
                }
            }
        } catch (_: Exception) {}
        header("ADDRESS")
        val addr = listCard()
        addKV(addr, "IPv4", ipv4 ?: "未获取")
        addKV(addr, "IPv6", ipv6 ?: "未获取")

        // 接口地址和 DNS 走 ConnectivityManager 的 LinkProperties
        try {
            // These rows go into the same card as the IPv4 and IPv6 rows. A failure here is
            // swallowed, and the card keeps only those two rows.
            val lp = cm.getLinkProperties(cm.activeNetwork)
            if (lp != null) {
                val addrs = lp.linkAddresses
                if (addrs.isNotEmpty()) addKV(addr, "接口", addrs.joinToString("\n") {
                    "${it.address.hostAddress}/${it.prefixLength}"
                })
                val dns = lp.dnsServers
                // Only the first DNS server is shown.
                if (dns.isNotEmpty()) addKV(addr, "DNS", dns.first().hostAddress ?: "—")
            }
        } catch (_: Exception) {}

        // Wi-Fi 名称/SSID 在 Android 8+ 真要读得有定位权限，不值得为了显示一个名字去申请
        header("WIFI")
        val wifi = listCard()
        // The safe cast gives null if no WifiManager is available, which shows "设备不支持".
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
        if (wm == null) {
            addKV(wifi, "Wi-Fi", "设备不支持")
        } else {
            @Suppress("DEPRECATION")
            val info = wm.connectionInfo
            if (info == null) {
                addKV(wifi, "Wi-Fi", "未连接")
            } else {
                var ssid = info.ssid
                // Strips the surrounding quotes, so "\"Home\"" becomes "Home".
                if (ssid != null && ssid.length > 1 && ssid.startsWith("\""))
                    ssid = ssid.substring(1, ssid.length - 1)
                // 没有精确定位权限，系统会直接返回 unknown ssid，所以这里兜一下提示
                addKV(wifi, "名称",
                    if (ssid == null || ssid == "<unknown ssid>") "需要定位权限" else ssid)
                addKV(wifi, "信号", "${info.rssi} dBm")
                addKV(wifi, "速率", "${info.linkSpeed} Mbps")
                addKV(wifi, "频段", "${info.frequency} MHz")
                @Suppress("DEPRECATION")
                val ip = info.ipAddress
                // The int stores the address low byte first, so 0x0501A8C0 prints as 192.168.1.5.
                // Zero omits the row, and Locale.US keeps the digits ASCII.
                if (ip != 0) addKV(wifi, "Wi-Fi IP",
                        String.format(Locale.US,"%d.%d.%d.%d",
                            ip and 0xff, (ip shr 8) and 0xff,
                            (ip shr 16) and 0xff, (ip shr 24) and 0xff))
            }
        }
        note("Android 8 以上读 Wi-Fi 名称需要定位权限，这里不申请，拿不到就显示提示。")
    }
    /**
     * Maps the legacy type constants to labels, and any other value shows its number, as in "其它
     * (n)".
     */
    private fun typeName(t: Int) = when (t) {
        ConnectivityManager.TYPE_WIFI -> "Wi-Fi"
        ConnectivityManager.TYPE_MOBILE -> "移动数据"
        ConnectivityManager.TYPE_ETHERNET -> "以太网"
        ConnectivityManager.TYPE_BLUETOOTH -> "蓝牙共享"
        else -> "其它 ($t)"
    }
}
