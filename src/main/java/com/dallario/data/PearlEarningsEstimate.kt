/*
 * Holds the figures behind an earnings estimate; method defaults to PEARL_METHOD, and every other
 * field must be supplied by the caller.
 */
package com.dallario.data

data class PearlEarningsEstimate(
    val method: String = PEARL_METHOD,
    val expectedWork: Double,
    val hashrateMultiplier: Double,
    val blockReward: Double,
    val blockHeight: Double,
    val observedAt: Long,
    val blockTime: Long
) {
    companion object {
        const val PEARL_METHOD = "pearl-target-v1"
    }
}
