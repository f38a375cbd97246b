/*
 * Lets the user enter, check, save or remove a public wallet address for the selected pool.
 * validateWalletAddress checks the trimmed text and returns either an error message or null.
 * WalletScreen keeps a draft and an error string as saveable state. Its local saveWallet sends
 * both the keyboard Done action and the Save button through that check, writes the trimmed address
 * to the store and then calls onDismiss. When no pool is selected, only a notice is shown and
 * saving does nothing.
 */
package com.dallario.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.ui.components.AppButton
import com.dallario.ui.components.AppScreen
import com.dallario.ui.components.Badge
import com.dallario.ui.components.BulletList
import com.dallario.ui.components.Label
import com.dallario.ui.components.Notice
import com.dallario.ui.components.Panel
import com.dallario.ui.components.SpacedRow
import com.dallario.ui.components.CoinIcon
import com.dallario.ui.theme.Theme

private const val MAX_WALLET_ADDRESS_LENGTH = 512

/**
 * Returns null when the address is accepted, otherwise the message to show. The checks run in
 * order on the trimmed text, so surrounding spaces are dropped but inner ones fail: "  abc  "
 * passes as "abc", while "ab c" gets the whitespace message. Whitespace and over-length input get
 * the same message.
 */
internal fun validateWalletAddress(input: String): String? {
    val value = input.trim()
    return when {
        value.isEmpty() -> "Enter the public wallet address you use for this pool."
        value.any(Char::isWhitespace) -> "Check for spaces or extra text. Use a public address, never a recovery phrase."
        // The length is measured after trimming, so 512 characters plus a trailing space still
        // pass this check.
        value.length > MAX_WALLET_ADDRESS_LENGTH -> "Check for spaces or extra text. Use a public address, never a recovery phrase."
        else -> null
    }
}

@Composable
fun WalletScreen(
  store: MiningStore,
  state: MiningState,
  onDismiss: () -> Unit,
) {
  val colors = Theme.colors
  val pool = state.selectedPool
  val selectedWallet = state.selectedWallet
  // rememberSaveable keeps a draft across recompositions and configuration changes. Keyed on the
  // saved wallet and the selected pool, it resets the field and clears the error whenever either
  // changes. Without the keys, switching pools would show the previous pool's draft.
  var walletInput by rememberSaveable(selectedWallet, state.selectedPoolId) { mutableStateOf(selectedWallet) }
  // An empty string means there is no error; isError and the error label below both test for a
  // non-empty value.
  var walletError by rememberSaveable(selectedWallet, state.selectedPoolId) { mutableStateOf("") }

  fun saveWallet() {
    // Without a selected pool there is nowhere to store the address, so the call returns without
    // setting an error.
    val selectedPool = pool ?: return
    val validationError = validateWalletAddress(walletInput)
    if (validationError != null) {
      walletError = validationError
      return
    }
    // The stored value is the trimmed text that validation checked, not the raw draft with its
    // surrounding spaces.
    store.setWalletAddress(selectedPool.id, walletInput.trim())
    onDismiss()
  }

  // imePadding pads the column by the height of the on-screen keyboard, so the field and buttons
  // stay above it.
  Column(Modifier.imePadding()) {
    AppScreen(
      title = "Watch your wallet",
      subtitle = "Follow your miners, balances and payouts.",
      action = {
        TextButton(onClick = onDismiss) {
          Text("Close", color = colors.primary, fontWeight = FontWeight.Bold)
        }
      },
    ) {
      // Because pool is null-checked here, the else branch uses it directly for the coin details
      // and the remove action.
      if (pool == null) {
        Notice(
          title = "Choose a pool first",
          message = "Return to Overview and select a coin and payout mode.",
        )
      } else {
        Panel {
          SpacedRow {
            CoinIcon(symbol = pool.coin.symbol, className = pool.coin.type)
            Column(Modifier.weight(1f)) {
              Label(pool.coin.displayName, weight = FontWeight.Bold)
              Label(pool.coin.symbol, muted = true)
            }
            Badge(pool.paymentProcessing.payoutScheme)
          }
          Label(
            text = "This address is saved for this pool and payout mode on this device.",
            muted = true,
          )
          // Every edit clears the error, even one rejected by the length cap, so a stale message
          // goes away as soon as the user types again.
          OutlinedTextField(
            value = walletInput,
            onValueChange = {
              // Edits that would exceed the maximum length are ignored
              if (it.length <= MAX_WALLET_ADDRESS_LENGTH) {
                walletInput = it
              }
              walletError = ""
            },
            modifier = Modifier
              .fillMaxWidth()
              .heightIn(min = 50.dp)
              .semantics { contentDescription = "Public wallet address" },
            label = { Text("Public wallet address", color = colors.subtext) },
            isError = walletError.isNotEmpty(),
            keyboardOptions = KeyboardOptions(
              capitalization = KeyboardCapitalization.None,
              autoCorrectEnabled = false,
              keyboardType = KeyboardType.Ascii,
              imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { saveWallet() }),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
              focusedTextColor = colors.text,
              unfocusedTextColor = colors.text,
              errorTextColor = colors.text,
              focusedContainerColor = colors.background,
              unfocusedContainerColor = colors.background,
              errorContainerColor = colors.background,
              cursorColor = colors.primary,
              focusedBorderColor = colors.primary,
              unfocusedBorderColor = colors.border,
              errorBorderColor = colors.negative,
            ),
          )
          // The message appears only after a failed save, and it stays until the next edit or
          // until a key change resets the state.
          if (walletError.isNotEmpty()) {
            Label(walletError, color = colors.negative)
          }
          AppButton("Save wallet", onClick = ::saveWallet)
          // The remove button appears only when an address is already saved. It writes an empty
          // string for this pool without validation and then closes the screen.
          if (selectedWallet.isNotEmpty()) {
            AppButton(
              "Remove saved wallet",
              onClick = {
                store.setWalletAddress(pool.id, "")
                onDismiss()
              },
              secondary = true,
            )
          }
        }

        Panel(content = ComposableSingletonsWalletScreenKt.walletPanelContent)

        // The guidance list is fixed text; it does not depend on the entered address or on which
        // pool is selected.
        Panel {
          BulletList(listOf(
            "Optional: upstream 1-minER can verify wallet details with the selected pool before you save them.",
            "This replica stores the address exactly as entered and does not claim external pool verification.",
            "ASIC and GPU pools need separate worker names so each rig can be monitored.",
            "Upstream 1-minER checks the worker name during setup. In this replica, keep it to letters, numbers, underscores, dots or hyphens.",
            "Never enter a recovery phrase, private key or seed phrase in pool settings.",
          ))
        }
      }
    }
  }
}
