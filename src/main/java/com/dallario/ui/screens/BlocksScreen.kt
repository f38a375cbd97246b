/*
 * Shows the blocks found by the selected mining pool, with summary metrics, status filter chips
 * and one panel per block. The blocks, the selected pool and the request status all come from
 * MiningState. Refreshing goes through rememberScreenRefresh, which runs a store action that
 * reloads the pools and then the selected pool's blocks. The chosen filter lives in saveable local
 * state and only narrows the blocks already loaded, so switching chips never triggers a fetch.
 */
package com.dallario.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallario.data.BlockStatus
import com.dallario.data.Format
import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.data.Resource
import com.dallario.data.encodeUriComponent
import com.dallario.ui.components.AppButton
import com.dallario.ui.components.AppScreen
import com.dallario.ui.components.Badge
import com.dallario.ui.components.Chip
import com.dallario.ui.components.Label
import com.dallario.ui.components.MetricData
import com.dallario.ui.components.MetricGrid
import com.dallario.ui.components.Notice
import com.dallario.ui.components.Panel
import com.dallario.ui.components.PoolSelector
import com.dallario.ui.components.Section
import com.dallario.ui.components.SpacedRow
import com.dallario.ui.components.Tone
import com.dallario.ui.components.openUrl
import com.dallario.ui.components.rememberEarningsMarket
import com.dallario.ui.components.rememberScreenRefresh
import com.dallario.ui.theme.Theme

/**
 * Each pair is a filter key and its chip label. The keys must match the cases in the block filter
 * below, and "pending" is labelled Maturing to match the badge text.
 */
