package com.dallario.data

import java.util.Calendar

/**
 * Incoming payments replace existing ones with the same id, because associateBy keeps the last.
 * The result is ordered newest first by created.
 */
fun mergePayments(existing: List<Payment>, incoming: List<Payment>): List<Payment> =
    (existing + incoming)
        .associateBy { payment -> payment.id }
        .values
        .sortedByDescending { payment -> payment.created }

// Midnight six days before `now`, so the window spans seven calendar days including today.
fun paymentWindowStart(now: Long = System.currentTimeMillis()): Long =
    Calendar.getInstance().apply {
        timeInMillis = now
        add(Calendar.DAY_OF_MONTH, -6)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

internal val WALLET_RESOURCES = listOf(
    Resource.MINER_STATS,
    Resource.PAYMENTS,
    Resource.MINER_PERFORMANCE,
    Resource.MINER_BEST_STATS
)

/**
 * Pool resources come first, followed by every wallet resource.
 */
internal val POOL_RESOURCES = listOf(
    Resource.BLOCKS,
    Resource.POOL_PERFORMANCE,
    Resource.BEST_STATS
) + WALLET_RESOURCES
