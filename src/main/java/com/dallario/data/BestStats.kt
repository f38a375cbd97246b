/*
 * Pairs an optional pool-wide best share with a list of per-miner best shares.
 */
package com.dallario.data

data class BestStats(
    val poolBest: BestShare?,
    val minerBests: List<BestShare>
)
