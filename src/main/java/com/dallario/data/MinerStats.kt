/*
 * Immutable value carrying a miner's balance, payout, effort and block figures plus performance
 * data.
 */
package com.dallario.data

/**
 * The numeric and payment fields are nullable, so readers must handle absent values, while
 * performance is always present alongside a separate performanceAvailable flag.
 */
data class MinerStats(
    val pendingShares: Double?,
    val pendingBalance: Double?,
    val totalPaid: Double?,
    val todayPaid: Double?,
    val minerEffort: Double?,
    val totalConfirmedBlocks: Double?,
    val totalPendingBlocks: Double?,
    val lastPayment: Long?,
    val lastPaymentLink: String?,
    val performanceAvailable: Boolean,
    val performance: MinerPerformance,
    val performanceSamples: List<PerformanceSample>
)
