package com.dallario.data

/** Best shares of a miner and of its workers (`/beststats`). */
data class MinerBestStats(
    val minerBest: BestShare?,
    val workerBests: List<WorkerBest>,
)
