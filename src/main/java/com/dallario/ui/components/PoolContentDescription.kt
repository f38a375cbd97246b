package com.dallario.ui.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.dallario.data.Pool

/**
 * Semantics for a pool row: a single "<coin> <scheme>" content description.
 */
fun poolContentDescription(pool: Pool): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "${pool.coin.name} ${pool.paymentProcessing.payoutScheme}"
}
