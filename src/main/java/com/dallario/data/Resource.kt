/*
 * Nine plain constants with no fields; their ordinals follow the declared order.
 */
package com.dallario.data

/** The independently fetched resources. */
enum class Resource {
    POOLS,
    MINER_STATS,
    BLOCKS,
    PAYMENTS,
    POOL_PERFORMANCE,
    MINER_PERFORMANCE,
    BEST_STATS,
    MINER_BEST_STATS,
    PRICES,
}
