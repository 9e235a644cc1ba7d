/*
 * Describes one feature entry whose kind holds one of the companion constants, with an optional
 * command, a template, two hints, labeled preset pairs and a foot note that all default to empty.
 */
package com.sydalor.geekbox

data class Spec(
    val code: String,
    val name: String,
    val desc: String,
    val icon: Int,
    val kind: Int,
    val cmd: String = "",
    val tpl: String = "",
    val hint1: String = "",
    val hint2: String = "",
    val presets: List<Pair<String, String>> = emptyList(),
    val foot: String = ""
) {
    companion object {
        const val READ = 0
        const val INPUT = 1
        const val INPUT2 = 2
        const val TOGGLE = 3
        const val BUTTONS = 4
    }
}
