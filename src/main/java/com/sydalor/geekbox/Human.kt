package com.sydalor.geekbox

import kotlin.math.abs

/**
 * Turns known raw command output into a key/value list for display.
 */
object Human {

    private val BATTERY_KEYS = mapOf(
        "AC powered" to "",
        "USB powered" to "",
        "Wireless powered" to "",
        "Max charging current" to "最大充电电流",
        "Max charging voltage" to "最大充电电压",
        "Charge counter" to "",
        "status" to "",
        "health" to "",
        "present" to "",
        "level" to "",
        "scale" to "",
        "voltage" to "",
        "temperature" to "",
        "technology" to "",
        "current now" to "",
        "current average" to "",
        "capacity" to "",
        "cycle count" to "",
        "serial number" to "",
        "mPlugType" to "",
        "mBatteryLevel" to "",
        "mBatteryStatus" to "",
        "mBatteryHealth" to "",
        "mBatteryTemperature" to "",
        "mBatteryVoltage" to ""
    )

    private val STATUS = mapOf("1" to "", "2" to "", "3" to "", "4" to "", "5" to "")
    private val HEALTH = mapOf(
        "1" to "", "2" to "", "3" to "", "4" to "", "5" to "",
        "6" to "", "7" to ""
    )
    private val PLUG = mapOf("0" to "", "1" to "", "2" to "USB", "3" to "")

    // Picks a parser by check code or by the command text
    fun parse(code: String, cmd: String, raw: String): List<Row> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()

