/*
 * Builds one hardware test page, chosen by the "mode" intent extra, and build() hands off to the
 * matching builder, which fills the page through the inherited note, addCard and content helpers.
 * The vibration and tone tests call system services straight from button handlers. The touch and
 * colour tests each add one custom view that takes the leftover height. The fps test reposts a
 * per-frame callback over a 200-row list, and the mic test runs an AudioRecord read loop on a
 * worker thread that posts levels to the UI thread. The fields tone, fpsRunning and rec hold what
 * onDestroy must stop or release.
 */
package com.sydalor.geekbox

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView

/** 硬件测试中心：振动 / 扬声器 / 屏幕 / 多点触控 / 帧率 / 麦克风 */
class TestActivity : BaseActivity() {

    /**
     * Read from the intent on every access; a missing extra falls back to the vibration test.
     */
    private val mode: String get() = intent.getStringExtra("mode") ?: "vib"
    /**
     * An unknown mode gets this generic title, and build() adds nothing for it.
     */
    override val pageTitle: String get() = when (mode) {
        "vib" -> "震动测试"; "tone" -> "扬声器测试"; "color" -> "屏幕检测"
        "touch" -> "多点触控"; "fps" -> "帧率检测"; "mic" -> "麦克风测试"
        else -> "硬件测试"
    }
    override val pageCode = "TEST"
    /**
     * touch() and color() give their views height 0 and weight 1, so those views get their size
     * only from the content layout's leftover space.
     */
    override val scrollable get() = mode != "touch" && mode != "color" // 触控/纯色块需要独占全屏

    /**
     * Every branch returns Unit; the else branch leaves the page without test widgets.
     */
    override fun build() = when (mode) {
        "vib" -> vib()
        "tone" -> toneTest()
        "color" -> color()
        "touch" -> touch()
        "fps" -> fps()
        "mic" -> mic()
        else -> {}
    }

