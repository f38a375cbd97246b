/*
 * Declares the suspending queries for pools, miners, blocks, prices and payments, so callers must
 * invoke them from a coroutine and implementations decide how data is fetched.
 */
package com.dallario.data

interface MiningApi {
    suspend fun getPools(): List<Pool>
    suspend fun getMiner(id: String, wallet: String): MinerStats
    suspend fun getBlocks(id: String): List<Block>
    suspend fun getBestStats(id: String): BestStats
    suspend fun getPrices(symbols: List<String>): Map<String, Double>
    /**
     * HistoryRange picks the span of samples, as in getMinerPerformance.
     */
    suspend fun getPoolPerformance(id: String, range: HistoryRange): List<PoolPerformanceSample>
    suspend fun getMinerBestStats(id: String, wallet: String): MinerBestStats
    /**
     * page selects which slice of the wallet's payments to return.
     */
    suspend fun getPayments(id: String, wallet: String, page: Int): List<Payment>
    suspend fun getMinerPerformance(id: String, wallet: String, range: HistoryRange): List<PerformanceSample>
}
