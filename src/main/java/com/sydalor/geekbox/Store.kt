/*
 * Keeps points, the check-in streak and the last check-in day in one private SharedPreferences
 * file. Days are compared as yyyyMMdd strings on the device clock.
 */
package com.sydalor.geekbox

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 积分与签到。 */
object Store {
    private const val NAME = "geekbox"

    private fun sp(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    private fun fmt(offset: Long = 0) =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(System.currentTimeMillis() + offset))

    fun points(c: Context) = sp(c).getInt("points", 0)
    /**
     * The total never drops below zero, even when n is negative.
     */
    fun addPoints(c: Context, n: Int) { sp(c).edit().putInt("points", (points(c) + n).coerceAtLeast(0)).apply() }

    fun streak(c: Context) = sp(c).getInt("streak", 0)
    fun checkedToday(c: Context) = fmt() == sp(c).getString("lastDay", "")

    /** 签到，返回本次获得的积分；已经签过返回 0 */
    fun checkIn(c: Context): Int {
        val last = sp(c).getString("lastDay", "") ?: ""
        val today = fmt()
        if (today == last) return 0
        // The streak continues only if the last check-in equals the date exactly 24 hours earlier.
        // Otherwise it restarts at 1.
        val yesterday = fmt(-86_400_000L)
        val next = if (last == yesterday) streak(c) + 1 else 1
        // The bonus is capped at 7 days. For example, day 3 gives 80 points, and day 7 or later
        // gives 120.
        val pts = 50 + (next.coerceAtMost(7) * 10)
        sp(c).edit().putString("lastDay", today).putInt("streak", next)
            .putInt("points", points(c) + pts).apply()
        return pts
    }
}
