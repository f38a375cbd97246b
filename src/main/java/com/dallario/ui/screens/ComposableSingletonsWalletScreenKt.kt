package com.dallario.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dallario.ui.components.Label

/**
 * Content of the wallet privacy notice panel.
 */
internal object ComposableSingletonsWalletScreenKt {
  /**
   * One shared lambda holds the whole notice. The second label describes how the address lookup
   * reaches the network, so its wording has to change if that lookup changes.
   */
  @JvmField
  internal val walletPanelContent: @Composable ColumnScope.() -> Unit = {
    Label("Your keys stay with you", weight = FontWeight.Bold)
    Label("Only enter your public mining address. Orelode never needs your private key or recovery phrase. Looking up this address sends it to the orelode.example API over HTTPS.", muted = true)
    Label("A new or idle wallet may have no recorded mining activity yet.", muted = true)
  }
}
