/*
 * Suspends until the given bottom sheet finishes hiding, wrapping the experimental Material 3
 * sheet API.
 */
package com.dallario.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
suspend fun hideSheet(sheetState: SheetState) = sheetState.hide()
