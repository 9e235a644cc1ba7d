/*
 * Holds one module entry's code, texts, icon, target class and flags.
 */
package com.sydalor.geekbox

data class Mod(val code: String, val name: String, val desc: String,
               val icon: Int, val cls: Class<*>, val key: String = "",
               val requiresAdb: Boolean = false)
