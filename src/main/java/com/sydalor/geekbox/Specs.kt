/*
 * Builds the app's catalogue of shell-command specs and the home-screen module layout. The init
 * block registers each Spec through add(), which appends it to list in call order and also keys it
 * by code in index, so find() can look it up by code string. mods() rebuilds three module groups
 * on every call: fixed entries that open their own activities, then one SpecActivity entry per
 * registered spec whose code starts with PRV- or SYS-, in registration order. Depending on its
 * fifth argument, each spec carries a fixed cmd, a template with {v}, {v1} or {v2} placeholders,
 * or label-to-command presets.
 */
package com.sydalor.geekbox

object Specs {
    /**
     * Short aliases for drawable ids that several specs and modules share; icons used only once
     * are referenced through R.drawable directly in mods().
     */
    private const val I_APK = R.drawable.ic_apk
    private const val I_BAT = R.drawable.ic_bolt
    private const val I_CODE = R.drawable.ic_code
    private const val I_DEV = R.drawable.ic_device
    private const val I_DISK = R.drawable.ic_sd
    private const val I_DISP = R.drawable.ic_display
    private const val I_FREEZE = R.drawable.ic_freeze
    private const val I_GEAR = R.drawable.ic_gear
    private const val I_HASH = R.drawable.ic_hash
    private const val I_KEY = R.drawable.ic_key
    private const val I_NET = R.drawable.ic_wifi
    private const val I_PROC = R.drawable.ic_proc
    private const val I_SHIELD = R.drawable.ic_shield
    private const val I_TERM = R.drawable.ic_terminal
    private const val I_UNINST = R.drawable.ic_uninstall

    /**
     * Group numbers 0, 1 and 2, in the same order as the three groups mods() returns.
     */
    val PRIV = 0; val SYS = 1; val UTL = 2
    /**
     * Every registered spec in add() call order. mods() walks this list twice, so moving an add()
     * call moves its tile on the home screen.
     */
    val list = ArrayList<Spec>()
    /**
     * Maps code to spec for find(). On a repeated code, add() overwrites the entry, so find()
     * returns the later spec while list keeps both.
     */
    private val index = HashMap<String, Spec>()

