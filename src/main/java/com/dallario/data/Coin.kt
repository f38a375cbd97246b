/*
 * Describes a coin; the optional fields default to null when omitted.
 */
package com.dallario.data

data class Coin(
    val type: String,
    val name: String,
    val canonicalName: String? = null,
    val symbol: String,
    val algorithm: String,
    val family: String? = null,
    val website: String? = null
) {
    /**
     * Uses canonicalName when set, otherwise name, and is computed on each read.
     */
    val displayName: String get() = canonicalName ?: name
}
