/*
 * Holds the pool picker, the coin badge and the earnings-estimate blocks that the screens use.
 * PoolSelector shows the chosen pool in a clickable panel. Once tapped, it composes a bottom sheet
 * that filters state.pools by the search text and lists the matches as rows. A row closes the
 * sheet through the shared close lambda, which hides the sheet with its animation before clearing
 * open. CoinIcon derives a stable colour from the coin's names. EstimatedEarnings wraps
 * EarningsAmounts, which renders a per-unit estimate or a muted notice when there is none.
 */
package com.dallario.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallario.data.Earnings
import com.dallario.data.Format
import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.data.Pool
import com.dallario.ui.theme.Theme
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// PoolSelector — the selected pool, opening a searchable sheet of every pool.
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoolSelector(store: MiningStore, state: MiningState, market: EarningsMarket) {
    val colors = Theme.colors
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // This is saveable, so a sheet that was open is shown again after the activity is recreated.
    var open by rememberSaveable { mutableStateOf(false) }
    val selected = state.selectedPool
    // Clipping before clickable keeps the press ripple inside the rounded corners.
    Panel(modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { open = true }) {
        if (selected != null) {
            with(PoolPanelContent(market, selected, false, colors)) { Content() }
        } else {
            Label("Choose a pool", weight = FontWeight.Bold)
            Label("Tap to pick a coin and payout mode.", muted = true)
        }
    }
    // While the sheet is closed, nothing below is composed. The sheet state and search text
    // therefore leave composition, and the search starts empty each time the sheet reopens.
    if (!open) return

    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var query by rememberSaveable { mutableStateOf("") }
    // Hides the sheet, then removes it, so a row's click closes it with its animation.
    val close = remember(sheetState, scope) {
        { scope.launch { hideSheet(sheetState) }.invokeOnCompletion { open = false }; Unit }
    }
    // The pool list and prices stay fresh while the sheet is open; its first run always refreshes.
    val firstRefreshPending = remember { Ref.BooleanRef().apply { element = true } }
    // The effect is keyed on the auto-refresh setting, so toggling that setting cancels it and
    // starts it again. The effect also ends when the sheet leaves composition.
    LaunchedEffect(state.autoRefresh) { pollPools(firstRefreshPending, state, store) }

    // The query is trimmed, so a query of only spaces counts as empty and matches every pool.
    val q = query.trim()
    // Matching is case-insensitive against coin name, symbol or payout scheme. For example, "xel"
    // finds the pool whose coin name contains Xelis, and part of a scheme name lists every pool
    // using that scheme.
    val matches: List<Pool> = state.pools.filter { pool ->
        q.isEmpty() || pool.coin.name.contains(q, ignoreCase = true) ||
            pool.coin.symbol.contains(q, ignoreCase = true) ||
            pool.paymentProcessing.payoutScheme.contains(q, ignoreCase = true)
    }
    val itemContent = PoolSelectorItemContent(matches, state, haptics, store, close, colors, market)
    // A swipe or scrim dismissal has already animated the sheet away, so this only clears open.
    ModalBottomSheet(
        onDismissRequest = { open = false },
        sheetState = sheetState,
        containerColor = colors.background,
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Search coins", color = colors.subtext) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        )
        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by pool id, so a row keeps its identity when filtering shifts its
            // index.
            items(
                count = matches.size,
                key = PoolSelectorKeys({ (it as Pool).id }, matches),
                contentType = PoolSelectorContentTypes(PoolSelectorNullKey, matches),
            ) { index -> itemContent(this, index) }
            // The no-match label is added only when the filter leaves nothing. The spacer after it
            // is always the last item.
            if (matches.isEmpty()) item(content = ComposableSingletonsMiningUIKt.noMatchesLabel)
            item(content = ComposableSingletonsMiningUIKt.navigationBarSpacer)
        }
    }
}

// ---------------------------------------------------------------------------
// CoinIcon — placeholder coin art: a solid disc with the symbol's letters.
// ---------------------------------------------------------------------------

@Composable
fun CoinIcon(symbol: String, className: String, size: Int = 40) {
    // The coin's class picks the disc's hue, so different coins read apart.
    val hue = ((className + symbol).hashCode() and 0x7fffffff) % 360
    // The hue above masks off the sign bit, so the remainder lies in 0..359. The same class and
    // symbol always give the same colour.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Color.hsv(hue.toFloat(), 0.65f, 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // The text shows at most three letters, upper-cased. The font size is 0.3 of the diameter,
        // so the default size of 40 gives 12 sp.
        Text(
            symbol.take(3).uppercase(),
            color = Color.White,
            fontSize = (size * 0.3f).sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

// ---------------------------------------------------------------------------
// Earnings estimate — coins (and USD) per day for one hashrate unit.
// ---------------------------------------------------------------------------

@Composable
fun EarningsAmounts(estimate: Earnings.EarningsPerUnit?, symbol: String, showUsd: Boolean) {
    if (estimate == null) {
        Label("Earnings estimate unavailable", muted = true, size = 12.sp)
        return
    }
    // Shows the amount for one day and a single hashrate unit, in the estimate's own unit.
    Label(
        "≈ ${Earnings.formatEstimatedCoins(estimate.coinsPerDay)} $symbol / day per 1 ${estimate.unit}",
        weight = FontWeight.SemiBold,
        size = 13.sp,
    )
    // The USD line needs both the caller's flag and a non-null usdPerDay; if either is missing,
    // the line is dropped.
    if (showUsd && estimate.usdPerDay != null) {
        Label("≈ ${Format.usd(estimate.usdPerDay)} / day", muted = true, size = 12.sp)
    }
}

/**
 * A titled panel around EarningsAmounts for the pool's estimate, always asking for the USD line.
 */
@Composable
fun EstimatedEarnings(pool: Pool, market: EarningsMarket) {
    Panel {
        Label("Estimated earnings", weight = FontWeight.Bold)
        EarningsAmounts(market.estimateFor(pool), pool.coin.symbol, showUsd = true)
    }
}
