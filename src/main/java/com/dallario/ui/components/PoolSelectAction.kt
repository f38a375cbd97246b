package com.dallario.ui.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.dallario.data.MiningStore
import com.dallario.data.Pool

/**
 * Returns the pool-row click action: fire long-press haptic feedback, set [pool] as
 * the selected pool via [store], then invoke [close].
 */
fun poolSelectAction(
    haptics: HapticFeedback,
    store: MiningStore,
    pool: Pool,
    close: () -> Unit,
): () -> Unit = {
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    store.setSelectedPool(pool.id)
    close()
}
