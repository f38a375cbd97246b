package com.dallario.data

/** Per-worker best-share info. */
data class WorkerBest(
    val worker: String,
    val bestDifficulty: Double?,
    val bestDifficultyFormatted: String?,
    val bestShareTimestamp: Long?,
    val bestShareTimeAgo: String?,
)
