/*
 * Builds a settings screen from a MiningState snapshot and sends every change back through the
 * MiningStore or the caller. The theme and auto-refresh toggles call store setters, the wallet
 * button calls onWallet, and wallet removal calls store.clearWallets. The screen only reads state,
 * so new values appear when the caller recomposes it with an updated MiningState. Two saveable
 * flags drive a two-step removal confirmation and a success notice. ToggleRow pairs a bold title
 * and muted subtitle with a themed Switch.
 */
package com.dallario.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.dallario.data.Format
import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.ui.components.AppButton
import com.dallario.ui.components.AppScreen
import com.dallario.ui.components.Label
import com.dallario.ui.components.Panel
import com.dallario.ui.components.Section
import com.dallario.ui.components.SpacedRow
import com.dallario.ui.components.openUrl
import com.dallario.ui.theme.Theme

@Composable
fun SettingsScreen(
    store: MiningStore,
    state: MiningState,
    onWallet: () -> Unit,
) {
    val colors = Theme.colors
    val context = LocalContext.current
    // Puts wallet removal behind a second tap; rememberSaveable keeps a pending confirmation
    // across configuration changes such as rotation.
    var confirmRemove by rememberSaveable { mutableStateOf(false) }
    // Controls the success notice shown after clearing.
    var removed by rememberSaveable { mutableStateOf(false) }
    val pool = state.selectedPool
    val wallet = state.selectedWallet
    // Counts only non-empty addresses, so three stored entries with one empty value give saved =
    // 2. This count feeds the section header, the confirmation prompt and the remove button's
    // enabled flag.
    val saved = state.walletAddresses.values.count { it.length > 0 }

    AppScreen("Settings", "Make your mining dashboard feel like home.") {
        Section("Appearance")
        Panel {
            // The switch shows state.darkTheme and passes the store setter as its callback, so its
            // position changes only when the store publishes new state.
            ToggleRow("Dark mode", "Saved on this device", state.darkTheme, store::setDarkTheme)
        }

        Section("Wallets", "$saved saved")
        Panel {
            // With no selected pool the header shows a placeholder, and the button below is
            // disabled so the wallet flow can't be opened.
            Label(
                if (pool != null) "${pool.coin.symbol} · ${pool.paymentProcessing.payoutScheme}"
                else "No pool selected",
                weight = FontWeight.Bold,
            )
            // A non-empty wallet is shortened with Format.shortAddress. An empty one gets a prompt
            // instead, which matches the button's Add or Manage label.
            Label(
                if (wallet.length > 0) Format.shortAddress(wallet)
                else "Add a public address to follow your mining activity.",
                muted = true,
            )
            AppButton(
                if (wallet.length > 0) "Manage wallet" else "Add wallet",
                onWallet,
                enabled = pool != null,
            )
        }

        Section("Live data")
        Panel {
            ToggleRow(
                "Auto refresh",
                "Refresh the active screen while the app is open.",
                state.autoRefresh,
                store::setAutoRefresh,
            )
        }
        Panel {
            Label(
                "Pull down on a screen to refresh. Coins and payout modes are discovered from the live service. Unsupported statistics show a dash, and connection errors are shown on the affected screen.",
                muted = true,
            )
            Label(
                "Mining runs on your hardware. This app monitors the pool; it does not mine on your phone.",
                muted = true,
            )
            AppButton("Open Hashdeck", { openUrl(context, "https://hashdeck.example") }, secondary = true, external = true)
        }

        Section("Privacy & data")
        Panel {
            Label(
                "Wallet addresses and your theme are stored on this device. Wallet lookups send the selected public address to the Hashdeck API over HTTPS. Coin icons and statistics are loaded from Hashdeck.",
                muted = true,
            )
            Label(
                "The service retains technical access logs, which can include request addresses and network information. See the privacy policy for details.",
                muted = true,
            )
            AppButton(
                "Privacy policy",
                { openUrl(context, "https://hashdeck.example/privacy-policy.html") },
                secondary = true,
                external = true,
            )
            Label(
                "Removing saved wallets clears this app's local wallet history. It does not change the pool's records or your actual wallets.",
                muted = true,
            )
            // This is the second step of removal. The prompt repeats the saved count, and only the
            // confirm button clears anything.
            if (confirmRemove) {
                Label("Remove all $saved saved wallet addresses from this app?", color = colors.negative)
                AppButton(
                    "Remove all saved wallets",
                    {
                        // Clears first, then closes the prompt and raises the notice. If the store
                        // empties walletAddresses, saved drops to 0 and the remove button becomes
                        // disabled.
                        store.clearWallets()
                        confirmRemove = false
                        removed = true
                    },
                )
                // Cancel only closes the prompt. Nothing is cleared, and removed stays false
                // because opening the prompt reset it.
                AppButton("Cancel", { confirmRemove = false }, secondary = true)
            } else {
                AppButton(
                    "Remove saved wallets",
                    {
                        confirmRemove = true
                        // Hides an earlier success notice while the new confirmation is pending.
                        removed = false
                    },
                    secondary = true,
                    enabled = saved > 0,
                )
            }
            // Stays visible until another removal is started, since nothing else resets removed.
            if (removed) {
                Label("Saved wallets removed.", color = colors.secondary)
            }
        }
        Panel {
            SpacedRow {
                Label("Hashdeck", weight = FontWeight.Bold)
            }
            Label("Support: support@hashdeck.example", muted = true)
            AppButton(
                "Help & frequently asked questions",
                { openUrl(context, "https://hashdeck.example/faq") },
                secondary = true,
                external = true,
            )
            SpacedRow(content = ComposableSingletonsSettingsScreenKt.versionRowContent)
        }

    }
}

@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = Theme.colors
    SpacedRow {
        // weight(1f) gives the text column the space the Switch leaves free, so long subtitles
        // wrap instead of pushing the Switch aside.
        Column(Modifier.weight(1f)) {
            Label(title, weight = FontWeight.Bold)
            Label(subtitle, muted = true)
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.semantics { contentDescription = title },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = colors.primary,
                uncheckedThumbColor = colors.subtext,
                uncheckedTrackColor = colors.border,
                uncheckedBorderColor = colors.border,
            ),
        )
    }
}