    /**
     * Runs once, when Specs is first accessed. list and index are declared above it, so they are
     * already initialized before the first add().
     */
    init {
        // 第 5 个参数为类型：0 直接执行，1 单输入，2 双输入，3 开关，4 预设按钮
        add(Spec("PRV-09","电池循环与健康","dumpsys battery 全量读数",I_BAT,Spec.READ,
            cmd="dumpsys battery", foot="能看循环次数（部分机型）、健康度、温度、电压。"))
        // head -80 caps a long listing; many of the following commands trim their output with head
        // or tail in the same way.
        add(Spec("PRV-10","系统服务列表","service list，含已注册 Binder",I_PROC,Spec.READ,
            cmd="service list | head -80"))
        // -d dumps the buffer and exits instead of following it, and -t 150 keeps the newest 150
        // lines, so the command finishes.
        add(Spec("PRV-11","系统日志","logcat 最近 150 行",I_TERM,Spec.READ,
            cmd="logcat -d -t 150", foot="只看不写。/data 下日志需要特权，这里用 logcat 缓冲。"))
        // tail keeps the last 60 lines of the kernel ring buffer, which are the newest.
        add(Spec("PRV-12","内核日志","dmesg 尾部，看驱动与温控",I_TERM,Spec.READ,
            cmd="dmesg | tail -60", foot="部分机型 dmesg 受限，会返回权限错误。"))
        // The bare echo puts a blank line between the uname output and the /proc/version text.
        add(Spec("PRV-13","内核信息","uname -a + /proc/version",I_TERM,Spec.READ,
            cmd="uname -a; echo; cat /proc/version"))
        add(Spec("PRV-14","已加载模块","lsmod，看第三方 ko",I_PROC,Spec.READ,
            cmd="lsmod"))
        add(Spec("PRV-15","内存详情","/proc/meminfo 前 25 行",I_PROC,Spec.READ,
            cmd="cat /proc/meminfo | head -25"))
        // The backslash before each $ makes Kotlin pass a literal $, so the shell expands $f.
        // 2>/dev/null turns an unreadable file into an empty value, e.g.
        // "…/cpu3/cpufreq/scaling_cur_freq = " instead of an error line.
        add(Spec("PRV-16","CPU 频率","每个核心当前频率",I_PROC,Spec.READ,
            cmd="for f in /sys/devices/system/cpu/cpu*/cpufreq/scaling_cur_freq; do echo \"\$f = \$(cat \$f 2>/dev/null)\"; done"))
        // Each matched online file prints as "path = value", with the value 1 or 0, and errors are
        // hidden the same way as in PRV-16.
        add(Spec("PRV-17","CPU 核心在线","各核心 online 状态",I_PROC,Spec.READ,
            cmd="for c in /sys/devices/system/cpu/cpu*/online; do echo \"\$c = \$(cat \$c 2>/dev/null)\"; done"))
        // Prints each zone's path, type and raw temp. Kernel thermal temps are in millidegrees
        // Celsius, so 42000 means 42 °C.
        add(Spec("PRV-18","温度传感器","thermal_zone 全量表",I_BAT,Spec.READ,
            cmd="for z in /sys/class/thermal/thermal_zone*; do echo \"\$z  \$(cat \$z/type 2>/dev/null)  \$(cat \$z/temp 2>/dev/null)\"; done"))
        add(Spec("PRV-19","中断表","/proc/interrupts 前 20 行",I_PROC,Spec.READ,
            cmd="cat /proc/interrupts | head -20"))
        add(Spec("PRV-20","分区表","/proc/partitions 块设备",I_DISK,Spec.READ,
            cmd="cat /proc/partitions"))
        add(Spec("PRV-21","挂载表","/proc/mounts，看读写状态",I_DISK,Spec.READ,
            cmd="cat /proc/mounts | head -35"))
        // The by-name entries are symlinks, so ls -l shows which block node each partition name
        // points to.
        add(Spec("PRV-22","块设备映射","/dev/block/by-name",I_DISK,Spec.READ,
            cmd="ls -l /dev/block/by-name 2>/dev/null | head -40"))
        // Three reads, one per line: the live enforcement mode, then two properties, which print
        // an empty line when unset.
        add(Spec("PRV-23","SELinux 状态","getenforce + boot 参数",I_SHIELD,Spec.READ,
            cmd="getenforce; getprop ro.boot.selinux; getprop ro.build.selinux"))
        // sort -h orders human-readable sizes ascending (900K < 12M < 3.1G), so tail -15 keeps the
        // 15 largest /data entries.
        add(Spec("PRV-24","磁盘占用 TOP","du -sh /data/* 排序",I_DISK,Spec.READ,
            cmd="du -sh /data/* 2>/dev/null | sort -h | tail -15"))
        // -size +100M matches files over 100 MiB, and errors from unreadable folders are
        // discarded.
        add(Spec("PRV-25","大文件定位","找 /sdcard 下 >100MB",I_DISK,Spec.READ,
            cmd="find /sdcard -type f -size +100M 2>/dev/null | head -20"))
        add(Spec("PRV-26","设备指纹","序列号 / android_id / 指纹",I_DEV,Spec.READ,
            cmd="getprop ro.serialno; settings get secure android_id; getprop ro.build.fingerprint"))
        // Each \\ in Kotlin leaves a single backslash, so grep -E receives
        // \[ro\.(build|product|board|hardware). It matches only getprop lines whose key starts
        // with one of those four prefixes, e.g. [ro.build.type].
        add(Spec("PRV-27","构建属性","ro.build / ro.product 全量",I_DEV,Spec.READ,
            cmd="getprop | grep -E '\\[ro\\.(build|product|board|hardware)' | head -30"))
        // Type 1: the template holds one {v} placeholder, and hint1 labels the single input.
        add(Spec("PRV-28","读取系统属性","输入属性名",I_CODE,Spec.INPUT,
            tpl="getprop {v}",
            hint1="如 ro.product.model"))
        // {v1} appears twice so the key just written is read back. For example, inputs
        // net.hostname and box give setprop net.hostname box; getprop net.hostname.
        add(Spec("PRV-29","写入系统属性","setprop key value",I_CODE,Spec.INPUT2,
            tpl="setprop {v1} {v2}; getprop {v1}",
            hint1="key，如 net.hostname", hint2="value",
            foot="多数 ro.* 属性只读，改了会失败；net.* / debug.* 一般可写，重启失效。"))
        add(Spec("PRV-30","全局设置读取","settings get global",I_GEAR,Spec.INPUT,
            tpl="settings get global {v}",
            hint1="键名，如 device_name"))
        add(Spec("PRV-31","全局设置写入","settings put global",I_GEAR,Spec.INPUT2,
            tpl="settings put global {v1} {v2}; settings get global {v1}",
            hint1="键名", hint2="值"))
        // An empty second input picks the read branch. With v1 foo and v2 empty, [ -z "" ] is true
        // and only settings get secure foo runs; any value writes it, then reads it back. The
        // quotes around {v2} keep the test valid when it is empty.
        add(Spec("PRV-32","安全设置读写","settings get/put secure",I_SHIELD,Spec.INPUT2,
            tpl="if [ -z \"{v2}\" ]; then settings get secure {v1}; else settings put secure {v1} {v2}; settings get secure {v1}; fi",
            hint1="键名，如 enabled_accessibility_services", hint2="留空=只读，填值=写入"))
        // Same read-or-write switch as PRV-32, applied to the system table.
        add(Spec("PRV-33","系统设置读写","settings get/put system",I_GEAR,Spec.INPUT2,
            tpl="if [ -z \"{v2}\" ]; then settings get system {v1}; else settings put system {v1} {v2}; settings get system {v1}; fi",
            hint1="键名，如 screen_brightness", hint2="留空=只读"))
        // Brightness mode 0 is manual. Setting it first keeps automatic brightness from replacing
        // the typed level, which the last command then echoes.
        add(Spec("PRV-34","强制亮度","settings put system screen_brightness",I_DISP,Spec.INPUT,
            tpl="settings put system screen_brightness_mode 0; settings put system screen_brightness {v}; settings get system screen_brightness",
            hint1="0-255，如 128"))
        // The value is in milliseconds, so 60000 ms / 1000 = 60 seconds.
        add(Spec("PRV-35","屏幕超时","改息屏时间（毫秒）",I_DISP,Spec.INPUT,
            tpl="settings put system screen_off_timeout {v}; settings get system screen_off_timeout",
            hint1="如 60000 = 1 分钟"))
        // Takes comma-separated slot names; an empty input writes an empty list, which clears it.
        add(Spec("PRV-36","状态栏图标","icon_blacklist 隐藏图标",I_DISP,Spec.INPUT,
            tpl="settings put secure icon_blacklist \"{v}\"; settings get secure icon_blacklist",
            hint1="如 bluetooth,volume，留空=清空",
            foot="常用值：rotate, headset, bluetooth, alarm_clock, volume, wifi。"))
        // Type 4: presets is a list of label-to-command pairs. Each setting preset loops over the
        // same three global keys and writes one value, so 0 turns all three animation scales off
        // at once. The last pair only prints "key = value" for each key.
        add(Spec("PRV-37","动画缩放","三项动画一键设值",I_DISP,Spec.BUTTONS,
            presets=listOf(
                "关闭" to "for k in window_animation_scale transition_animation_scale animator_duration_scale; do settings put global \$k 0; done; echo done",
                "0.5x" to "for k in window_animation_scale transition_animation_scale animator_duration_scale; do settings put global \$k 0.5; done; echo done",
                "1x" to "for k in window_animation_scale transition_animation_scale animator_duration_scale; do settings put global \$k 1; done; echo done",
                "读当前" to "for k in window_animation_scale transition_animation_scale animator_duration_scale; do echo \"\$k = \$(settings get global \$k)\"; done")))
        // || runs ifconfig only when ip exits non-zero, for example when ip is missing.
        add(Spec("PRV-38","网络接口","ip addr 全量",I_NET,Spec.READ,
            cmd="ip addr 2>/dev/null || ifconfig"))
        add(Spec("PRV-39","路由表","ip route",I_NET,Spec.READ,
            cmd="ip route 2>/dev/null"))
        add(Spec("PRV-40","活动连接","ss -tan / netstat -an",I_NET,Spec.READ,
            cmd="{ ss -tan 2>/dev/null || netstat -an 2>/dev/null; } | head -40"))
        // Type 3: cmd reads the current flag and tpl flips it. Any value other than the string 1
        // counts as off, so a missing setting (printed as null) becomes 1 and echoes on, while 1
        // becomes 0 and echoes off.
        add(Spec("PRV-41","无线调试","adb_wifi_enabled 开关",I_NET,Spec.TOGGLE,
            cmd="settings get global adb_wifi_enabled",
            tpl="v=\$(settings get global adb_wifi_enabled); if [ \"\$v\" = \"1\" ]; then settings put global adb_wifi_enabled 0; echo off; else settings put global adb_wifi_enabled 1; echo on; fi"))
        // adbd is stopped and started so it rereads service.adb.tcp.port; the final getprop shows
        // the stored port.
        add(Spec("PRV-42","ADB TCP 端口","改 5555 端口并重启 adbd",I_NET,Spec.INPUT,
            tpl="setprop service.adb.tcp.port {v}; stop adbd; start adbd; getprop service.adb.tcp.port",
            hint1="如 5555",foot="重启后失效，需要重新设置。"))
        // The status preset greps dumpsys wifi case-insensitively for the line containing "Wi-Fi
        // is", keeping at most two matches.
        add(Spec("PRV-43","WiFi 开关","svc wifi",I_NET,Spec.BUTTONS,
            presets=listOf("开" to "svc wifi enable; echo enabled",
                "关" to "svc wifi disable; echo disabled",
                "状态" to "dumpsys wifi | grep -i 'Wi-Fi is' | head -2")))
        add(Spec("PRV-44","蓝牙开关","svc bluetooth",I_NET,Spec.BUTTONS,
            presets=listOf("开" to "svc bluetooth enable; echo enabled",
                "关" to "svc bluetooth disable; echo disabled",
                "状态" to "settings get global bluetooth_on")))
        // Same flip logic as PRV-41, applied to airplane_mode_on. Only the setting is written,
        // which is why the foot note is there.
        add(Spec("PRV-45","飞行模式","airplane_mode_on 翻转",I_NET,Spec.TOGGLE,
            cmd="settings get global airplane_mode_on",
            tpl="v=\$(settings get global airplane_mode_on); if [ \"\$v\" = \"1\" ]; then settings put global airplane_mode_on 0; echo off; else settings put global airplane_mode_on 1; echo on; fi",
            foot="只改标志位，部分系统还要重启界面才生效。"))
        // Writes the proxy string, or :0 (no host) for an empty input, which turns the proxy off,
        // then reads it back so the stored value is visible.
        add(Spec("PRV-46","网络代理","http_proxy 全局代理",I_NET,Spec.INPUT,
            tpl="if [ -z \"{v}\" ]; then settings put global http_proxy :0; else settings put global http_proxy {v}; fi; settings get global http_proxy",
            hint1="host:port，留空=关闭"))
        // ss -t limits output to TCP, -l to listening sockets, -n keeps ports numeric and -p adds
        // owning processes where allowed.
        add(Spec("PRV-47","抓包端口","看当前代理与端口占用",I_NET,Spec.READ,
            cmd="settings get global http_proxy; ss -tlnp 2>/dev/null | head -20"))
        // Falls back to the /system copy only when the first cat fails; neither branch writes
        // anything.
        add(Spec("PRV-48","hosts 文件","读 /etc/hosts",I_CODE,Spec.READ,
            cmd="cat /etc/hosts 2>/dev/null || cat /system/etc/hosts",
            foot="改 hosts 要 remount 后写入，风险较高，这里只读。"))
        // -A3 keeps three lines after each softap match, so details on the following lines survive
        // the grep.
        add(Spec("PRV-49","热点状态","softap 与客户端",I_NET,Spec.READ,
            cmd="dumpsys wifi | grep -iA3 softap | head -25"))
        // -A lists all processes, and -o limits the columns to PID, PPID and NAME so each parent
        // can be traced.
        add(Spec("PRV-50","进程树","PID / PPID / NAME",I_PROC,Spec.READ,
            cmd="ps -A -o PID,PPID,NAME | head -60"))
        // -i with -E matches any line mentioning wake, screen or mWakefulness, regardless of case.
        add(Spec("PRV-51","唤醒锁","谁在阻止休眠",I_BAT,Spec.READ,
            cmd="dumpsys power | grep -iE 'wake|screen|mWakefulness' | head -25"))
        // The regex keeps only lines made of optional spaces, a number, a colon and a space.
        add(Spec("PRV-52","输入设备","触摸 / 按键设备列表",I_DEV,Spec.READ,
            cmd="dumpsys input | grep -E '^ *[0-9]+: ' | head -20"))
        add(Spec("PRV-53","崩溃日志","dropbox 最近记录",I_TERM,Spec.READ,
            cmd="dumpsys dropbox --print 2>/dev/null | tail -60"))
        add(Spec("PRV-54","ANR 追踪","/data/anr/traces.txt",I_TERM,Spec.READ,
            cmd="{ cat /data/anr/traces.txt 2>/dev/null || echo '无权限或文件不存在'; } | head -60"))
        add(Spec("PRV-55","通知快照","dumpsys notification",I_TERM,Spec.READ,
            cmd="dumpsys notification --noredact 2>/dev/null | head -50"))
        // echo -n omits the newline, so each wc -l count lands on its label's line, e.g. total:
        // 312. -s and -3 split system packages from third-party ones.
        add(Spec("PRV-56","包数量统计","系统包 / 三方包",I_APK,Spec.READ,
            cmd="echo -n 'total: '; pm list packages | wc -l; echo -n 'system: '; pm list packages -s | wc -l; echo -n 'third: '; pm list packages -3 | wc -l"))
        // {v1} is reused so the grant and the read-back dump target the same package, and the grep
        // shows the permission name with two lines of context.
        add(Spec("PRV-57","权限授予","pm grant（危险权限）",I_SHIELD,Spec.INPUT2,
            tpl="pm grant {v1} {v2}; dumpsys package {v1} | grep -A2 '{v2}' | head -5",
            hint1="包名", hint2="权限，如 android.permission.CAMERA",
            foot="只能授运行时权限，signature 级会失败。"))
        add(Spec("PRV-58","权限撤销","pm revoke",I_SHIELD,Spec.INPUT2,
            tpl="pm revoke {v1} {v2}; echo revoked",
            hint1="包名", hint2="权限"))
        // An empty second input disables the whole package; otherwise pkg/cls targets one
        // component. For example, com.example.app and .Receiver give pm disable
        // com.example.app/.Receiver.
        add(Spec("PRV-59","组件禁用","pm disable pkg/cls",I_FREEZE,Spec.INPUT2,
            tpl="if [ -z \"{v2}\" ]; then pm disable {v1}; else pm disable {v1}/{v2}; fi; echo done",
            hint1="包名", hint2="可选：完整组件名"))
        add(Spec("PRV-60","组件启用","pm enable pkg/cls",I_FREEZE,Spec.INPUT2,
            tpl="if [ -z \"{v2}\" ]; then pm enable {v1}; else pm enable {v1}/{v2}; fi; echo done",
            hint1="包名", hint2="可选：完整组件名"))
        // trim-caches takes a target amount of free space (1024M, 4096M); the third preset shows
        // /data usage afterwards.
        add(Spec("PRV-61","清理缓存","pm trim-caches",I_DISK,Spec.BUTTONS,
            presets=listOf("清 1GB" to "pm trim-caches 1024M; echo done",
                "清 4GB" to "pm trim-caches 4096M; echo done",
                "剩余空间" to "df -h /data | tail -2")))
        // -k keeps the app's data and --user 0 limits removal to user 0, which lets PRV-96 restore
        // it with install-existing. 2>&1 folds errors into the output.
        add(Spec("PRV-62","系统应用卸载","pm uninstall --user 0",I_UNINST,Spec.INPUT,
            tpl="pm uninstall -k --user 0 {v} 2>&1",
            hint1="包名，如 com.miui.video",
            foot="只对当前用户移除，可 install-existing 恢复；卸错系统包可能开不了机。"))
        add(Spec("PRV-63","应用路径","pm path 看安装位置",I_APK,Spec.INPUT,
            tpl="pm path {v}", hint1="包名"))
        add(Spec("PRV-64","电池优化白名单","deviceidle whitelist",I_BAT,Spec.BUTTONS,
            presets=listOf("查看" to "dumpsys deviceidle whitelist | head -30",
                "加入（改命令）" to "dumpsys deviceidle whitelist | head -5",
                "重置" to "dumpsys deviceidle whitelist reset; echo reset")))
        // {v} is used twice: the package is moved to the active bucket, then its bucket is read
        // back.
        add(Spec("PRV-65","待机桶","am set-standby-bucket",I_BAT,Spec.INPUT,
            tpl="am set-standby-bucket {v} active; am get-standby-bucket {v}",
            hint1="包名（设为 active）"))
        // force-idle pushes the device into doze and unforce releases it. The status preset greps
        // both the deep (mState) and light (mLightState) doze states.
        add(Spec("PRV-66","强制待机","deviceidle force-idle",I_BAT,Spec.BUTTONS,
            presets=listOf("进入 doze" to "dumpsys deviceidle force-idle; echo forced",
                "退出 doze" to "dumpsys deviceidle unforce; echo unforced",
                "看状态" to "dumpsys deviceidle | grep -E 'mState|mLightState' | head -5")))
        // The first preset remounts / and then /system read-write, hiding errors from /system, and
        // greps mount for those two mount points to show their flags. The second preset remounts /
        // read-only.
        add(Spec("PRV-67","分区 remount","改 / 与 /system 为读写",I_DISK,Spec.BUTTONS,
            presets=listOf("remount" to "mount -o rw,remount /; mount -o rw,remount /system 2>/dev/null; mount | grep -E ' / | /system '",
                "只读恢复" to "mount -o ro,remount / 2>/dev/null; echo done"),
            foot="Android 10+ 动态分区基本 remount 不了，会返回 read-only。"))
        // The whole chmod argument list goes in the first box, e.g. 755 /data/local/tmp/x. ls -l
        // receives the same text, so 755 is treated as a path; its error is discarded, leaving
        // only the file's listing.
        add(Spec("PRV-68","chmod","改权限位",I_CODE,Spec.INPUT2,
            tpl="chmod {v1}; ls -l {v1} 2>/dev/null | head -3",
            hint1="755 /data/local/tmp/x", hint2="（此框不用，权限写左边）"))
        // Same single-box pattern as PRV-68. ls -ln shows numeric uid:gid, so an input such as 0:0
        // can be checked directly.
        add(Spec("PRV-69","chown","改属主",I_CODE,Spec.INPUT2,
            tpl="chown {v1}; ls -ln {v1} 2>/dev/null | head -3",
            hint1="0:0 /data/local/tmp/x", hint2="（此框不用）"))
        // mkdir -p makes sure the folder exists. The file name uses the time of day, so a shot at
        // 21:30:00 becomes geekbox_213000.png, and the path is echoed.
        add(Spec("PRV-70","截图到相册","screencap 存 PNG",I_DISP,Spec.BUTTONS,
            presets=listOf("截图" to "d=/sdcard/Pictures; mkdir -p \$d; f=\$d/geekbox_\$(date +%H%M%S).png; screencap -p \$f; echo \$f",
                "最近的图" to "ls -t /sdcard/Pictures/geekbox_*.png 2>/dev/null | head -5")))
        // screenrecord blocks until --time-limit 10 expires, so the path is echoed about ten
        // seconds later; file naming follows PRV-70.
        add(Spec("PRV-71","录屏 10 秒","screenrecord 存 MP4",I_DISP,Spec.BUTTONS,
            presets=listOf("开始录制" to "d=/sdcard/Movies; mkdir -p \$d; f=\$d/geekbox_\$(date +%H%M%S).mp4; screenrecord --time-limit 10 \$f; echo \$f",
                "已有录像" to "ls -t /sdcard/Movies/geekbox_*.mp4 2>/dev/null | head -5"),
            foot="10 秒上限，跑完才会返回，别关页面。"))
        // auto_time is set to 0 first so network time does not overwrite the manual value. date
        // then sets the time from input in the hint's yyyyMMdd.HHmmss layout and prints the
        // result.
        add(Spec("PRV-72","系统时间","关闭自动时间后手动设",I_GEAR,Spec.INPUT,
            tpl="settings put global auto_time 0; date {v}; date",
            hint1="yyyyMMdd.HHmmss，如 20261209.213000",
            foot="格式不对会直接报错，不会改坏系统。"))
        // The persist. prefix keeps the property across reboots; getprop echoes the stored zone.
        add(Spec("PRV-73","时区","persist.sys.timezone",I_GEAR,Spec.INPUT,
            tpl="setprop persist.sys.timezone {v}; getprop persist.sys.timezone",
            hint1="如 Asia/Shanghai"))
        // Same persist.-prefixed write-and-read pattern as PRV-73, applied to the locale.
        add(Spec("PRV-74","系统语言","persist.sys.locale",I_GEAR,Spec.INPUT,
            tpl="setprop persist.sys.locale {v}; getprop persist.sys.locale",
            hint1="如 zh-CN / en-US",
            foot="改完要重启才整体生效，建议先记下原值。"))
        // Only the second input decides the branch: empty reads net.hostname, any value sets it
        // and reads it back.
        add(Spec("PRV-75","主机名","net.hostname",I_GEAR,Spec.INPUT2,
            tpl="if [ -z \"{v2}\" ]; then getprop net.hostname; else setprop net.hostname {v2}; getprop net.hostname; fi",
            hint1="留空=只读", hint2="新主机名"))
        // Tries each GPU clock file in turn, hiding errors for files the device lacks, then prints
        // --- so the output is never empty.
        add(Spec("PRV-76","GPU 频率","高通 / Mali 当前频率",I_PROC,Spec.READ,
            cmd="cat /sys/class/kgsl/kgsl-3d0/gpuclk 2>/dev/null; cat /sys/class/kgsl/kgsl-3d0/devfreq/cur_freq 2>/dev/null; cat /sys/class/misc/mali0/device/clock 2>/dev/null; echo ---"))
        add(Spec("PRV-77","电源状态","供电来源 / 屏幕 / 唤醒",I_BAT,Spec.READ,
            cmd="dumpsys power | grep -iE 'plugType|mBattery|Display Power|mScreenOn' | head -12"))
        // stayon true keeps the screen on while the device is powered, and false clears that.
        add(Spec("PRV-78","屏幕常亮","svc power stayon",I_DISP,Spec.BUTTONS,
            presets=listOf("充电时常亮" to "svc power stayon true; echo true",
                "关闭" to "svc power stayon false; echo false",
                "看状态" to "dumpsys power | grep -i 'mStayOn' | head -3")))
        // Same flip pattern as PRV-41, applied to a system-table setting.
        add(Spec("PRV-79","震动反馈","haptic_feedback_enabled",I_DEV,Spec.TOGGLE,
            cmd="settings get system haptic_feedback_enabled",
            tpl="v=\$(settings get system haptic_feedback_enabled); if [ \"\$v\" = \"1\" ]; then settings put system haptic_feedback_enabled 0; echo off; else settings put system haptic_feedback_enabled 1; echo on; fi"))
        add(Spec("PRV-80","触摸提示音","sound_effects_enabled",I_DEV,Spec.TOGGLE,
            cmd="settings get system sound_effects_enabled",
            tpl="v=\$(settings get system sound_effects_enabled); if [ \"\$v\" = \"1\" ]; then settings put system sound_effects_enabled 0; echo off; else settings put system sound_effects_enabled 1; echo on; fi"))
        // Same flip, but it echoes locked or auto, since 1 means rotation follows the
        // accelerometer.
        add(Spec("PRV-81","自动旋转","accelerometer_rotation",I_DISP,Spec.TOGGLE,
            cmd="settings get system accelerometer_rotation",
            tpl="v=\$(settings get system accelerometer_rotation); if [ \"\$v\" = \"1\" ]; then settings put system accelerometer_rotation 0; echo locked; else settings put system accelerometer_rotation 1; echo auto; fi"))
        add(Spec("PRV-82","开发者选项","development_settings_enabled",I_GEAR,Spec.TOGGLE,
            cmd="settings get global development_settings_enabled",
            tpl="v=\$(settings get global development_settings_enabled); if [ \"\$v\" = \"1\" ]; then settings put global development_settings_enabled 0; echo off; else settings put global development_settings_enabled 1; echo on; fi"))
        // setprop changes the property. The service call after it has its output suppressed, and
        // the echoed word reports the chosen state.
        add(Spec("PRV-83","布局边界","debug.layout 显示控件框",I_CODE,Spec.BUTTONS,
            presets=listOf("开" to "setprop debug.layout true; service call activity 1599295570 >/dev/null 2>&1; echo on",
                "关" to "setprop debug.layout false; service call activity 1599295570 >/dev/null 2>&1; echo off")))
        // Each preset sets night mode, then runs cmd uimode night with no argument to print the
        // resulting mode.
        add(Spec("PRV-84","强制深色","cmd uimode night",I_DISP,Spec.BUTTONS,
            presets=listOf("开启" to "cmd uimode night yes; cmd uimode night",
                "关闭" to "cmd uimode night no; cmd uimode night",
                "跟随系统" to "cmd uimode night auto; cmd uimode night")))
        // font_scale is a multiplier, so 1.15 enlarges text by 15% and 1.0 is the default.
        add(Spec("PRV-85","字体缩放","font_scale 全局字号",I_DISP,Spec.INPUT,
            tpl="settings put system font_scale {v}; settings get system font_scale",
            hint1="0.85 ~ 1.3，如 1.15",
            foot="调太大会导致部分界面错位，改回 1.0 即恢复。"))
        // Flip pattern of PRV-41, applied to a secure-table setting.
        add(Spec("PRV-86","电量百分比","状态栏数字电量",I_BAT,Spec.TOGGLE,
            cmd="settings get secure status_bar_show_battery_percent",
            tpl="v=\$(settings get secure status_bar_show_battery_percent); if [ \"\$v\" = \"1\" ]; then settings put secure status_bar_show_battery_percent 0; echo off; else settings put secure status_bar_show_battery_percent 1; echo on; fi"))
        // Same flip, applied to clock_seconds in the secure table.
        add(Spec("PRV-87","时钟带秒","clock_seconds",I_GEAR,Spec.TOGGLE,
            cmd="settings get secure clock_seconds",
            tpl="v=\$(settings get secure clock_seconds); if [ \"\$v\" = \"1\" ]; then settings put secure clock_seconds 0; echo off; else settings put secure clock_seconds 1; echo on; fi"))
        // The on preset enables the daltonizer and sets its mode to 0, which the label calls
        // grayscale. Off clears only the enable flag and leaves the mode value in place.
        add(Spec("PRV-88","色盲滤镜","daltonizer 开关",I_DISP,Spec.BUTTONS,
            presets=listOf("开灰度" to "settings put secure accessibility_display_daltonizer_enabled 1; settings put secure accessibility_display_daltonizer 0; echo on",
                "关" to "settings put secure accessibility_display_daltonizer_enabled 0; echo off",
                "看状态" to "settings get secure accessibility_display_daltonizer_enabled")))
        add(Spec("PRV-89","WiFi 扫描结果","周边 AP 列表",I_NET,Spec.READ,
            cmd="{ cmd wifi list-scan-results 2>/dev/null || dumpsys wifi | grep -E 'SSID' | head -15; } | head -25"))
        add(Spec("PRV-90","端口监听","ss -tuln",I_NET,Spec.READ,
            cmd="{ ss -tuln 2>/dev/null || netstat -tuln 2>/dev/null; } | head -30"))
        // The gateway preset takes the third field of the first default route line (default via G
        // dev wlan0 gives G). awk exits after that line, and ping -c 2 -W 2 sends two probes,
        // waiting up to 2 seconds for each.
        add(Spec("PRV-91","连通性测试","ping 223.5.5.5",I_NET,Spec.BUTTONS,
            presets=listOf("ping x3" to "ping -c 3 -W 2 223.5.5.5",
                "ping 网关" to "ip route | grep default | head -1; g=\$(ip route | awk '/default/ {print \$3; exit}'); ping -c 2 -W 2 \$g",
                "DNS 记录" to "getprop | grep -E 'net\\.dns' | head -6")))
        add(Spec("PRV-92","蓝牙设备","已配对 / 已连接",I_NET,Spec.READ,
            cmd="dumpsys bluetooth_manager | grep -iE 'Bonded|Connected|Device=' | head -20"))
        add(Spec("PRV-93","充电统计","batterystats 概览",I_BAT,Spec.READ,
            cmd="dumpsys batterystats --charged 2>/dev/null | head -40"))
        // pm list packages runs twice: once piped to wc -l for the count, and once for the first
        // 25 names.
        add(Spec("PRV-94","已停用应用","pm list packages -d",I_FREEZE,Spec.READ,
            cmd="echo -n 'disabled: '; pm list packages -d | wc -l; pm list packages -d | head -25"))
        // -u also lists uninstalled packages whose data was kept, such as those PRV-62 removed
        // with -k.
        add(Spec("PRV-95","保留数据应用","pm list packages -u",I_APK,Spec.READ,
            cmd="echo -n 'count: '; pm list packages -u | wc -l; pm list packages -u | head -20"))
        // Reinstalls a package that is still present on the system, reversing PRV-62.
        add(Spec("PRV-96","恢复被删应用","install-existing",I_APK,Spec.INPUT,
            tpl="pm install-existing {v} 2>&1",
            hint1="包名，如 com.miui.video"))
        // pm clear wipes the package's data; no read-back follows.
        add(Spec("PRV-97","应用数据清理","pm clear",I_DISK,Spec.INPUT,
            tpl="pm clear {v}",
            hint1="包名（会清空该应用全部数据）",
            foot="不可恢复，账号 / 存档一起没，确认再点。"))
        // grep -c prints only the number of NotificationRecord lines, followed by up to 15 pkg=
        // lines.
        add(Spec("PRV-98","通知渠道统计","每应用通知数量",I_TERM,Spec.READ,
            cmd="dumpsys notification 2>/dev/null | grep -c 'NotificationRecord'; dumpsys notification --noredact 2>/dev/null | grep 'pkg=' | head -15"))
        add(Spec("PRV-99","系统崩溃计数","dropbox 条目类型统计",I_TERM,Spec.READ,
            cmd="dumpsys dropbox 2>/dev/null | head -25"))
        // The loop runs while i < 8, so i takes the values 0 to 7. That gives eight loadavg lines
        // about a second apart, roughly 8 seconds in all, and nothing adds load.
        add(Spec("PRV-100","全天候压测","CPU 满载 8 秒看降频",I_PROC,Spec.BUTTONS,
            presets=listOf("开始压测" to "i=0; while [ \$i -lt 8 ]; do cat /proc/loadavg; sleep 1; i=\$((i+1)); done",
                "当前负载" to "cat /proc/loadavg; uptime"),
            foot="只读负载，不主动烧 CPU；用来观察系统当前压力。"))

        // SYS- codes continue after SYS-01 to SYS-09, the fixed system modules in mods(). These
        // are the only specs that land in the SYSTEM group.
        add(Spec("SYS-10","显示参数","分辨率 / 密度 / 刷新率 / HDR",I_DISP,Spec.READ,
            cmd="wm size; wm density; dumpsys display | grep -E 'fps|refresh|hdr' | head -8"))
        add(Spec("SYS-11","传感器清单","sensorservice 全量",I_DEV,Spec.READ,
            cmd="dumpsys sensorservice | head -40"))
    }

