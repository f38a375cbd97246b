package com.dallario.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds the composable lambdas of the mining UI that capture nothing,
 * so that each is only instantiated once.
 */
object ComposableSingletonsMiningUIKt {
  /**
   * Trailing spacer that keeps list content clear of the navigation bar.
   */
  internal val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
          modifier = Modifier.navigationBarsPadding(),
        )
      }

  /**
   * Shown when no pool matches the search.
   */
  internal val noMatchesLabel: @Composable LazyItemScope.() -> Unit = {
        Label("No pools match this search.", muted = true)
      }

}