        return when {
            code == "" || cmd.contains("dumpsys battery") -> battery(text)
            code == "" || cmd.contains("wm size") -> wm(text)
            code == "" || cmd.contains("/proc/meminfo") -> meminfo(text)
            code == "" -> cpuFreq(text)
            code == "" -> cpuOnline(text)
            code == "" -> thermal(text)
            code == "" || cmd.contains("/proc/partitions") -> partitions(text)
            code == "" || cmd.contains("/proc/mounts") -> mounts(text)
            code == "" -> blockByName(text)
            code == "" || cmd.contains("getenforce") -> selinux(text)
            code == "" -> du(text)
            code == "" -> fingerprint(text)
            code == "" -> props(text)
            code == "" || cmd.contains("ip addr") -> ipAddr(text)
            code == "" || cmd.contains("ip route") -> routes(text)
            code == "" || cmd.contains("ss -tan") -> connections(text)
            code == "" -> wifiState(text)
            code == "" -> btState(text)
            code == "" || cmd.contains("") -> ps(text)
            code == "" -> wakeLocks(text)
            code == "" -> inputDevices(text)
            code == "" -> pkgCount(text)
            code == "" -> pmPath(text)
            code == "" -> savedPath(text)
            code == "" -> gpuFreq(text)
            code == "" -> powerState(text)
            code == "" -> wifiScan(text)
            code == "" || cmd.contains("ss -tuln") -> listening(text)
            code == "" -> btDevices(text)
            code == "" -> batterystats(text)
            code == "" || code == "" -> pkgList(text)
            code == "" -> loadAvg(text)
            code.startsWith("") || code.startsWith("") ||
                code in setOf("", "", "", "", "", "") -> singleSetting(code, text)
            else -> genericColon(text)
        }
    }

    data class Row(val key: String, val value: String)

    private fun wm(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val l = line.trim()
            when {
                l.startsWith("Physical size") -> out.add(Row("", l.substringAfter(':').trim()))
                l.startsWith("Override size") -> out.add(Row("覆盖分辨率（当前生效）", l.substringAfter(':').trim()))
                l.startsWith("Physical density") -> out.add(Row("", l.substringAfter(':').trim() + " dpi"))
                l.startsWith("Override density") -> out.add(Row("覆盖密度（当前生效）", l.substringAfter(':').trim() + " dpi"))
            }
        }
        return out
    }

    private fun battery(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val l = line.trim()
            val idx = l.indexOf(':')
            if (idx <= 0) continue
            val k = l.substring(0, idx).trim()
            val v = l.substring(idx + 1).trim()
            val zh = BATTERY_KEYS[k] ?: continue
            val display = when (k) {
                "status", "mBatteryStatus" -> STATUS[v] ?: v
                "health", "mBatteryHealth" -> HEALTH[v] ?: v
                "mPlugType" -> PLUG[v] ?: v
                "temperature", "mBatteryTemperature" -> tempC(v)
                "voltage" -> "$v"
                "mBatteryVoltage" -> "$v"
                "present", "AC powered", "USB powered", "Wireless powered" ->
                    if (v == "true") "" else ""
                "current now", "current average", "Max charging current" -> uaToMa(v)
                "Max charging voltage" -> uvToMv(v)
                "Charge counter" -> uahToMah(v)
                "capacity" -> uahToMah(v)
                "level", "mBatteryLevel" -> "$v %"
                else -> v
            }
            out.add(Row(zh, display))
        }
        return out
    }

    private fun tempC(v: String): String {
        val n = v.toIntOrNull() ?: return v
        return when {
            n > 1000 -> String.format("", n / 1000.0)
            n > 100 -> String.format("", n / 10.0)
            else -> "$n"
        }
    }

    private fun uaToMa(v: String): String {
        val n = v.toLongOrNull() ?: return v
        return if (abs(n) > 1000) "${n / 1000}" else "$n"
    }

    private fun uvToMv(v: String): String {
        val n = v.toLongOrNull() ?: return v
        return if (abs(n) > 1000) "${n / 1000}" else "$n"
    }

    private fun uahToMah(v: String): String {
        val n = v.toLongOrNull() ?: return v
        return if (abs(n) > 1000) "${n / 1000}" else "$n"
    }

    private fun meminfo(t: String): List<Row> {
        val map = linkedMapOf(
            "MemTotal" to "",
            "" to "",
            "MemAvailable" to "",
            "Buffers" to "",
            "Cached" to "",
            "SwapCached" to "",
            "SwapTotal" to "",
            "SwapFree" to ""
        )
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val parts = line.split(Regex(""))
            if (parts.size >= 2) {
                val key = parts[0].trimEnd(*charArrayOf())
                val zh = map[key] ?: continue
                val kb = parts[1].toLongOrNull() ?: continue
                val s = String.format("", kb / 1024.0)
                out.add(Row(zh, s))
            }
        }
        return out
    }

    private fun cpuFreq(t: String): List<Row> {
        val re = Regex("")
        val out = mutableListOf<Row>()
        for (m in re.findAll(t)) {
            val khz = m.groupValues[2].toLong()
            val label = m.groupValues[1] + ""
            out.add(Row(label, String.format("", khz / 1_000_000.0)))
        }
        return out
    }

    private fun cpuOnline(t: String): List<Row> {
        // lines like: cpu0/online=1
        val re = Regex("""(cpu\d+)/online\s*=\s*(\d+)""")
        val out = mutableListOf<Row>()
        for (m in re.findAll(t)) {
            out.add(Row(m.groupValues[1], if (m.groupValues[2] == "1") "" else ""))
        }
        return out
    }

    private fun thermal(t: String): List<Row> {
        val re = Regex("""(thermal_zone\d+)\s+(\S+)\s+(-?\d+)""")
        val out = mutableListOf<Row>()
        for (m in re.findAll(t)) {
            out.add(Row("${m.groupValues[1]}${m.groupValues[2]}", tempC(m.groupValues[3])))
        }
        return out
    }

    private fun partitions(t: String): List<Row> {
        // skip the header line
        val out = mutableListOf<Row>()
        for (line in t.lines().drop(1)) {
            val p = line.trim().split(Regex(""))
            if (p.size >= 4) {
                val blocks = p[2].toLongOrNull() ?: continue
                out.add(Row(p[3], String.format("", blocks / 1024.0)))
            }
        }
        return out.take(25)
    }

    private fun mounts(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val p = line.split(Regex(""))
            if (p.size >= 4) {
                out.add(Row("${p[1]}${p[2]}", "${p[0]}${p[3].trim('(', ')')}"))
            }
        }
        return out.take(25)
    }

    private fun blockByName(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val m = Regex("").find(line) ?: continue
            out.add(Row(m.groupValues[1], m.groupValues[2]))
        }
        return out.take(25)
    }

    private fun selinux(t: String): List<Row> {
        val zh = when {
            t.contains("Enforcing") -> ""
            t.contains("Permissive") -> ""
            t.contains("Disabled") -> ""
            else -> null
        }
        return if (zh != null) listOf(Row("SELinux 模式", zh))
        else listOf(Row("SELinux 状态", t.lineSequence().firstOrNull()?.trim() ?: t.take(40)))
    }

    private fun du(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val p = line.trim().split(Regex(""), limit = 2)
            if (p.size == 2) out.add(Row(p[1], p[0]))
        }
        return out
    }

    private fun fingerprint(t: String): List<Row> {
        val lines = t.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val labels = listOf("", "", "")
        return lines.take(3).mapIndexed { i, v -> Row(labels.getOrElse(i) { "${i + 1}" }, v) }
    }

    private fun props(t: String): List<Row> {
        val re = Regex("")
        return re.findAll(t).take(30).map { Row(it.groupValues[1], it.groupValues[2]) }.toList()
    }

    private fun ipAddr(t: String): List<Row> {
        val out = mutableListOf<Row>()
        var iface = ""
        for (line in t.lines()) {
            val hm = Regex("").find(line)
            if (hm != null) iface = hm.groupValues[1].trim()
            val im = Regex("").find(line)
            if (im != null) out.add(Row("$iface", im.groupValues[1]))
            if (line.contains("state UP")) out.add(Row("$iface", ""))
            if (line.contains("state DOWN")) out.add(Row("$iface", ""))
        }
        return out
    }

    private fun routes(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val l = line.trim()
            if (l.startsWith("default")) {
                val gw = Regex("""via\s+([\d.]+)""").find(l)?.groupValues?.get(1) ?: "?"
                val dev = Regex("""dev\s+(\S+)""").find(l)?.groupValues?.get(1) ?: "?"
                out.add(Row("", "$gw$dev"))
            } else if (l.isNotEmpty()) {
                out.add(Row("", l.take(80)))
            }
        }
        return out.take(15)
    }

    private fun connections(t: String): List<Row> {
        val lines = t.lines().drop(1).filter { it.trim().isNotEmpty() }
        val est = lines.count { it.contains("ESTABLISHED") }
        val listen = lines.count { it.contains("LISTEN") }
        val timeWait = lines.count { it.contains("TIME-WAIT") || it.contains("TIME_WAIT") }
        return listOf(
            Row("", "$est"),
            Row("", "$listen"),
            Row("", "$timeWait"),
            Row("", "${lines.size}")
        )
    }

    private fun wifiState(t: String): List<Row> {
        val on = t.contains("Wi-Fi is enabled", true) || t.contains("mWifiEnabled=true") ||
            t.trim() == "1"
        return listOf(Row("", if (on) "" else "已关闭 / 未读取到"))
    }

    private fun btState(t: String): List<Row> {
        return listOf(Row("", if (t.trim() == "1") "" else ""))
    }

    private fun listening(t: String): List<Row> {
        val lines = t.lines().drop(1).filter { it.trim().isNotEmpty() }
        val out = mutableListOf(Row("", "${lines.size}"))
        for (line in lines.take(12)) {
            val m = Regex("").find(line)
            if (m != null) out.add(Row("${m.groupValues[2]}", m.groupValues[1]))
        }
        return out
    }

    private fun wifiScan(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val l = line.trim()
            if (l.startsWith("SSID") || l.contains("SSID:")) {
                val ssid = l.substringAfter("SSID").trim().trimStart(*charArrayOf())
                if (ssid.isNotEmpty() && ssid != "<unknown ssid>") out.add(Row("", ssid.take(40)))
            }
        }
        return out.take(20)
    }

    private fun btDevices(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            if (line.contains("Bonded") || line.contains("Connected")) {
                out.add(Row("", line.trim().take(80)))
            }
        }
        return out.take(15)
    }

    private fun ps(t: String): List<Row> {
        val lines = t.lines().filter { it.trim().isNotEmpty() }
        val out = mutableListOf<Row>()
        out.add(Row("", "${(lines.size - 1).coerceAtLeast(0)}"))
        val sample = lines.drop(1).take(12).joinToString("\n") { it.trim() }
        if (sample.isNotEmpty()) out.add(Row("", sample))
        return out
    }

    private fun wakeLocks(t: String): List<Row> {
        val section = Regex("""Wake Locks:.*""", RegexOption.DOT_MATCHES_ALL).find(t)?.value ?: ""
        val names = Regex("""(?:PARTIAL_WAKE_LOCK|SCREEN_BRIGHT_WAKE_LOCK|SCREEN_ON_WAKE_LOCK)\s+([^\s]+)""")
            .findAll(section).map { it.groupValues[1] }.toList()
        val out = mutableListOf<Row>()
        out.add(Row("", "${names.size}"))
        for (n in names.distinct().take(12)) out.add(Row("", n))
        if (out.size == 1) {
            out.add(Row("", "当前没有应用持有唤醒锁，或系统未输出明细"))
        }
        return out
    }

    private fun inputDevices(t: String): List<Row> {
        val re = Regex("", RegexOption.MULTILINE)
        return re.findAll(t).take(20).map { Row("${it.groupValues[1]}", it.groupValues[2].trim().take(60)) }.toList()
    }

    private fun pkgCount(t: String): List<Row> {
        val total = Regex("""total:\s*(\d+)""").find(t)?.groupValues?.get(1)
        val sys = Regex("""system:\s*(\d+)""").find(t)?.groupValues?.get(1)
        val third = Regex("""third:\s*(\d+)""").find(t)?.groupValues?.get(1)
        val out = mutableListOf<Row>()
        if (total != null) out.add(Row("已安装包总数", "$total"))
        if (sys != null) out.add(Row("", "$sys"))
        if (third != null) out.add(Row("", "$third"))
        return out
    }

    private fun pmPath(t: String): List<Row> {
        val p = t.lineSequence().firstOrNull { it.startsWith("package:") }
        return if (p != null) listOf(Row("", p.removePrefix("package:").trim())) else emptyList()
    }

    private fun savedPath(t: String): List<Row> {
        val p = t.lineSequence().firstOrNull { it.startsWith("/") }
        return if (p != null) listOf(Row("", p.trim())) else emptyList()
    }

    private fun pkgList(t: String): List<Row> {
        val pkgs = t.lines().map { it.removePrefix("package:").trim() }.filter { it.isNotEmpty() }
        val out = mutableListOf<Row>()
        out.add(Row("", "${pkgs.size}"))
        for (p in pkgs.take(20)) out.add(Row("", p))
        return out
    }

    private fun gpuFreq(t: String): List<Row> {
        val nums = t.lines().mapNotNull { it.trim().toLongOrNull() }.filter { it > 0 }
        if (nums.isEmpty()) return listOf(Row("", ""))
        return nums.take(3).mapIndexed { i, v ->
            val s = "${i + 1}"
            Row(s, if (v >= 1_000_000) "${v / 1_000_000}" else if (v > 100000) "${v / 1000}" else "$v")
        }
    }

    private fun powerState(t: String): List<Row> {
        val out = mutableListOf<Row>()
        Regex("""mPlugType=(\d+)""").find(t)?.let {
            out.add(Row("", PLUG[it.groupValues[1]] ?: it.groupValues[1]))
        }
        Regex("""mWakefulness=(\w+)""").find(t)?.let {
            val zh = when (it.groupValues[1]) {
                "Awake" -> ""
                "Asleep" -> ""
                "Dozing" -> ""
                else -> it.groupValues[1]
            }
            out.add(Row("", zh))
        }
        Regex("""mScreenOn=(\w+)""").find(t)?.let {
            out.add(Row("", if (it.groupValues[1] == "true") "" else ""))
        }
        return out
    }

    private fun batterystats(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val l = line.trim()
            val idx = l.indexOf(':')
            if (idx <= 0) continue
            val k = l.substring(0, idx).trim()
            if (k in setOf(
                    "Battery capacity", "Battery charge counter", "Battery voltage",
                    "Battery temperature", "Battery current", "Battery health",
                    "Battery status"
                )
            ) {
                val v = l.substring(idx + 1).trim()
                out.add(Row(k, v))
            }
        }
        return out.take(12)
    }

    private fun loadAvg(t: String): List<Row> {
        val p = t.trim().split(Regex(""))
        if (p.size < 3) return emptyList()
        return listOf(
            Row("", p[0]),
            Row("", p[1]),
            Row("", p[2]),
            Row("运行队列 / 总任务", if (p.size >= 5) "${p[3]} / ${p[4]}" else "")
        )
    }

    private fun singleSetting(code: String, t: String): List<Row> {
        val v = t.trim().lineSequence().firstOrNull()?.trim().orEmpty()
        if (v.isEmpty()) return emptyList()
        val keyLabel = when (code) {
            "PRV-34" -> ""
            "PRV-35" -> "息屏时间（毫秒）"
            "PRV-36" -> ""
            "PRV-42" -> ""
            "PRV-46" -> ""
            "PRV-65" -> ""
            "PRV-72" -> ""
            "PRV-73" -> ""
            "PRV-74" -> ""
            "PRV-75" -> ""
            "PRV-85" -> ""
            "PRV-41", "PRV-45", "PRV-81", "PRV-82", "PRV-86", "PRV-87" -> ""
            else -> ""
        }
        val extra = when {
            v == "1" && code in setOf("", "", "", "", "", "") -> ""
            v == "0" && code in setOf("", "", "", "", "", "") -> ""
            code == "" && v.toLongOrNull() != null -> "$v${v.toLong() / 1000}"
            else -> v
        }
        return listOf(Row(keyLabel, extra))
    }

    private fun genericColon(t: String): List<Row> {
        val out = mutableListOf<Row>()
        for (line in t.lines()) {
            val l = line.trim()
            val idx = l.indexOf(':')
            if (idx <= 0 || idx > 48) continue
            val k = l.substring(0, idx).trim()
            val zh = BATTERY_KEYS[k]
                ?: when (k) {
                    "mPlugType" -> ""
                    "mState" -> ""
                    "mLightState" -> ""
                    "mScreenOn" -> ""
                    "mWakefulness" -> ""
                    "Wi-Fi is" -> ""
                    else -> null
                }
                ?: continue
            val v = l.substring(idx + 1).trim()
            val shown = when (k) {
                "mPlugType" -> PLUG[v] ?: v
                "mScreenOn" -> if (v == "true") "" else ""
                "mWakefulness" -> when (v) {
                    "Awake" -> ""
                    "Asleep" -> ""
                    "Dozing" -> ""
                    else -> v
                }
                else -> v
            }
            out.add(Row(zh, shown))
            if (out.size >= 18) break
        }
        return out
    }
}
