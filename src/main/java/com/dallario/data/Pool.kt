/*
 * Gathers one pool's coin, ports, payment processing, fee, address, statistics, block totals,
 * payouts, earnings estimates, effort and top miners into one immutable value.
 */
package com.dallario.data

/**
 * Every nullable field may be absent, but coin, ports, payment processing, both stats objects,
 * address, name, id and topMiners must always be supplied.
 */
data class Pool(
    val id: String,
    val name: String,
    val coin: Coin,
    val ports: Map<String, PoolPort>,
    val paymentProcessing: PaymentProcessing,
    val poolFeePercent: Double?,
    val address: String,
    val addressInfoLink: String?,
    val poolStats: PoolStats,
    val networkStats: NetworkStats,
    val totalBlocks: Double?,
    val totalConfirmedBlocks: Double?,
    val totalPendingBlocks: Double?,
    val totalPaid: Double?,
    val blockReward: Double?,
    val earningsEstimate: QuantusEarningsEstimate?,
    val pearlEarningsEstimate: PearlEarningsEstimate?,
    val poolEffort: Double?,
    val lastPoolBlockTime: Long?,
    val topMiners: List<TopMiner>,
    val quantus: QuantusInfo?,
)
