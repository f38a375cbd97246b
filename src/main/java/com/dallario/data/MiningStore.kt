package com.dallario.data

import java.util.Calendar
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds pools, the selected pool, per-pool wallet addresses and every loaded
 * resource, plus per-resource request state (loading / error / last-updated).
 * A new load of a resource cancels the one in flight, and a result only
 * applies while its load still owns the resource. Switching pools or wallets
 * wipes the affected resources before the new data is loaded.
 *
 * Selection and settings are written through to [PrefsStore]; [hydrate]
 * restores the saved pool / wallets / settings.
 */
class MiningStore(
    private val api: MiningApi,
    private val scope: CoroutineScope,
    private val prefs: PrefsStore? = null,
    hydrated: Boolean = false,
) {
    private val _state = MutableStateFlow(MiningState(hasHydrated = hydrated))
    val state: StateFlow<MiningState> = _state.asStateFlow()
    val current: MiningState get() = _state.value

    private val active = mutableMapOf<Resource, Deferred<*>>()

    // ── state helpers ───────────────────────────────────────────────────────

    fun setState(transform: (MiningState) -> MiningState) {
        _state.update(transform)
    }

    private fun persist() {
        prefs?.save(
            SavedPrefs(
                selectedPoolId = current.selectedPoolId,
                walletAddresses = current.walletAddresses,
                autoRefresh = current.autoRefresh,
                darkTheme = current.darkTheme,
            ),
        )
    }

    private fun MiningState.withRequest(key: Resource, transform: RequestState.() -> RequestState) =
        copy(requests = requests + (key to request(key).transform()))

    private fun resetRequestStates(keys: List<Resource>, patch: (MiningState) -> MiningState) {
        // Cancelled loads no longer own their keys, so none of their results can land after the
        // wipe.
        keys.forEach { active.remove(it)?.cancel() }
        setState { state ->
            val requests = state.requests.toMutableMap()
            keys.forEach { requests[it] = RequestState() }
            patch(state).copy(requests = requests)
        }
    }

    /**
     * With no wallet, only the pool is checked. An empty wallet never matches.
     */
    private fun isSelected(id: String, wallet: String? = null): Boolean =
        current.selectedPoolId == id &&
            (wallet == null || (wallet.isNotEmpty() && current.walletFor(id) == wallet))

    /**
     * Cancellation-safe, idempotent loader for [key]: a new load cancels the
     * one in flight, and [load] runs in a child [Deferred] whose result only
     * applies while it still owns [key]. Returns whether the result was
     * applied. The load that still owns [key] removes itself from [active] on
     * every exit path.
     */
    private suspend fun <T : Any> run(
        key: Resource,
        load: suspend () -> T,
        apply: (MiningState, T) -> MiningState,
        onError: ((MiningState) -> MiningState)? = null,
    ): Boolean {
        active[key]?.cancel()
        // Started lazily so the load is registered in [active] and its request is marked loading
        // before any of [load] runs. Until then a concurrent run for the same key cannot see it to
        // cancel it.
        val work = scope.async(start = CoroutineStart.LAZY) { load() }
        active[key] = work
        setState { it.withRequest(key) { copy(loading = true, error = null) } }
        work.start()
        return try {
            val next = work.await()
            // Identity check: if a newer load replaced this one while it ran, its result is
            // dropped and the newer load's state stays.
            if (active[key] !== work) return false
            val now = System.currentTimeMillis()
            setState { state ->
                apply(state, next)
                    .withRequest(key) { RequestState(loading = false, error = null, lastUpdated = now) }
                    .copy(lastUpdated = now)
            }
            true
        } catch (e: kotlinx.coroutines.CancellationException) {
            // A CancellationException here may come only from this load being cancelled by a newer
            // load for the same key, while the caller is still active. ensureActive rethrows only
            // when the caller itself was cancelled; otherwise the superseded load just reports
            // false.
            coroutineContext.ensureActive()
            false
        } catch (error: Throwable) {
            // An error from a superseded load is also dropped, so it cannot overwrite the owner's
            // loading or error state.
            if (active[key] !== work) return false
            // Used when the exception carries no message.
            val message = error.message ?: "Unable to load data. Please try again."
            setState { state ->
                onError?.invoke(state)?.withRequest(key) {
                    copy(loading = false, error = message)
                } ?: state.withRequest(key) { copy(loading = false, error = message) }
            }
            false
        } finally {
            // Only the owner removes the entry. A newer load's entry for the same key must stay so
            // it can still apply its result.
            if (active[key] === work) active.remove(key)
        }
    }

    private fun bestSupported(id: String): Boolean {
        val pool = current.pools.find { it.id == id } ?: return false
        // Quantus-family pools never support best stats. Listing either best endpoint as
        // unsupported disables both.
        return pool.coin.family != "quantus" && pool.quantus?.unsupported.orEmpty()
            .none { it == "bestshares" || it == "beststats" }
    }

    // ── wallet side ─────────────────────────────────────────────────────────

    private fun loadWalletData(id: String, address: String) {
        if (address.isEmpty()) return
        scope.launch { fetchMinerStats(id, address) }
        scope.launch { fetchPayments(id, address) }
        scope.launch { fetchMinerPerformance(id, address) }
    }

    // ── pool side ───────────────────────────────────────────────────────────

    private fun loadPoolData(id: String) {
        scope.launch { fetchBlocks(id) }
        scope.launch { fetchPoolPerformance(id) }
        loadWalletData(id, current.walletFor(id))
    }

    private fun selectDefaultPool() {
        val s = current
        // Waits for both hydration and a first pool load, so a saved selection is not replaced
        // before it is restored.
        if (!s.hasHydrated || s.request(Resource.POOLS).lastUpdated == null) return
        if (s.pools.any { it.id == s.selectedPoolId }) return
        // Prefers a BC2 PPLNS pool, otherwise the first pool. With no pools, next is null: pool
        // data is wiped and nothing loads.
        val next =
            s.pools.find { it.coin.symbol.uppercase() == "BC2" && it.paymentProcessing.payoutScheme.uppercase() == "PPLNS" }
                ?.id ?: s.pools.firstOrNull()?.id
        resetRequestStates(POOL_RESOURCES) { state -> state.clearPoolData().copy(selectedPoolId = next) }
        persist()
        if (next != null) loadPoolData(next)
    }

    /** The first pool-metric load: once pools arrive and nothing else for the
     *  selected pool has started, kick off its data. */
    private fun needsInitialPoolLoad(): Boolean {
        val s = current
        val poolId = s.selectedPoolId ?: return false
        val request = s.request(Resource.BLOCKS)
        // BLOCKS serves as the marker that the selected pool's data has started or finished
        // loading.
        return s.hasHydrated &&
            s.pools.any { it.id == poolId } &&
            !request.loading && request.lastUpdated == null
    }

    // ── fetch actions ───────────────────────────────────────────────────────

    suspend fun fetchPools() {
        val initial = current.pools.isEmpty()
        val ok = run(Resource.POOLS, api::getPools, { s, pools -> s.copy(pools = pools) })
        if (!ok) return
        selectDefaultPool()
        // Runs only when the list was empty before this load. A still-valid saved selection makes
        // selectDefaultPool return early, so its data starts here.
        if (initial && needsInitialPoolLoad()) loadPoolData(current.selectedPoolId!!)
    }

    suspend fun fetchMinerStats(id: String, wallet: String) {
        if (!isSelected(id, wallet)) return
        run(Resource.MINER_STATS, { api.getMiner(id, wallet) }, { s, data -> s.copy(minerStats = data) },
            onError = { it.copy(minerStats = null) })
    }

    suspend fun fetchBlocks(id: String) {
        if (!isSelected(id)) return
        run(Resource.BLOCKS, { api.getBlocks(id) }, { s, blocks -> s.copy(blocks = blocks) })
    }

    suspend fun fetchPayments(id: String, wallet: String) {
        if (!isSelected(id, wallet)) return
        run(Resource.PAYMENTS, {
            var page = 0
            var list: List<Payment> = emptyList()
            var hasMore = false
            var complete = false
            // Pages start at 0 and stop after ten pages, a short page, or once the window is
            // reached. Example: batches of 100, 100 and 40 give nextPage 3, hasMore false and
            // complete true.
            while (true) {
                val batch = api.getPayments(id, wallet, page)
                // Checked after each page so a cancelled load stops paging instead of fetching up
                // to ten pages.
                coroutineContext.ensureActive()
                list = mergePayments(list, batch)
                page += 1
                // A full page of 100 means more may follow.
                hasMore = batch.size == PAYMENT_PAGE_SIZE
                val cutoff = paymentWindowStart()
                // A full page holding an entry created at or before the cutoff means the window
                // start has been reached.
                complete = if (hasMore) batch.any { it.created <= cutoff } else true
                // At most ten pages are fetched here.
                if (page >= 10 || !hasMore || complete) break
            }
            // A pool whose history is incomplete is never reported as window-complete.
            val limited = current.pools.find { it.id == id }?.quantus?.historyComplete == false
            PaymentsResult(list, page, hasMore, complete && !limited, limited)
        }, { s, r ->
            s.copy(
                payments = r.payments,
                paymentsHasMore = r.hasMore,
                paymentsWindowComplete = r.complete,
                paymentsHistoryLimited = r.limited,
                paymentsNextPage = r.nextPage,
            )
        })
    }

    suspend fun fetchMorePayments(id: String, wallet: String) {
        val s = current
        // Skipped while a payments load is in flight, because run would cancel that load rather
        // than append to it.
        if (!isSelected(id, wallet) || !s.paymentsHasMore || s.request(Resource.PAYMENTS).loading) return
        // The page is captured before the load. The result always advances paymentsNextPage to
        // page + 1.
        val page = s.paymentsNextPage
        run(Resource.PAYMENTS, { api.getPayments(id, wallet, page) }, { p, batch ->
            val limited = p.pools.find { it.id == id }?.quantus?.historyComplete == false
            val cutoff = paymentWindowStart()
            val payments = mergePayments(p.payments, batch)
            val moreAvailable = batch.size == PAYMENT_PAGE_SIZE
            // A window already complete stays complete, and a limited pool never becomes complete.
            val complete = if (limited) false else if (!p.paymentsWindowComplete && moreAvailable) batch.any { it.created <= cutoff } else true
            p.copy(
                payments = payments,
                paymentsHasMore = moreAvailable,
                paymentsWindowComplete = complete,
                paymentsHistoryLimited = limited,
                paymentsNextPage = page + 1,
            )
        })
    }

    suspend fun fetchPoolPerformance(id: String, range: HistoryRange = HistoryRange.DAY) {
        if (!isSelected(id)) return
        // A new range clears the old points at once. A refresh in the same range keeps them shown
        // while loading.
        if (range != current.poolPerformanceRange) setState { it.copy(poolPerformance = emptyList(), poolPerformanceRange = range) }
        run(Resource.POOL_PERFORMANCE, { api.getPoolPerformance(id, range) },
            { s, points -> s.copy(poolPerformance = points, poolPerformanceRange = range) })
    }

    suspend fun fetchMinerPerformance(id: String, wallet: String, range: HistoryRange = HistoryRange.DAY) {
        if (!isSelected(id, wallet)) return
        if (range != current.minerPerformanceRange) setState { it.copy(minerPerformance = emptyList(), minerPerformanceRange = range) }
        run(Resource.MINER_PERFORMANCE, { api.getMinerPerformance(id, wallet, range) },
            { s, points -> s.copy(minerPerformance = points, minerPerformanceRange = range) })
    }

    suspend fun fetchBestStats(id: String) {
        if (!isSelected(id) || !bestSupported(id)) return
        run(Resource.BEST_STATS, { api.getBestStats(id) }, { s, data -> s.copy(bestStats = data) })
    }

    suspend fun fetchMinerBestStats(id: String, wallet: String) {
        if (!isSelected(id, wallet) || !bestSupported(id)) return
        run(Resource.MINER_BEST_STATS, { api.getMinerBestStats(id, wallet) },
            { s, data -> s.copy(minerBestStats = data) })
    }

    /** Prices for every pool symbol. A failed load clears the prices so no
     *  stale value remains. */
    suspend fun fetchPrices() {
        val symbols = current.pools.map { it.coin.symbol }
        // With no pools, nothing is requested and earlier prices are kept.
        if (symbols.isEmpty()) return
        run(Resource.PRICES, { api.getPrices(symbols) }, { s, prices -> s.copy(prices = prices) },
            onError = { it.copy(prices = emptyMap()) })
    }

    // ── user actions ────────────────────────────────────────────────────────

    /** Switch pools: wipes all pool-metric resources first and loads the new
     *  pool's data. Selecting the already-selected pool does nothing. */
    fun setSelectedPool(id: String) {
        if (current.pools.none { it.id == id }) return
        // Reselecting the current pool keeps its data and loads nothing.
        if (id == current.selectedPoolId) return
        // In-flight loads are cancelled and the old pool's data is wiped before the new id is
        // stored.
        resetRequestStates(POOL_RESOURCES) { state -> state.clearPoolData().copy(selectedPoolId = id) }
        persist()
        loadPoolData(id)
    }

    /** Set (trimmed) or clear a pool's wallet and reload wallet-scoped data.
     *  Only a change for the currently selected pool resets those resources —
     *  editing an unselected pool's wallet must not wipe shown wallet data. */
    fun setWalletAddress(id: String, address: String) {
        val trimmed = address.trim()
        setState { s ->
            val wallets = s.walletAddresses.toMutableMap()
            if (trimmed.isNotEmpty()) wallets[id] = trimmed else wallets.remove(id)
            s.copy(walletAddresses = wallets)
        }
        persist()
        // Only the pool is checked here; the new wallet replaces whatever was shown.
        if (!isSelected(id)) return
        resetRequestStates(WALLET_RESOURCES) { state -> state.clearWalletData() }
        // A cleared address leaves the wallet resources wiped and idle, because loadWalletData
        // returns on an empty address.
        loadWalletData(id, trimmed)
    }

    fun clearWallets() {
        // Wipes shown wallet data whatever pool is selected, and reloads nothing.
        resetRequestStates(WALLET_RESOURCES) { state -> state.clearWalletData().copy(walletAddresses = emptyMap()) }
        persist()
    }

    /** Settings persist immediately through [PrefsStore]. */
    fun setAutoRefresh(enabled: Boolean) {
        setState { it.copy(autoRefresh = enabled) }
        persist()
    }

    fun setDarkTheme(enabled: Boolean) {
        setState { it.copy(darkTheme = enabled) }
        persist()
    }

    /** Apply saved prefs, if any (wallets trimmed, empty ones dropped), then
     *  finish hydration. */
    fun hydrate(saved: SavedPrefs? = prefs?.load()) {
        if (saved != null) {
            setState {
                it.copy(
                    selectedPoolId = saved.selectedPoolId,
                    walletAddresses = saved.walletAddresses
                        .mapValues { (_, address) -> address.trim() }
                        .filterValues(String::isNotEmpty),
                    autoRefresh = saved.autoRefresh,
                    darkTheme = saved.darkTheme,
                )
            }
        }
        finishHydration()
    }

    /** Complete hydration: reveal the restored settings and start selection. */
    fun finishHydration() {
        // Must be set first; selectDefaultPool returns early until hydrated.
        setState { it.copy(hasHydrated = true) }
        selectDefaultPool()
        if (needsInitialPoolLoad()) loadPoolData(current.selectedPoolId!!)
    }

    /** Launch a store-scoped coroutine. */
    fun launch(block: suspend MiningStore.() -> Unit): Job = scope.launch { block() }

    private data class PaymentsResult(
        val payments: List<Payment>,
        val nextPage: Int,
        val hasMore: Boolean,
        val complete: Boolean,
        val limited: Boolean,
    )
}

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
