/*
 * Lays out one pool's row inside a caller's Column: first a header row with icon, name and
 * hashrate, scheme badge and optional tick, then the earnings amounts. The market, pool, selection
 * flag and colors are fixed at construction and read on each composition. Content is an extension
 * on ColumnScope, so it can only be called from inside a Column.
 */
package com.dallario.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallario.data.Format
import com.dallario.data.Pool
import com.dallario.ui.theme.AppColors

/**
 * A pool row's visual content — coin icon, name and pool hashrate, the payout-scheme
 * badge, the selected tick, and the estimated earnings for the row's own coin.
 */
class PoolPanelContent(
    private val market: EarningsMarket,
    private val pool: Pool,
    private val isSelected: Boolean,
    private val colors: AppColors,
) {
    @Composable
    fun ColumnScope.Content() {
        SpacedRow {
            CoinIcon(pool.coin.symbol, pool.coin.type, 34)
            // Weight 1f gives the name column all remaining width, which pushes the badge and tick
            // to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(pool.coin.displayName, color = colors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${pool.coin.symbol} · ${Format.hashrate(pool.poolStats.poolHashrate, pool.coin.algorithm)}",
                    color = colors.subtext, fontSize = 11.sp,
                )
            }
            // An empty scheme shows "POOL". Only the exact string "SOLO" gets the secondary tone,
            // so an empty or any other scheme is shown as primary.
            Badge(
                text = pool.paymentProcessing.payoutScheme.ifEmpty { "POOL" },
                tone = if (pool.paymentProcessing.payoutScheme == "SOLO") Tone.SECONDARY else Tone.PRIMARY,
            )
            if (isSelected) Icon(Icons.Outlined.Check, null, Modifier.size(17.dp), tint = colors.primary)
        }
        EarningsAmounts(market.estimateFor(pool), pool.coin.symbol, showUsd = true)
    }
}
