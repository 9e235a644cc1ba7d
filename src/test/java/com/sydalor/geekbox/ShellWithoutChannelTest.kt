package com.sydalor.geekbox

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Run by its own surefire execution, whose PATH holds no su. */
@RunWith(RobolectricTestRunner::class)
class ShellWithoutChannelTest {
    @Test fun withoutShizukuOrSuTheCommandComesBackAsInstructions() {
        Host.home()
        Shell.run("true").let { assertTrue(it.code == -1 && !it.ok && it.text.startsWith("没有可用的特权通道\n\n1. 安装 Shizuku")) }
    }
}
