/*
 * Describes one feature entry whose kind holds one of the companion constants, with optional read
 * and write strings, hints, labeled button pairs and a note that all default to empty.
 */
package com.sydalor.geekbox

data class Spec(
    val code: String,
    val name: String,
    val desc: String,
    val icon: Int,
    val kind: Int,
    val read: String = "",
    val write: String = "",
    val hint: String = "",
    val hint2: String = "",
    val buttons: List<Pair<String, String>> = emptyList(),
    val note: String = ""
) {
    companion object {
        const val READ = 0
        const val INPUT = 1
        const val INPUT2 = 2
        const val TOGGLE = 3
        const val BUTTONS = 4
    }
}
