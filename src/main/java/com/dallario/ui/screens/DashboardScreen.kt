/*
 * Renders the dashboard for the selected pool and drives its refreshes. A screen refresh first
 * reloads the pool list, then fetches prices, the chosen pool's performance for the current range
 * and its best stats in parallel. It waits for all of these fetches to finish. The screen shows
 * the pool picker and any errors, then figure tiles, a range toggle with the hashrate chart, and
 * best shares when the state holds them. Top miners and the wallet actions come last.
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
import com.dallario.data.BestShare
import com.dallario.data.Format
import com.dallario.data.HistoryRange
import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.data.Resource
import com.dallario.ui.components.AppButton
import com.dallario.ui.components.AppScreen
import com.dallario.ui.components.ChartPoint
import com.dallario.ui.components.Chip
import com.dallario.ui.components.HashrateChart
import com.dallario.ui.components.Label
import com.dallario.ui.components.MetricData
import com.dallario.ui.components.MetricGrid
import com.dallario.ui.components.Notice
import com.dallario.ui.components.Panel
import com.dallario.ui.components.PoolSelector
import com.dallario.ui.components.Section
import com.dallario.ui.components.SpacedRow
import com.dallario.ui.components.rememberEarningsMarket
import com.dallario.ui.components.rememberScreenRefresh
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** The selected pool's figures, performance, best shares and top miners. */
@Composable
fun DashboardScreen(
    store: MiningStore,
    state: MiningState,
    onOpenConnect: () -> Unit,
    onOpenWallet: () -> Unit,
) {
    val market = rememberEarningsMarket(state)
    // This is saveable, so the chosen range survives activity recreation; it starts at 24 hours.
    var range by rememberSaveable { mutableStateOf(HistoryRange.DAY) }
    val pool = state.selectedPool
    // The lookup takes a nullable id because no pool may be selected yet.
    val wallet = state.walletFor(pool?.id)
    // The auto-refresh key text changes whenever either the pool id or the range changes; with no
    // pool, it begins with "null". Prices are fetched even without a selected pool, while
    // performance and best stats need an id.
    val screenRefresh = rememberScreenRefresh(
        store = store,
        autoRefreshEnabled = state.autoRefresh,
        autoRefreshKey = "${pool?.id}:$range",
        action = {
            // The selection is read after the pools load, so a first start refreshes the chosen pool.
            fetchPools()
            val id = current.selectedPoolId
            listOfNotNull(
                launch { fetchPrices() },
                id?.let { launch { fetchPoolPerformance(it, range) } },
                id?.let { launch { fetchBestStats(it) } },
            ).joinAll()
        },
    )

    AppScreen(
        title = "Pool overview",
        subtitle = "Live figures for the pool you mine on.",
        refreshing = screenRefresh.refreshing,
        onRefresh = screenRefresh::refresh,
    ) {
        // The picker stays on screen while pools are loading or have failed, so a pool can still
        // be chosen.
        PoolSelector(store, state, market)
        // A pool-list error is shown even while a selected pool's figures are still displayed.
        state.request(Resource.POOLS).error?.let { Notice("Could not refresh pools", it, error = true) }
        if (pool == null) {
            // The loading notice appears only when no pool is selected. With a pool, reloads
            // happen behind its existing figures.
            if (state.request(Resource.POOLS).loading) Notice("Loading pools…", loading = true)
            return@AppScreen
        }
        // Only an explicit true raises this notice, so a pool with no quantus data never shows it.
        if (pool.quantus?.paymentFault == true) {
            Notice("Payments are delayed", "The pool reports a payment fault. Balances keep accruing until it clears.", error = true)
        }
        val symbol = pool.coin.symbol
        MetricGrid(
            listOf(
                MetricData("Pool hashrate", Format.hashrate(pool.poolStats.poolHashrate, pool.coin.algorithm), Format.algorithmLabel(pool.coin.algorithm), accent = true),
                MetricData("Miners", Format.number(pool.poolStats.connectedMiners), "${Format.number(pool.poolStats.connectedWorkers)} workers"),
                MetricData("Network hashrate", Format.hashrate(pool.networkStats.networkHashrate, pool.coin.algorithm)),
                MetricData("Network difficulty", Format.difficulty(pool.networkStats.networkDifficulty)),
                MetricData("Block height", Format.number(pool.networkStats.blockHeight)),
                MetricData("Pool fee", Format.percent(pool.poolFeePercent)),
                MetricData("Payout scheme", pool.paymentProcessing.payoutScheme),
                MetricData("Minimum payout", Format.currency(pool.paymentProcessing.minimumPayment, symbol)),
                MetricData("Pool effort", Format.percent(pool.poolEffort, true)),
                MetricData("Last pool block", Format.timeAgo(pool.lastPoolBlockTime)),
            ),
        )

        SpacedRow {
            Column(Modifier.weight(1f)) { Section("Pool performance") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every range other than DAY is labelled 30d.
                HistoryRange.entries.forEach { r ->
                    Chip(if (r == HistoryRange.DAY) "24h" else "30d", range == r, { range = r }, 12, 12, 8)
                }
            }
        }
        state.request(Resource.POOL_PERFORMANCE).error?.let { Notice("History unavailable", it, error = true) }
        // Null hashrates pass straight through, so the chart breaks its line at them.
        HashrateChart(state.poolPerformance.map { ChartPoint(it.created, it.poolHashrate) }, pool.coin.algorithm)

        state.request(Resource.BEST_STATS).error?.let { Notice("Best shares unavailable", it, error = true) }
        // Only set for pools whose best stats the store supports.
        state.bestStats?.let { best ->
            Section("Best shares")
            Panel {
                BestShareRow("Pool best", best.poolBest)
                // Each miner's row is labelled by that miner's shortened address.
                best.minerBests.forEach { BestShareRow(Format.shortAddress(it.miner), it) }
            }
        }

        Section("Top miners", "${pool.topMiners.size} miners")
        Panel {
            // The empty label and the loop exclude each other, so an empty list shows only the
            // label.
            if (pool.topMiners.isEmpty()) Label("No miners reported yet.", muted = true)
            pool.topMiners.forEach { miner ->
                SpacedRow {
                    Label(Format.shortAddress(miner.miner), Modifier.weight(1f))
                    Label(Format.hashrate(miner.hashrate, pool.coin.algorithm), weight = FontWeight.Bold)
                }
            }
        }

        Section("Your wallet")
        Panel {
            // Shows a muted placeholder when no wallet is saved for this pool, and the shortened
            // address otherwise. The button text switches between adding and managing on the same
            // condition.
            Label(if (wallet.isEmpty()) "No wallet saved for this pool." else Format.shortAddress(wallet), muted = wallet.isEmpty())
            AppButton(if (wallet.isEmpty()) "Add mining address" else "Manage wallet", onOpenWallet, secondary = true)
            AppButton("Connect a miner", onOpenConnect)
        }
    }
}

/**
 * Prefers the difficulty text the share already carries. Otherwise it formats the raw difficulty,
 * which is null when the share itself is null.
 */
@Composable
private fun BestShareRow(title: String, share: BestShare?) {
    SpacedRow {
        Label(title, Modifier.weight(1f), muted = true)
        Label(share?.difficultyFormatted ?: Format.difficulty(share?.difficulty), weight = FontWeight.Bold)
    }
}
