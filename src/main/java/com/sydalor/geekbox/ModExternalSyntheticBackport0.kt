/*
 * Declares an empty internal class that has no members or behavior.
 */
package com.sydalor.geekbox

internal class ModExternalSyntheticBackport0 {
}
