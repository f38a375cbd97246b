package com.dallario.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dallario.data.Earnings
import com.dallario.data.MiningState
import com.dallario.data.Pool
import com.dallario.data.Resource

/**
 * Every check uses the one now given here, so price and pool freshness are judged at the same
 * instant.
 */
class EarningsMarket(
    private val state: MiningState,
    private val now: Long
) {
    /**
     * A coin's price, or null when the price feed is unusable —
     * a failed fetch, or a `prices` cache that is no longer fresh
     * (see [Earnings.freshCoinPrice]).
     */
    fun priceFor(symbol: String): Double? {
        val req = state.request(Resource.PRICES)
        if (req.error != null) return null // failed fetch
        // The cached price is only served while the cache itself is fresh.
        return Earnings.freshCoinPrice(state.prices, symbol, req.lastUpdated, now)
    }

    /**
     * Per-unit earnings for [pool]'s coin, or null when the pool feed
     * is unusable: either it errored, or the `pools` data it was derived
     * from is no longer fresh (see [Earnings.isFreshEarningsData]).
     */
    fun estimateFor(pool: Pool): Earnings.EarningsPerUnit? {
        val req = state.request(Resource.POOLS)
        if (req.error != null || !Earnings.isFreshEarningsData(req.lastUpdated, now)) return null
        // A null price is still passed on, so only the pool feed decides whether an estimate is
        // returned.
        return Earnings.estimateEarningsPerUnit(pool, priceFor(pool.coin.symbol), now)
    }
}

/** The market for [state], judged at a now taken again on each resume and each new state. */
@Composable
fun rememberEarningsMarket(state: MiningState): EarningsMarket {
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        resumes += 1
        EarningsMarketPauseOrDispose(this)
    }
    return remember(state, resumes) { EarningsMarket(state, System.currentTimeMillis()) }
}
