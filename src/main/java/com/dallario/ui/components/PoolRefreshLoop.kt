package com.dallario.ui.components

import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun refreshOnce(store: MiningStore) {
    // Joining keeps refreshes from overlapping.
    store.launch {
        fetchPools()
        fetchPrices()
    }.join()
}

/**
 * Refreshes pools and prices once if [firstRefreshPending] is set or auto-refresh is on,
 * then clears [firstRefreshPending]. If auto-refresh is on at that point, keeps
 * refreshing once a minute.
 */
suspend fun pollPools(firstRefreshPending: Ref.BooleanRef, state: MiningState, store: MiningStore) {
    if (firstRefreshPending.element || state.autoRefresh) refreshOnce(store)
    firstRefreshPending.element = false
    // autoRefresh is read only here; switching it off later won't end the loop, only cancelling
    // this coroutine does.
    if (!state.autoRefresh) return

    while (true) {
        delay(60_000)
        refreshOnce(store)
    }
}
