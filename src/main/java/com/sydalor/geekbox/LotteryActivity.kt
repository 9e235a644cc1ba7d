package com.sydalor.geekbox

import android.graphics.Typeface
import android.os.Handler
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import java.util.Random

/** 幸运抽奖 · 本地积分玩，中奖积分直接入账。 */
class LotteryActivity : BaseActivity() {

    override val pageTitle = "幸运抽奖"
    override val pageCode = "UTL-08"

    /**
     * prizes, weights and values are parallel arrays that share one index. The weights sum to 100,
     * so the pool table can show each one as a percentage.
     */
    private val prizes = arrayOf("谢谢参与", "+10 分", "+30 分", "+60 分", "+120 分", "+500 分")
    private val weights = intArrayOf(35, 25, 20, 12, 6, 2)
    private val values = intArrayOf(0, 10, 30, 60, 120, 500)
    private val cost = 20

    /**
     * Handler() with no argument binds to the looper of the thread that constructs the activity.
     * Every scheduled animation step runs there.
     */
    private val handler = Handler()
    private val random = Random()
    private lateinit var resultView: TextView
    private lateinit var pointsView: TextView
    /**
     * While spinning is true, further taps are ignored. Only settle clears the flag.
     */
    private var spinning = false
    /** The prize index drawn for the spin in progress. */
    private var drawn = 0

    override fun build() {
        // 积分仪表盘
        val card = addCard()
        card.gravity = Gravity.CENTER_HORIZONTAL
        card.addView(Ui.mono(this, "BALANCE", 9f, Ui.MUTED))
        pointsView = Ui.mono(this, "0", 38f, Ui.ACCENT)
        pointsView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        card.addView(pointsView)

        resultView = Ui.tv(this, "点击开始", 15f, Ui.TXT, true).apply { gravity = Gravity.CENTER }
        card.addView(resultView, Ui.matchWrap().apply { topMargin = Ui.dp(this@LotteryActivity, 14f) })

        val spinBtn = Ui.tv(this, "抽一次 · -$cost", 13f, Ui.INK, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, Ui.dp(this@LotteryActivity, 13f), 0, Ui.dp(this@LotteryActivity, 13f))
            background = Ui.round(this@LotteryActivity, Ui.ACCENT, 10f)
            setOnClickListener { spin() }
        }
        card.addView(spinBtn, Ui.matchWrap().apply { topMargin = Ui.dp(this@LotteryActivity, 18f) })

        // 奖池
        header("POOL")
        val table = listCard()
        prizes.forEachIndexed { i, p -> addKV(table, p, "${weights[i]} %") }

        note("中奖积分直接入账，全部存在本机，卸载即清空。")
    }

    /**
     * Refreshing on resume shows any balance change made by other screens while this one was
     * hidden.
     */
    override fun onResume() { super.onResume(); refresh() }
    /**
     * The guard skips the update if pointsView has not been assigned yet.
     */
    private fun refresh() { if (::pointsView.isInitialized) pointsView.text = Store.points(this).toString() }

    private fun spin() {
        if (spinning) return
        // A spin is refused when the balance is below the cost. In that case nothing is deducted
        // and spinning stays false.
        if (Store.points(this) < cost) {
            resultView.text = "积分不足"; resultView.setTextColor(Ui.RED)
            Toast.makeText(this, "首页签到拿积分", Toast.LENGTH_SHORT).show()
            return
        }
        // The cost is taken before the draw, and the winning index is chosen once before the
        // animation starts. The 16–21 flashes that follow are only visual.
        spinning = true
        Store.addPoints(this, -cost)
        refresh()
        resultView.setTextColor(Ui.TXT)
        // 抽奖动画：快速闪过几个奖项再定格
        drawn = pick()
        animate(0, random.nextInt(6) + 16, drawn)
    }

    /**
     * Weighted draw: r is uniform in 0 until total, and each weight is subtracted in order until r
     * goes negative. For example, r = 70 gives 70-35=35, then 35-25=10, then 10-20=-10, which
     * selects index 2, worth +30. With positive weights the loop always returns, so the final
     * return is not reached.
     */
    private fun pick(): Int {
        val total = weights.sum()
        var r = random.nextInt(total)
        for (i in weights.indices) {
            r -= weights[i]; if (r < 0) return i
        }
        return 0
    }

    /**
     * Each step shows a random prize label and schedules the next step. The delay is 60 ms plus 8
     * ms per step, so step 0 waits 60 ms and step 20 waits 220 ms, slowing the flicker before it
     * stops on the preselected target.
     */
    private fun animate(step: Int, total: Int, target: Int) {
        if (step >= total) {
            settle(target); return
        }
        resultView.text = prizes[random.nextInt(prizes.size)]
        resultView.setTextColor(Ui.TXT2)
        val delay = (60 + step * 8).toLong()
        handler.postDelayed({ animate(step + 1, total, target) }, delay)
    }

    /**
     * Index 0 is worth 0 and shows the miss text. Any other index credits its value, so a +30 hit
     * after the 20-point cost nets +10.
     */
    private fun settle(index: Int) {
        spinning = false
        if (values[index] > 0) {
            Store.addPoints(this, values[index])
            resultView.text = "命中 ${prizes[index]}"
            resultView.setTextColor(Ui.ACCENT)
        } else {
            resultView.text = "未命中"
            resultView.setTextColor(Ui.MUTED)
        }
        refresh()
    }

    /**
     * Dropping all pending posts stops the animation steps after the activity is destroyed; a spin
     * still in progress is settled at once, so its cost is never paid without its prize.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); if (spinning) settle(drawn); super.onDestroy() }
}
