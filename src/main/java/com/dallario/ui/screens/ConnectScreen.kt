/*
 * Builds connection settings for a miner and shows them for the selected pool. connectionDetails
 * turns a pool, region, port number, port and wallet into four things: the endpoint URL, the
 * login, an optional miner command line and a multi-line share text. ConnectScreen lets the user
 * pick a region and a port, both remembered per pool id. It then passes those picks to
 * connectionDetails, renders the result, and hands the share text to shareText.
 */
package com.dallario.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallario.data.Earnings
import com.dallario.data.Format
import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.data.Pool
import com.dallario.data.PoolPort
import com.dallario.data.Region
import com.dallario.data.Regions
import com.dallario.ui.components.AppButton
import com.dallario.ui.components.AppScreen
import com.dallario.ui.components.Badge
import com.dallario.ui.components.Chip
import com.dallario.ui.components.Fill
import com.dallario.ui.components.Label
import com.dallario.ui.components.Notice
import com.dallario.ui.components.Panel
import com.dallario.ui.components.Section
import com.dallario.ui.components.SpacedRow
import com.dallario.ui.components.Tone
import com.dallario.ui.components.shareText
import com.dallario.ui.theme.Theme

/** Endpoint, login and miner command for [port] (numbered [portNumber]) of [pool] in [region]. */
internal fun connectionDetails(pool: Pool, region: Region, portNumber: String, port: PoolPort, wallet: String): ConnectionDetails {
    // A port's own connectHost wins. Otherwise Quantus pools use the region's Quantus host and all
    // other pools use its regular host.
    val host = port.connectHost ?: if (Earnings.isQuantus(pool)) region.quantusHost else region.host
    val endpoint = "${if (port.tls == true) "stratum+ssl" else "stratum+tcp"}://$host:$portNumber"
    // Only the first listed verified miner is used. With no list, or an empty one, the command is
    // null.
    val command = port.verifiedMiners?.firstOrNull()?.let { miner -> "$miner -o $endpoint -u $wallet -p x" }
    // listOfNotNull drops the command line when there is no command, leaving only the endpoint and
    // login lines.
    val share = listOfNotNull("Endpoint: $endpoint", "Login: $wallet", command?.let { "Command: $it" }).joinToString("\n")
    // The flag is true only when the port lists at least one verified miner.
    return ConnectionDetails(endpoint, wallet, command, !port.verifiedMiners.isNullOrEmpty(), share)
}

/**
 * Shows a notice and stops when no pool is selected. When the pool reports no ports, it stops
 * after the region chips. Otherwise it lists every port as a tappable panel, followed by the
 * connection details for the chosen port.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ConnectScreen(store: MiningStore, state: MiningState, onClose: () -> Unit) {
    val colors = Theme.colors
    val context = LocalContext.current
    val pool = state.selectedPool
    AppScreen(
        title = "Connect a miner",
        subtitle = "Point your miner at the pool with these settings.",
        action = {
            TextButton(onClick = onClose) {
                Text("Close", color = colors.primary, fontWeight = FontWeight.Bold)
            }
        },
    ) {
        if (pool == null) {
            Notice("Choose a pool first", "Return to the Dashboard and select a coin and payout mode.")
            return@AppScreen
        }
        val regions = Regions.forCoin(pool.coin.symbol, pool.id)
        // Keyed on the pool id, so picking another pool resets the region to that pool's first
        // region.
        var regionId by rememberSaveable(pool.id) { mutableStateOf(regions.first().id) }
        // Falls back to the first region when the saved id is not in this pool's list.
        val region = regions.firstOrNull { it.id == regionId } ?: regions.first()
        // Ports sort in numeric order, with any key that isn't a number placed last. Sorted as
        // plain strings, "10000" would come before "3333".
        val ports = pool.ports.entries.sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }
        // This is null when the pool has no ports; the early return below handles that case.
        var portNumber by rememberSaveable(pool.id) { mutableStateOf(ports.firstOrNull()?.key) }
        val wallet = state.walletFor(pool.id)

        Section("Region")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            regions.forEach { r -> Chip(r.name, r.id == region.id, { regionId = r.id }) }
        }

        Section("Port", "${ports.size} available")
        if (ports.isEmpty()) {
            Notice("No ports reported", "The pool has not published its mining ports yet.")
            return@AppScreen
        }
        ports.forEach { (number, port) ->
            val selected = number == portNumber
            // The chosen port is outlined in the primary colour, and tapping a panel makes that
            // port the chosen one.
            Panel(
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { portNumber = number },
                borderColor = if (selected) colors.primary else null,
            ) {
                SpacedRow {
                    Label("Port $number", weight = FontWeight.Bold)
                    Label(port.name.orEmpty(), muted = true)
                    Fill()
                    if (port.tls == true) Badge("TLS", Tone.SECONDARY)
                }
                Label("Difficulty ${Format.difficulty(port.difficulty)}", muted = true, size = 12.sp)
            }
        }

        // Falls back to the first port when the saved number is no longer listed. The empty check
        // above guarantees that a first port exists.
        val (number, port) = ports.firstOrNull { it.key == portNumber } ?: ports.first()
        val details = connectionDetails(pool, region, number, port, wallet)
        Section("Connection details")
        // The notice is added, but the details still render, with a dash standing in for the empty
        // login.
        if (wallet.isEmpty()) Notice("Add your wallet", "Your public address is the login. Save it on the Wallet screen first.")
        Panel {
            Label("Endpoint", muted = true)
            Label(details.endpoint, weight = FontWeight.Bold, selectable = true)
            Label("Login", muted = true)
            Label(details.login.ifEmpty { "—" }, selectable = true)
            if (details.command != null) {
                Label("Command", muted = true)
                Label(details.command, selectable = true)
            } else {
                Label("No verified miner is listed for this port.", muted = true)
            }
            // The fingerprint rows appear only when the port publishes a fingerprint.
            port.tlsCertSha256?.let {
                Label("TLS fingerprint (SHA-256)", muted = true)
                Label(it, selectable = true)
            }
        }
        // Shares the exact text that connectionDetails built, so it matches the fields shown
        // above.
        AppButton("Share", { shareText(context, details.share) })
    }
}
