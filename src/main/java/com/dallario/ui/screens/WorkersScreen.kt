/*
 * Shows a wallet's workers on the selected pool, with combined metrics, a hashrate history chart
 * and one panel per worker. The refresh action runs on the store. It fetches pools only if none
 * are loaded, then requests miner stats, performance for the chosen range and best-share stats in
 * parallel. The screen reads results back only from MiningState, never from the fetch calls.
 * Without a wallet it shows a prompt and stops before anything else is drawn.
 */
package com.dallario.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dallario.data.Format
import com.dallario.data.HistoryRange
import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.data.Resource
import com.dallario.ui.components.AppButton
import com.dallario.ui.components.AppScreen
import com.dallario.ui.components.Badge
import com.dallario.ui.components.Chip
import com.dallario.ui.components.ChartPoint
import com.dallario.ui.components.HashrateChart
import com.dallario.ui.components.Label
import com.dallario.ui.components.MetricData
import com.dallario.ui.components.MetricGrid
import com.dallario.ui.components.Notice
import com.dallario.ui.components.Panel
import com.dallario.ui.components.PoolSelector
import com.dallario.ui.components.Section
import com.dallario.ui.components.SpacedRow
import com.dallario.ui.components.Tone
import com.dallario.ui.components.rememberEarningsMarket
import com.dallario.ui.components.rememberScreenRefresh

import kotlinx.coroutines.joinAll

/** Worker grid, hashrate chart, reported activity, pending shares. */
@Composable
fun WorkersScreen(store: MiningStore, state: MiningState, onWallet: () -> Unit) {
    val market = rememberEarningsMarket(state)
    // rememberSaveable keeps the chosen range across recreation; changing it alters refreshKey
    // below.
    var range by rememberSaveable { mutableStateOf(HistoryRange.DAY) }
    val pool = state.selectedPool
    val wallet = state.walletFor(pool?.id)
    val request = state.request(Resource.MINER_STATS)
    // Any change of pool, wallet or range yields a new key, so auto refresh reloads for the new
    // combination; for example, pool 7 with wallet abc on DAY gives "7:abc:DAY".
    val refreshKey = "${pool?.id}:$wallet:${range}"
    // As a MiningStore extension, current, fetchPools and launch resolve on the store; the three
    // miner fetches run only with a selected pool and a nonempty wallet.
    val refresh: suspend MiningStore.() -> Unit = {
        if (current.pools.isEmpty()) fetchPools()
        if (pool != null && wallet.isNotEmpty()) {
            // All three fetches start together, and joinAll suspends until every one finishes, so
            // the refresh ends only after the slowest.
            listOf(
                launch { fetchMinerStats(pool.id, wallet) },
                launch { fetchMinerPerformance(pool.id, wallet, range) },
                launch { fetchMinerBestStats(pool.id, wallet) },
            ).joinAll()
        }
    }
    val screenRefresh = rememberScreenRefresh(
        store = store,
        autoRefreshEnabled = state.autoRefresh,
        autoRefreshKey = refreshKey,
        action = refresh,
    )
    val stats = state.minerStats
    // Stays empty when stats, performance or its worker map is null.
    val workers = stats?.performance?.workers?.entries?.toList().orEmpty()
    // A null hashrate counts as 0, so only workers reporting a positive rate count as active.
    val activeWorkers = workers.count { (it.value.hashrate ?: 0.0) > 0 }
    // Stays null unless the stats mark performance as available, and a null total makes the
    // active-workers metric show a dash.
    val totalHashrate = if (stats?.performanceAvailable == true) Format.sumHashrates(workers.map { it.value }) else null

    AppScreen(
        title = "Your workers",
        subtitle = "Hashrate, activity and performance history.",
        refreshing = screenRefresh.refreshing,
        onRefresh = screenRefresh::refresh,
    ) {
        PoolSelector(store, state, market)

        if (wallet.isEmpty()) {
            Notice(
                "Add your public wallet address",
                "Your workers appear here once the pool reports mining activity.",
            )
            AppButton("Add mining address", onWallet, enabled = pool != null)
            // Ends the AppScreen content here, so metrics, chart and worker panels are not drawn
            // without a wallet.
            return@AppScreen
        }

        request.error?.let { Notice("Could not refresh workers", it, error = true) }
        // Appears only before any stats exist; later refreshes keep the old stats on screen.
        if (request.loading && state.minerStats == null) Notice("Loading workers…", loading = true)

        val best = state.minerBestStats?.minerBest
        // The best-share tile prefers the server's formatted difficulty and falls back to
        // formatting the raw value.
        MetricGrid(
            listOf(
                MetricData("Combined hashrate", Format.hashrate(totalHashrate, pool?.coin?.algorithm), accent = true),
                MetricData("Active workers", if (totalHashrate != null) "$activeWorkers / ${workers.size}" else "—"),
                MetricData("Pending shares", Format.number(state.minerStats?.pendingShares)),
                MetricData("Your best share", best?.difficultyFormatted ?: Format.number(best?.difficulty)),
            ),
        )

        // Performance
        SpacedRow {
            Column(Modifier.weight(1f)) { Section("Performance") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per range; DAY is labelled 24h and every other entry 30d, and tapping
                // one changes refreshKey.
                HistoryRange.entries.forEach { r ->
                    Chip(if (r == HistoryRange.DAY) "24h" else "30d", range == r, { range = r }, 12, 12, 8)
                }
            }
        }
        state.request(Resource.MINER_PERFORMANCE).error?.let { Notice("History unavailable", it, error = true) }
        // Each history sample becomes one point whose value is the sum of all its workers'
        // hashrates.
        HashrateChart(state.minerPerformance.map { ChartPoint(it.created, Format.sumHashrates(it.workers.values)) }, pool?.coin?.algorithm)

        Section("Worker activity", Format.timeAgo(request.lastUpdated))
        // Held back while loading; the title tells stats without performance data apart from stats
        // with no workers.
        if (workers.isEmpty() && !request.loading) {
            Notice(
                if (state.minerStats != null && !state.minerStats.performanceAvailable) "Current worker readings unavailable" else "No workers reported yet",
                "Make sure your miners are connected, then allow time for the first shares and hashrate sample.",
            )
        }

        workers.forEach { (id, worker) ->
            Panel {
                SpacedRow {
                    // A worker with an empty id is labelled Default worker.
                    Label(id.ifEmpty { "Default worker" }, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    val h = worker.hashrate
                    // Null hashrate shows UNAVAILABLE, positive shows ACTIVE, and zero or below
                    // shows NO HASHRATE; only ACTIVE gets the secondary tone.
                    Badge(
                        when {
                            h == null -> "UNAVAILABLE"
                            h > 0 -> "ACTIVE"
                            else -> "NO HASHRATE"
                        },
                        tone = if ((h ?: 0.0) > 0) Tone.SECONDARY else Tone.SUBTEXT,
                    )
                }
                SpacedRow {
                    Column(Modifier.weight(1f)) {
                        Label("Hashrate", muted = true, size = 12.sp)
                        Label(Format.hashrate(worker.hashrate, pool?.coin?.algorithm), weight = FontWeight.Bold, size = 19.sp)
                    }
                    Column {
                        Label("Shares / second", muted = true, size = 12.sp)
                        Label(Format.number(worker.sharesPerSecond, 4), weight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
