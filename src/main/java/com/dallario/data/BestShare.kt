package com.dallario.data

/** A pool's highest recorded share. */
data class BestShare(
    val difficulty: Double?,
    val difficultyFormatted: String? = null,
    val miner: String? = null,
    val worker: String? = null,
    val timeAgo: String? = null,
)
