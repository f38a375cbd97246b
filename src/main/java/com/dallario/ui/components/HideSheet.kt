package com.dallario.ui.components

import androidx.compose.material3.SheetState

/**
 * Suspends until the hide animation ends, or throws if cancelled first.
 */
suspend fun hideSheet(sheetState: SheetState) = sheetState.hide()
