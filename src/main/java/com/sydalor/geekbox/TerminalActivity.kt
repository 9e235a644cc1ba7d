/*
 * Runs shell commands typed by the user or picked from a row of preset chips, and shows their
 * output in a scrolling console. build() assembles a status row, the console, the preset bar and
 * an input bar, and assigns the views that exec() and append() later use. exec() echoes the
 * command, runs Shell.run on a worker thread, and posts the result back to the UI thread. Each
 * append scrolls the console to the bottom.
 */
package com.sydalor.geekbox

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 命令终端：通过 Shell 执行命令，输出显示在屏幕内。 */
class TerminalActivity : BaseActivity() {
    override val pageTitle = "命令终端"
    override val pageCode = "PRV-08"
    override val scrollable = false
    private val history = ArrayList<String>()
    /**
     * Assigned in build(), so the clear button, exec() and append() must only run after build()
     * has got past the gate check.
     */
    private lateinit var screen: TextView
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText

    override fun build() {
        // If gate() returns true, the page stays empty and the lateinit views are never assigned.
        if (gate()) return
        val h = Ui.row(this)
        // The chip label and colour, and the uid text below, both follow Shell.granted() at build
        // time.
        h.addView(Ui.chip(this, if (Shell.granted()) "ADB SHELL" else "NO PRIV",
            if (Shell.granted()) Ui.TEAL else Ui.RED))
        h.addView(Ui.tv(this, "uid=" + if (Shell.granted()) "2000(shell)" else "app", 9.5f, Ui.MUTED),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this@TerminalActivity, 8f) })
        h.addView(Ui.btn(this, "清屏", false) { screen.text = "" },
            LinearLayout.LayoutParams(Ui.dp(this, 56f), ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(h, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@TerminalActivity, 8f) })

        screen = Ui.console(this)
        screen.text = "geekbox shell · uid=2000 · type a command\n"
        scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(screen, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        // A height of 0 with weight 1 lets the console take whatever vertical space the rows above
        // and below leave.
        content.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // 常用命令快捷栏：横向可滚动 chip，一键填入输入框
        content.addView(Ui.mono(this, "常用命令 · 点一下填入输入框，再点「执行」", 8.5f, Ui.MUTED),
            Ui.matchWrap().apply { topMargin = Ui.dp(this@TerminalActivity, 4f); bottomMargin = Ui.dp(this@TerminalActivity, 4f) })
        val quick = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; setPadding(0, Ui.dp(this@TerminalActivity, 2f), 0, 0) }
        val qrow = Ui.row(this)
        val quickCmds = listOf(
            "电池状态" to "dumpsys battery",
            "电池统计" to "dumpsys batterystats --charged | head -40",
            "内存详情" to "cat /proc/meminfo | head -20",
            "CPU 频率" to "for f in /sys/devices/system/cpu/cpu*/cpufreq/scaling_cur_freq; do echo \"\$f=\$(cat \$f)\"; done",
            "温度传感器" to "for z in /sys/class/thermal/thermal_zone*; do echo \"\$z \$(cat \$z/type) \$(cat \$z/temp)\"; done",
            "网络接口" to "ip addr",
            "路由表" to "ip route",
            "活动连接" to "ss -tan | head -30",
            "监听端口" to "ss -tuln | head -20",
            "进程列表" to "ps -A -o PID,PPID,RSS,NAME | head -30",
            "存储占用" to "df -h /data /sdcard",
            "应用总数" to "pm list packages | wc -l",
            "第三方应用" to "pm list packages -3 | head -30",
            "系统属性" to "getprop | head -30",
            "设备型号" to "getprop ro.product.model",
            "安卓版本" to "getprop ro.build.version.release",
            "内核版本" to "uname -a",
            "分辨率密度" to "wm size; wm density",
            "WiFi 状态" to "dumpsys wifi | grep -i 'Wi-Fi is' | head -2",
            "蓝牙状态" to "settings get global bluetooth_on",
            "挂载表" to "mount | head -25",
            "分区表" to "cat /proc/partitions",
            "唤醒锁" to "dumpsys power | grep -i wake | head -10",
            "传感器" to "dumpsys sensorservice | head -25",
            "屏幕状态" to "dumpsys power | grep -i mScreenOn | head -2",
            "系统服务" to "service list | head -30",
            "系统日志" to "logcat -d -t 80",
            "内核日志" to "dmesg | tail -40",
            "主机名" to "getprop net.hostname",
            "全局代理" to "settings get global http_proxy",
            "无线调试" to "settings get global adb_wifi_enabled"
        )
        for ((label, cmd) in quickCmds) {
            qrow.addView(Ui.chip(this, label, Ui.TXT2).apply {
                setPadding(Ui.dp(this@TerminalActivity, 10f), Ui.dp(this@TerminalActivity, 6f), Ui.dp(this@TerminalActivity, 10f), Ui.dp(this@TerminalActivity, 6f))
                // The chip only fills the field, puts the cursor at the end and focuses it; the
                // user still has to press the execute button.
                setOnClickListener { input.setText(cmd); input.setSelection(cmd.length); input.requestFocus(); Ui.toast(this@TerminalActivity, "已填入，点「执行」运行") }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = Ui.dp(this@TerminalActivity, 6f) })
        }
        quick.addView(qrow)
        content.addView(quick, Ui.matchWrap())

        // 底部输入条
        val bar = Ui.row(this)
        bar.setPadding(0, Ui.dp(this, 8f), 0, Ui.dp(this, 8f))
        input = Ui.field(this, "sh -c …")
        // Returning true consumes the keyboard action so that no default handling follows.
        input.setOnEditorActionListener { _, _, _ -> exec(input.text.toString().trim()); true }
        bar.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(Ui.btn(this, "执行") { exec(input.text.toString().trim()) },
            LinearLayout.LayoutParams(Ui.dp(this, 62f), ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = Ui.dp(this@TerminalActivity, 8f) })
        content.addView(bar, Ui.matchWrap())
    }

    private fun exec(cmd: String) {
        // An empty field runs nothing, from the button or the keyboard action alike.
        if (cmd.isEmpty()) return
        // The command line is echoed before the thread starts, so it always appears above its own
        // output.
        history.add(cmd); input.setText(""); append("\n\$ $cmd\n")
        // Shell.run blocks, so it runs off the UI thread to keep the screen responsive.
        Thread {
            val r = Shell.run(cmd, 20)
            // Views may only be changed on the UI thread. A successful result just gets a newline;
            // a failing one with code 1 ends with "[exit 1]".
            runOnUiThread { append(r.text + if (r.ok) "\n" else "\n[exit ${r.code}]\n"); scroll.post { scroll.fullScroll(View.FOCUS_DOWN) } }
        }.start()
    }
    /**
     * The scroll is posted so it runs after layout has measured the longer text; scrolling at once
     * would stop short of the new lines.
     */
    private fun append(s: String) { screen.append(s); scroll.post { scroll.fullScroll(View.FOCUS_DOWN) } }
}
