/*
 * Holds network statistics as an immutable value; every field has a default, so it can be built
 * with no arguments.
 */
package com.dallario.data

data class NetworkStats(
    val networkHashrate: Double? = null,
    val networkDifficulty: Double? = null,
    val lastNetworkBlockTime: Long? = null,
    val blockHeight: Double? = null,
    val connectedPeers: Double? = null,
    val rewardType: String = "",
    val networkType: String? = null
)