    /**
     * Adds the same object to both list and index and returns it; init ignores the return value.
     */
    private fun add(s: Spec): Spec { list.add(s); index[s.code] = s; return s }
    /**
     * Returns null when no spec was registered under code; lookup is an exact, case-sensitive
     * match.
     */
    fun find(code: String) = index[code]

    /** 首页模块布局 */
    fun mods(): List<Pair<String, List<Mod>>> {
        // Every call builds new mutable lists, so each caller gets its own layout.
        val priv = mutableListOf<Mod>()
        val sys = mutableListOf<Mod>()
        val util = mutableListOf<Mod>()

        // —— 特权模块 ——
        priv.add(Mod("PRV-01","冻结管理","pm disable-user 冻结应用", I_FREEZE, FreezeActivity::class.java, key = "", requiresAdb = true))
        // Fixed privileged modules open dedicated activities with an empty key and requiresAdb set
        // to true.
        priv.add(Mod("PRV-02","静默卸载","卸载 / 恢复当前用户", I_UNINST, UninstallActivity::class.java, key = "", requiresAdb = true))
        priv.add(Mod("PRV-03","权限管理","appops 逐项放行 / 拦截", I_SHIELD, AppOpsActivity::class.java, key = "", requiresAdb = true))
        priv.add(Mod("PRV-04","分辨率密度","wm size / wm density", I_DISP, DisplayActivity::class.java, key = "", requiresAdb = true))
        priv.add(Mod("PRV-05","电池伪装","dumpsys battery set", I_BAT, SpoofActivity::class.java, key = "", requiresAdb = true))
        priv.add(Mod("PRV-06","系统设置","动画 / 无线调试 / 自动时间", I_GEAR, SysSetActivity::class.java, key = "", requiresAdb = true))
        priv.add(Mod("PRV-07","进程管理","ps 排序 + 强杀", I_PROC, ProcActivity::class.java, key = "", requiresAdb = true))
        priv.add(Mod("PRV-08","命令终端","ADB shell 直连", I_TERM, TerminalActivity::class.java, key = "", requiresAdb = true))
        // 详情项（每项可点开子页面）
        for (s in list) {
            // The code prefix alone decides the group, so every PRV- spec, PRV-100 included,
            // follows the eight fixed entries in registration order.
            if (s.code.startsWith("PRV-")) {
                // The spec code doubles as the key, the same string find() accepts; requiresAdb is
                // true here as well.
                priv.add(Mod(s.code, s.name, s.desc, s.icon, SpecActivity::class.java, s.code, requiresAdb = true))
            }
        }

        // —— 系统模块 ——
        sys.add(Mod("SYS-01","设备信息","型号 · SoC · 屏幕 · 时长", I_DEV, DeviceActivity::class.java))
        // System modules pass neither key nor requiresAdb, so they rely on Mod's defaults.
        sys.add(Mod("SYS-02","应用管理","列表 · 详情 · 提取 APK", R.drawable.ic_apps, AppsActivity::class.java))
        sys.add(Mod("SYS-03","安装包分析","解析包名 / 权限 / 签名", I_APK, ApkActivity::class.java))
        sys.add(Mod("SYS-04","电池状态","电量 · 温度 · 电压 · 健康", I_BAT, BatteryActivity::class.java))
        sys.add(Mod("SYS-05","网络信息","SSID · IP · 网关 · DNS", I_NET, NetActivity::class.java))
        sys.add(Mod("SYS-06","传感器","加速度 · 磁场 · 光线", R.drawable.ic_sensor, SensorActivity::class.java))
        sys.add(Mod("SYS-07","手电筒","闪光灯 / 爆闪", R.drawable.ic_torch, TorchActivity::class.java))
        sys.add(Mod("SYS-08","相机","系统相机取景", R.drawable.ic_camera, CameraActivity::class.java))
        sys.add(Mod("SYS-09","存储空间","各分区占用 / 剩余", I_DISK, StorageActivity::class.java))
        // SYS-10 / SYS-11 可点开子页面
        for (s in list) {
            // Only SYS-10 and SYS-11 match, and they follow the nine fixed system modules.
            if (s.code.startsWith("SYS-")) {
                // Unlike the privileged loop, this call passes no requiresAdb argument.
                sys.add(Mod(s.code, s.name, s.desc, s.icon, SpecActivity::class.java, s.code))
            }
        }

        // —— 工具 ——
        util.add(Mod("UTL-01","二维码生成","文本 / 链接转码", R.drawable.ic_qr, QrActivity::class.java))
        util.add(Mod("UTL-02","二维码识别","从相册图片解码", R.drawable.ic_scan, QrScanActivity::class.java))
        util.add(Mod("UTL-03","编码工具","Base64 · Hex · 摘要", I_CODE, CodeActivity::class.java))
        util.add(Mod("UTL-04","剪贴板","读写与清空", R.drawable.ic_clip, ClipActivity::class.java))
        util.add(Mod("UTL-05","屏幕检测","纯色查坏点", R.drawable.ic_check_box, TestActivity::class.java, key = "color"))
        util.add(Mod("UTL-06","文件校验","算 MD5 / SHA 指纹", I_HASH, HashActivity::class.java))
        util.add(Mod("UTL-07","密码生成","SecureRandom 强随机", I_KEY, PassActivity::class.java))
        util.add(Mod("UTL-08","幸运抽奖","20 积分一次", R.drawable.ic_star, LotteryActivity::class.java))
        util.add(Mod("UTL-09","关于","版本 · 构建 · 组件", R.drawable.ic_info, AboutActivity::class.java))
        // ── 文本编码与解码 ──
        util.add(Mod("TXT-01","Base64 编码","文本转 Base64", I_CODE, TextLabActivity::class.java, key = "b64e"))
        // TXT entries all open TextLabActivity and differ only by label and key string.
        util.add(Mod("TXT-02","Base64 解码","Base64 还原文本", I_CODE, TextLabActivity::class.java, key = "b64d"))
        util.add(Mod("TXT-03","文本转 Hex","逐字节十六进制", I_HASH, TextLabActivity::class.java, key = "hex"))
        util.add(Mod("TXT-04","Hex 转文本","十六进制还原", I_HASH, TextLabActivity::class.java, key = "unhex"))
        util.add(Mod("TXT-05","URL 编码","百分号转义", I_CODE, TextLabActivity::class.java, key = "url"))
        util.add(Mod("TXT-06","URL 解码","还原百分号转义", I_CODE, TextLabActivity::class.java, key = "unurl"))
        util.add(Mod("TXT-07","文本转二进制","每字节 8 位", I_CODE, TextLabActivity::class.java, key = "bin"))
        // ── 哈希指纹 ──
        util.add(Mod("TXT-08","MD5 摘要","32 位指纹", I_HASH, TextLabActivity::class.java, key = "md5"))
        util.add(Mod("TXT-09","SHA1 摘要","40 位指纹", I_HASH, TextLabActivity::class.java, key = "sha1"))
        util.add(Mod("TXT-10","SHA256 摘要","64 位指纹", I_HASH, TextLabActivity::class.java, key = "sha256"))
        // ── 文本变换 ──
        util.add(Mod("TXT-11","转大写","ASCII 大写化", I_CODE, TextLabActivity::class.java, key = "upper"))
        util.add(Mod("TXT-12","转小写","ASCII 小写化", I_CODE, TextLabActivity::class.java, key = "lower"))
        util.add(Mod("TXT-13","反转文本","倒序排列", I_CODE, TextLabActivity::class.java, key = "rev"))
        util.add(Mod("TXT-14","文本统计","字数 / 行数 / 字节", I_TERM, TextLabActivity::class.java, key = "count"))
        // ── 实用生成器 ──
        util.add(Mod("TXT-15","UUID 生成","随机唯一标识", I_KEY, TextLabActivity::class.java, key = "uuid"))
        util.add(Mod("TXT-16","摩斯电码","字母数字转点划", I_CODE, TextLabActivity::class.java, key = "morse"))
        util.add(Mod("TXT-17","凯撒位移","字母 +3 位移", I_KEY, TextLabActivity::class.java, key = "caesar"))
        util.add(Mod("TXT-18","ROT13","13 位对换", I_KEY, TextLabActivity::class.java, key = "rot13"))
        // ── 单位与时间换算 ──
        util.add(Mod("CALC-01","时间戳转换","秒 / 毫秒 / 日期互转", I_GEAR, ConvertActivity::class.java, key = "ts"))
        // CALC entries share ConvertActivity in the same way, told apart by key.
        util.add(Mod("CALC-02","dp / px 换算","按当前密度换算", I_DISP, ConvertActivity::class.java, key = "dp"))
        util.add(Mod("CALC-03","存储单位换算","字节 / KB / MB / GB", I_DISK, ConvertActivity::class.java, key = "size"))
        util.add(Mod("CALC-04","进制转换","2 / 8 / 10 / 16 进制", I_CODE, ConvertActivity::class.java, key = "base"))
        util.add(Mod("CALC-05","温度换算","摄氏 / 华氏 / 开尔文", I_DEV, ConvertActivity::class.java, key = "temp"))
        // ── 硬件测试 ──
        util.add(Mod("TST-01","震动测试","马达与振幅", I_DEV, TestActivity::class.java, key = "vib"))
        // TST entries share TestActivity, each with its own key.
        util.add(Mod("TST-02","扬声器测试","四档扫频", I_TERM, TestActivity::class.java, key = "tone"))
        util.add(Mod("TST-03","多点触控","最多识别 10 点", I_PROC, TestActivity::class.java, key = "touch"))
        util.add(Mod("TST-04","帧率检测","实时刷新率", I_DISP, TestActivity::class.java, key = "fps"))
        util.add(Mod("TST-05","屏幕检测","纯色查坏点", I_DISP, TestActivity::class.java, key = "color"))
        util.add(Mod("TST-06","麦克风测试","实时电平", I_DEV, TestActivity::class.java, key = "mic"))

        // The group labels are fixed in this order, and the TXT, CALC and TST entries all sit
        // under UTILITY with the UTL ones.
        return listOf("PRIVILEGE" to priv, "SYSTEM" to sys, "UTILITY" to util)
    }
}