    // ── 振动测试 ──
    private fun vib() {
        val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        note("检查马达是否正常。长时间震动会耗电，测完点停止。")
        addCard().run {
            // The answer comes from the API level alone (26 or higher), the level where
            // VibrationEffect exists, not from querying the motor.
            addView(Ui.kv(this@TestActivity, "支持振幅控制",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) "是" else "否"))
            divider()
            addView(Ui.kv(this@TestActivity, "是否有震动器", if (vib.hasVibrator()) "有" else "没有"))
            addView(Ui.row(this@TestActivity).apply {
                addView(Ui.btn(this@TestActivity, "短震 80ms") {
                    // The single-duration vibrate call is used on every API level, so no version
                    // branch is needed here.
                    vib.vibrate(80)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.btn(this@TestActivity, "长震 800ms", false) {
                    vib.vibrate(800)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(this@TestActivity, 8f) })
            }, Ui.matchWrap().apply { topMargin = Ui.dp(this@TestActivity, 10f) })
            addView(Ui.btn(this@TestActivity, "心跳节奏", false) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Timings alternate off/on in ms, starting with a wait: 0 off, 90 on, 120 off,
                    // 220 on, 200 off, 90 on, 720 ms in total; repeat index -1 plays it once.
                    vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 90, 120, 220, 200, 90), -1))
                } else @Suppress("DEPRECATION") vib.vibrate(longArrayOf(0, 90, 120, 220, 200, 90), -1)
            }, Ui.matchWrap().apply { topMargin = Ui.dp(this@TestActivity, 8f) })
            // cancel() also stops a waveform that is still running.
            addView(Ui.btn(this@TestActivity, "停止", false) { vib.cancel() },
                Ui.matchWrap().apply { topMargin = Ui.dp(this@TestActivity, 8f) })
        }
    }

    // ── 扬声器测试：播放系统提示音 ──
    private var tone: android.media.AudioTrack? = null
    private fun toneTest() {
        note("逐档点，听左右声道与高频是否正常。最后一档是 15kHz，年纪小才听得到。")
        addCard().run {
            val freqs = listOf(440 to "440Hz 标准 A", 1000 to "1kHz 中频", 4000 to "4kHz 高频",
                15000 to "15kHz 极高频")
            freqs.forEach { (hz, label) ->
                addView(Ui.btn(this@TestActivity, label, hz == 440) {
                    // The previous track is released before a new one is made, so tone never
                    // holds more than one.
                    tone?.release()
                    // 1200 ms of a sine at the labelled frequency, 16-bit little-endian mono at
                    // 44.1 kHz and 90 % of full scale; 15 kHz stays under half the sample rate.
                    val rate = 44100
                    val pcm = ByteArray(rate * 12 / 10 * 2)
                    for (i in 0 until pcm.size / 2) {
                        val v = (Math.sin(2 * Math.PI * hz * i / rate) * 0.9 * Short.MAX_VALUE).toInt()
                        pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
                    }
                    // A static track plays its buffer once and ends by itself, but stays held
                    // until the next press, Stop or onDestroy.
                    tone = android.media.AudioTrack(android.media.AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, pcm.size, android.media.AudioTrack.MODE_STATIC).apply { write(pcm, 0, pcm.size); play() }
                    Ui.toast(this@TestActivity, "播放 $hz Hz")
                }, Ui.matchWrap().apply { bottomMargin = Ui.dp(this@TestActivity, 6f) })
            }
            addView(Ui.btn(this@TestActivity, "停止播放", false) {
                // Nulling after release lets the next press and onDestroy skip the released
                // instance.
                tone?.stop(); tone?.release(); tone = null
            }, Ui.matchWrap().apply { topMargin = Ui.dp(this@TestActivity, 6f) })
        }
    }

    // ── 多点触控：画出每个手指，照出屏幕能识别几点 ──
    private inner class TouchView(c: android.content.Context) : View(c) {
        private val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            style = android.graphics.Paint.Style.STROKE; strokeWidth = px(2f)
        }
        private val fill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        /**
         * Maps pointer id to an [x, y] pair and is rebuilt from scratch on every handled event.
         */
        private val pts = HashMap<Int, FloatArray>()
        /**
         * The highest pointerCount seen during this view's life; it is never reset.
         */
        private var maxSeen = 0
        init { setBackgroundColor(android.graphics.Color.parseColor("#0A0C0F")) }
        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                    // Rebuilding from all current pointers drops fingers that have lifted. On
                    // ACTION_POINTER_UP the lifting pointer is still in this event, so it vanishes
                    // on the next event.
                    pts.clear()
                    for (i in 0 until e.pointerCount)
                        pts[e.getPointerId(i)] = floatArrayOf(e.getX(i), e.getY(i))
                    // ACTION_UP means the last finger has left, so the display drops to 0 points.
                    if (e.actionMasked == MotionEvent.ACTION_UP) pts.clear()
                    // Three fingers down, then one lifts: the current count shows 2 and maxSeen
                    // stays 3.
                    maxSeen = maxOf(maxSeen, e.pointerCount)
                    invalidate()
                }
            }
            // Returning true on ACTION_DOWN is what keeps MOVE and POINTER events coming to this
            // view.
            return true
        }
        override fun onDraw(canvas: android.graphics.Canvas) {
            super.onDraw(canvas)
            for ((id, xy) in pts) {
                // The hue follows the pointer id, so a finger keeps its colour while it stays
                // down: id 0 → 0, id 1 → 67, id 6 → 402 % 360 = 42.
                val hue = ((id * 67) % 360)
                val col = android.graphics.Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.75f, 1f))
                // The fill uses the same hue at alpha 46/255 for a translucent disc under the
                // fully opaque ring.
                p.color = col; fill.color = android.graphics.Color.HSVToColor(46, floatArrayOf(hue.toFloat(), 0.75f, 1f))
                canvas.drawCircle(xy[0], xy[1], px(46f), fill)
                canvas.drawCircle(xy[0], xy[1], px(46f), p)
                val tp = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = col; textSize = px(13f)
                }
                canvas.drawText("#$id", xy[0] - px(12f), xy[1] + px(5f), tp)
            }
            val tp = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = Ui.ACCENT; textSize = px(12f)
            }
            canvas.drawText("当前 ${pts.size} 点 · 最高 $maxSeen 点", px(16f), px(26f), tp)
            val tp2 = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = Ui.MUTED; textSize = px(11f)
            }
            // Placed relative to height, so the hint stays 20 dp above the bottom at any view
            // size.
            canvas.drawText("手指同时按住屏幕，看能不能识别到 10 点", px(16f), height - px(20f), tp2)
        }
    }
    /**
     * Converts dp to pixels; the inner views share it because they are inner classes.
     */
    private fun px(v: Float) = Ui.dp(this, v).toFloat()
    private fun touch() { content.addView(TouchView(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)) }

    // ── 帧率检测：动态重绘 + 真实滚动列表，让掉帧肉眼可见 ──
    private var fpsRunning = false
    private fun fps() {
        note("静止时应接近屏幕刷新率（60 / 90 / 120）。滚动列表时掉帧说明有卡顿。")
        val card = addCard()
        val big = Ui.mono(this, "-- fps", 34f, Ui.ACCENT)
        card.addView(big)
        val info = Ui.tv(this, "等待采样…", 11f, Ui.MUTED)
        card.addView(info, Ui.matchWrap().apply { topMargin = Ui.dp(this@TestActivity, 8f) })

        // 真实可滚动列表制造渲染压力
        val list = ListView(this)
        val data = (1..200).map { "行 $it · SydaLor GeekBox 帧率压力行 · Kotlin" }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, data)
        content.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        fpsRunning = true
        // frames counts callbacks since the last readout, last marks the window start, and t0 is
        // the test start used for elapsed time.
        var frames = 0; var last = System.nanoTime(); val t0 = last
        val frame = object : Runnable {
            override fun run() {
                // Returning without reposting ends the chain for good.
                if (!fpsRunning) return
                frames++
                val now = System.nanoTime()
                // Readouts happen once at least 1 s has passed. Example: 61 frames over 1.016 s
                // gives 61 × 1e9 / 1.016e9 ≈ 60.0 fps.
                if (now - last >= 1_000_000_000L) {
                    val fps = frames * 1e9 / (now - last)
                    big.text = String.format("%.1f fps", fps)
                    // Long division, so the elapsed time is shown in whole seconds.
                    info.text = "累计 ${(now - t0) / 1_000_000_000} 秒 · 已渲染 $frames 帧"
                    frames = 0; last = now
                }
                // postOnAnimation runs on the next display frame, so each callback counts as one
                // frame, and reposting from inside keeps the loop going.
                big.postOnAnimation(this)
            }
        }
        big.postOnAnimation(frame)
    }

    // ── 屏幕检测：轮播纯色，盯屏看有没有亮点/暗点/漏光 ──
    private inner class ColorView(c: android.content.Context) : View(c) {
        /**
         * Eight colours, paired by index with names.
         */
        private val colors = intArrayOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFFFF0000.toInt(),
            0xFF00FF00.toInt(), 0xFF0000FF.toInt(), 0xFF808080.toInt(),
            android.graphics.Color.parseColor("#FF00FF"), android.graphics.Color.parseColor("#00FFFF"))
        private val names = arrayOf("白", "黑", "红", "绿", "蓝", "中灰", "品红", "青")
        private var i = 0
        /**
         * Each tap moves to the next colour modulo the array size, so cyan at index 7 wraps back
         * to white. The background change also redraws the label.
         */
        init { setBackgroundColor(colors[0]); setOnClickListener { i = (i + 1) % colors.size; setBackgroundColor(colors[i]) } }
        override fun onDraw(canvas: android.graphics.Canvas) {
            super.onDraw(canvas)
            // 深色底用白字，浅色底用深色字
            val dark = colors[i] == 0xFF000000.toInt() || colors[i] == 0xFF0000FF.toInt() || colors[i] == 0xFFFF0000.toInt()
            val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = if (dark) 0xFFFFFFFF.toInt() else 0xFF1A1D22.toInt(); textSize = px(13f)
            }
            canvas.drawText("${names[i]} · 点屏幕切换（共 ${colors.size} 档）", px(18f), height - px(28f), p)
            canvas.drawText("贴着看有没有亮点 / 暗点 / 漏光", px(18f), height - px(10f), p)
        }
    }
    private fun color() { content.addView(ColorView(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)) }

    // ── 麦克风测试：权限 + AudioRecord + 音量电平条 ──
    private var rec: AudioRecord? = null
    private fun mic() {
        note("对着手机说话，看电平条是否跟着动。第一次用要允许录音权限。")
        // The request is asynchronous and its result is not handled here, so the start button
        // checks the permission again when pressed.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 77)
        val card = addCard()
        val level = Ui.mono(this, "0", 30f, Ui.ACCENT)
        card.addView(level)
        val bar = View(this).apply { setBackgroundColor(Ui.TEAL) }
        card.addView(bar, LinearLayout.LayoutParams(0, Ui.dp(this, 10f)))
        val status = Ui.tv(this, "未开始", 11f, Ui.MUTED)
        card.addView(status, Ui.matchWrap().apply { topMargin = Ui.dp(this@TestActivity, 8f) })

        card.addView(Ui.btn(this, "开始采样") {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Ui.toast(this, "先给录音权限"); return@btn
            }
            // Allows only one recorder at a time; Stop must clear rec before a new start is
            // possible.
            if (rec != null) { Ui.toast(this, "已经在跑了"); return@btn }
            val rate = 16000
            val buf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val r = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(buf, 4096))
            rec = r; r.startRecording(); status.text = "采样中 · 16kHz 单声道"
            Thread {
                val data = ShortArray(1024)
                // Identity comparison: once Stop or onDestroy sets rec to null, the loop exits
                // after its current read returns.
                while (rec === r) {
                    // read blocks for up to 1024 samples; a zero or negative result is skipped and
                    // the loop tries again.
                    val n = r.read(data, 0, data.size)
                    if (n > 0) {
                        var sum = 0.0
                        for (k in 0 until n) sum += data[k].toDouble() * data[k]
                        val rms = kotlin.math.sqrt(sum / n)
                        // RMS in dB full scale, shifted by +90. rms 32768 → 0 dBFS → 90; rms 328 →
                        // 20·log10(0.01) = -40 → 50; rms ≤ 1 → 0.
                        val db = if (rms > 1) (20 * kotlin.math.log10(rms / 32768.0) + 90).toInt() else 0
                        // Maps 0–90 to a percentage with integer math: 50 → 50 × 100 / 90 = 55.
                        val pct = (db.coerceIn(0, 90)) * 100 / 90
                        // Views may only be touched on the main thread, so each reading is posted
                        // there.
                        runOnUiThread {
                            level.text = " $db dB"
                            bar.layoutParams = LinearLayout.LayoutParams(0, Ui.dp(this@TestActivity, 10f)).apply {
                                // Kept at no less than 1% so the bar never gets zero weight.
                                weight = pct.coerceAtLeast(1) / 100f
                            }
                            bar.requestLayout()
                        }
                    }
                }
            }.start()
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@TestActivity, 10f) })

        card.addView(Ui.btn(this, "停止", false) {
            // Clearing rec first tells the reader loop to stop before the recorder is stopped and
            // released; any exception from stop or release is swallowed.
            val r = rec; rec = null
            try { r?.stop(); r?.release() } catch (_: Exception) {}
            status.text = "已停止"; Ui.toast(this, "已释放麦克风")
        }, Ui.matchWrap().apply { topMargin = Ui.dp(this@TestActivity, 8f) })
    }

    /**
     * Ends the fps loop, releases the tone track, and stops the recorder the same way the Stop
     * button does.
     */
    override fun onDestroy() {
        fpsRunning = false; tone?.release(); tone = null
        val r = rec; rec = null
        try { r?.stop(); r?.release() } catch (_: Exception) {}
        super.onDestroy()
    }
}
