package com.dallario.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.data.Pool
import com.dallario.ui.theme.AppColors

// Renders one pool tile of the pool selector list.
internal class PoolSelectorItemContent(
    private val items: List<Pool>,
    private val state: MiningState,
    private val haptics: HapticFeedback,
    private val store: MiningStore,
    private val close: () -> Unit,
    private val colors: AppColors,
    private val market: EarningsMarket,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val pool = items[index]
        // Exactly one row is selected, and only when its id equals the state's selected id.
        val selected = state.selectedPoolId == pool.id
        // Rounded hit area so the ripple follows the panel's corners.
        val rowModifier = Modifier.clip(RoundedCornerShape(16.dp))
        // The selection action is remembered per pool row; clip precedes clickable so the ripple is
        // circumscribed by the rounded corners.
        val onSelect = remember(haptics, store, pool, close) {
            // The remember keys make a changed pool or close callback rebuild the action, so a
            // click never acts on a stale pool.
            poolSelectAction(haptics, store, pool, close)
        }
        val clickable = rowModifier.clickable(
            onClick = onSelect,
        ).semantics(properties = remember(pool) { poolContentDescription(pool) })
        // The whole card selects the pool; the selected one gets a faint primary tint and a primary border.
        val background = if (selected) colors.primary.copy(alpha = 0.07f) else colors.card
        val border = if (selected) colors.primary else colors.border
        Panel(
            modifier = clickable, background = background, borderColor = border, padding = 15,
        ) { with(PoolPanelContent(market, pool, selected, colors)) { Content() } }
    }
}
