package com.dallario.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dallario.ui.components.Label

/**
 * Content of the version row on the settings screen.
 */
internal object ComposableSingletonsSettingsScreenKt {
  /**
   * weight(1f) gives the first label all leftover width, which pushes the second label to the
   * row's end.
   */
  @JvmField
  internal val versionRowContent: @Composable RowScope.() -> Unit = {
    Label("Version", Modifier.weight(1f), true)
    Label("1.3.0")
  }
}
