package com.dallario.ui.components

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Pause/dispose result of the earnings market's resume effect.
internal class EarningsMarketPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * This runs on each pause and again on disposal, so anything added here must tolerate repeated
     * calls.
     */
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release when the screen pauses or leaves composition.
    }
}
