/*
 * Holds pool hashrate, network hashrate and connected miners for one created value.
 */
package com.dallario.data

/**
 * Any of the three metrics may be null.
 */
data class PoolPerformanceSample(
    val created: Long,
    val poolHashrate: Double?,
    val networkHashrate: Double?,
    val connectedMiners: Double?,
)
