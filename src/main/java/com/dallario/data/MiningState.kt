/*
 * Holds one immutable snapshot of dashboard state: pools, per-pool wallet addresses, settings,
 * fetched pool and miner data, and per-resource request status. Getters derive the selected pool
 * and wallet and fold request states into one loading flag and error; clear helpers return copies
 * with fetched data reset.
 */
package com.dallario.data

data class MiningState(
    val pools: List<Pool> = emptyList(),
    val selectedPoolId: String? = null,
    val walletAddresses: Map<String, String> = emptyMap(), // poolId -> address
    val autoRefresh: Boolean = true,
    val darkTheme: Boolean = true,
    val hasHydrated: Boolean = false,

    val minerStats: MinerStats? = null,
    val blocks: List<Block> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val paymentsHasMore: Boolean = false,
    val paymentsWindowComplete: Boolean = false,
    val paymentsHistoryLimited: Boolean = false,
    val paymentsNextPage: Int = 0,
    val poolPerformance: List<PoolPerformanceSample> = emptyList(),
    val minerPerformance: List<PerformanceSample> = emptyList(),
    val poolPerformanceRange: HistoryRange = HistoryRange.DAY,
    val minerPerformanceRange: HistoryRange = HistoryRange.DAY,
    val bestStats: BestStats? = null,
    val minerBestStats: MinerBestStats? = null,
    val prices: Map<String, Double> = emptyMap(),

    val requests: Map<Resource, RequestState> = Resource.entries.associateWith { RequestState() },
    val lastUpdated: Long? = null,
) {
    // Falls back to a fresh RequestState when the map lacks the key.
    fun request(key: Resource): RequestState = requests[key] ?: RequestState()

    val isLoading: Boolean get() = requests.any { it.value.loading }
    // Shows only the first error in map iteration order.
    val error: String? get() = requests.values.firstOrNull { it.error != null }?.error
    val selectedPool: Pool? get() = pools.firstOrNull { it.id == selectedPoolId }
    // Returns an empty string when poolId is null or has no saved address.
    fun walletFor(poolId: String?): String = poolId?.let { walletAddresses[it] } ?: ""
    val selectedWallet: String get() = walletFor(selectedPoolId)

    internal fun clearWalletData(): MiningState = copy(
        minerStats = null,
        payments = emptyList(),
        paymentsHasMore = false,
        paymentsWindowComplete = false,
        paymentsHistoryLimited = false,
        paymentsNextPage = 0,
        minerPerformance = emptyList(),
        minerBestStats = null,
    )

    // Builds on clearWalletData, so wallet fields reset too; addresses, settings and prices stay.
    internal fun clearPoolData(): MiningState = clearWalletData().copy(
        blocks = emptyList(),
        poolPerformance = emptyList(),
        bestStats = null,
    )
}
