package com.dallario.data

/** A top miner with its hashrate and share rate. */
data class TopMiner(
    val miner: String,
    val hashrate: Double?,
    val sharesPerSecond: Double?,
)