private val FILTERS = listOf(
    "all" to "All",
    "pending" to "Maturing",
    "confirmed" to "Confirmed",
    "orphaned" to "Orphaned",
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BlocksScreen(store: MiningStore, state: MiningState) {
    val colors = Theme.colors
    val context = LocalContext.current
    val market = rememberEarningsMarket(state)
    // Survives configuration changes and process recreation, and starts with every block shown.
    val filter = rememberSaveable { mutableStateOf("all") }
    val selectedPool = state.selectedPool
    // Tracks the loading flag and error of the blocks request, which drive the notices below.
    val blocksRequest = state.request(Resource.BLOCKS)
    // Reload the pool list first, then the blocks of whichever pool is selected afterwards.
    val refresh = remember<suspend (MiningStore) -> Unit> {
        { miningStore ->
            miningStore.fetchPools()
            // If no pool is selected once the pools are fetched, only the pool list is reloaded.
            miningStore.current.selectedPoolId?.let { miningStore.fetchBlocks(it) }
        }
    }
    // Auto-refresh follows the state's setting and is keyed on the selected pool id, with an empty
    // key when no pool is selected.
    val screenRefresh = rememberScreenRefresh(
        store = store,
        autoRefreshEnabled = state.autoRefresh,
        autoRefreshKey = selectedPool?.id ?: "",
        action = refresh,
    )
    // Filtering happens on every recomposition. With "confirmed", only CONFIRMED blocks are kept,
    // and any key other than the three named ones falls through to ORPHANED.
    val blocks = state.blocks.filter {
        filter.value == "all" || it.status == when (filter.value) {
            "pending" -> BlockStatus.PENDING
            "confirmed" -> BlockStatus.CONFIRMED
            else -> BlockStatus.ORPHANED
        }
    }
    AppScreen(
        title = "Blocks found",
        subtitle = "Follow every block from discovery to confirmation.",
        refreshing = screenRefresh.refreshing,
        onRefresh = screenRefresh::refresh,
    ) {
        // The selector shows even with no pool selected, but everything after it needs a selected
        // pool.
        PoolSelector(store, state, market)
        selectedPool?.let { pool ->
            MetricGrid(listOf(
                MetricData("Confirmed", Format.number(pool.totalConfirmedBlocks), accent = true),
                MetricData("Maturing", Format.number(pool.totalPendingBlocks)),
                MetricData("All-time blocks", Format.number(pool.totalBlocks)),
                MetricData("Last block", Format.timeAgo(pool.lastPoolBlockTime)),
            ))
            // The count is of all loaded blocks, not the filtered list, so it stays the same when
            // chips change.
            Section("Recent blocks", "${state.blocks.size} loaded")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                FILTERS.forEach { (value, label) ->
                    val selected = filter.value == value
                    // Keyed on the filter state and value so each chip keeps the same click lambda
                    // across recompositions.
                    val select = remember(filter, value) { { filter.value = value } }
                    Chip(label, selected, select)
                }
            }
            // The error appears alongside any blocks already loaded, so stale results stay
            // visible.
            blocksRequest.error?.let { Notice("Could not refresh blocks", it, true) }
            // Only shown when nothing has loaded yet, so a background refresh leaves the list in
            // place.
            if (blocksRequest.loading && state.blocks.isEmpty()) Notice("Loading blocks…", loading = true)
            // Suppressed while loading or after an error, so the empty message never contradicts
            // those notices.
            if (blocks.isEmpty() && !blocksRequest.loading && blocksRequest.error == null) {
                Notice("No blocks in this view", "New blocks will appear here when reported by the pool.")
            }
            blocks.forEach { block ->
                Panel {
                    SpacedRow {
                        // Uses the block height when present, for example "Block #1,234", and
                        // otherwise a shortened hash.
                        Label("Block ${block.blockHeight?.let { "#${Format.number(it)}" } ?: Format.shortAddress(block.hash)}", Modifier.weight(1f), weight = FontWeight.Bold, size = 16.sp)
                        // PENDING is relabelled MATURING to match the filter chip, and other
                        // statuses show their enum name.
                        Badge(when (block.status) {
                            BlockStatus.PENDING -> "MATURING"
                            else -> block.status.name
                        }, when (block.status) {
                            // Confirmed blocks use the secondary tone and orphaned ones the
                            // negative tone, while pending falls to primary.
                            BlockStatus.CONFIRMED -> Tone.SECONDARY
                            BlockStatus.ORPHANED -> Tone.NEGATIVE
                            else -> Tone.PRIMARY
                        })
                    }
                    // Lets the user select and copy the reward amount.
                    SelectionContainer {
                        Text(
                            Format.currency(block.reward, pool.coin.symbol),
                            color = colors.text,
                            fontSize = 23.sp,
                            lineHeight = 29.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    SpacedRow {
                        Label("Effort ${Format.percent(block.effort, true)}", Modifier.weight(1f), true, 12.sp)
                        Label(Format.timeAgo(block.created), muted = true, size = 12.sp)
                    }
                    if (block.status == BlockStatus.PENDING) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            SpacedRow {
                                Label("Confirmation progress", Modifier.weight(1f), true, 12.sp)
                                Label(Format.percent(block.confirmationProgress, true), size = 12.sp)
                            }
                            // A missing progress value counts as zero and the value is clamped, so
                            // 0.42 fills 42% of the bar and 1.3 fills all of it.
                            val fraction = (block.confirmationProgress ?: 0.0).coerceIn(0.0, 1.0).toFloat()
                            // The track is drawn in the border colour, with the progress fill
                            // layered inside it.
                            Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(4.dp)).background(colors.border)) {
                                Box(Modifier.fillMaxWidth(fraction).height(5.dp).clip(RoundedCornerShape(4.dp)).background(colors.primary))
                            }
                            Label("Reward is pending until the network confirms this block.", muted = true, size = 11.sp)
                        }
                    }
                    // The finder line is left out when the block has no miner address.
                    if (block.miner.isNotEmpty()) Label("Found by ${Format.shortAddress(block.miner)}", muted = true, size = 12.sp)
                    // Only explorer links served over HTTPS are offered.
                    block.infoLink?.takeIf { it.startsWith("https://", ignoreCase = true) }?.let { link ->
                        val openBlock = remember(context, link) { { openUrl(context, link) } }
                        AppButton("View in explorer", openBlock, secondary = true, external = true)
                    }
                }
            }
            // The pool id is URI-encoded so ids with reserved characters cannot alter the path,
            // and the lambda is rebuilt when the context or pool changes.
            val openPool = remember(context, pool) {
                { openUrl(context, "https://pools.example/pool/${encodeUriComponent(pool.id)}/blocks") }
            }
            AppButton("View all pool blocks", openPool, secondary = true, external = true)
        }
    }
}
