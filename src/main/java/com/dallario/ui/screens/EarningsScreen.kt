/*
 * Renders an earnings view for the selected pool and the wallet stored for it. It shows estimated
 * earnings, pool-reported balances, a seven-day bar chart of payments and a paged payment list. A
 * refresh action first fetches pools, then reads the store's current selection and runs the price,
 * miner-stats and payments fetches in parallel, waiting on all of them. rememberScreenRefresh is
 * given that action, a 60-second interval, the auto-refresh flag and a key built from pool id and
 * wallet. The chart and totals are computed only from payments already loaded into state, and
 * without a wallet the screen stops after a prompt to add one.
 */
package com.dallario.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallario.data.Format
import com.dallario.data.MiningState
import com.dallario.data.MiningStore
import com.dallario.data.Resource
import com.dallario.data.encodeUriComponent
import com.dallario.ui.components.AppButton
import com.dallario.ui.components.AppScreen
import com.dallario.ui.components.Badge
import com.dallario.ui.components.EstimatedEarnings
import com.dallario.ui.components.Fill
import com.dallario.ui.components.Label
import com.dallario.ui.components.MetricData
import com.dallario.ui.components.MetricGrid
import com.dallario.ui.components.Notice
import com.dallario.ui.components.Panel
import com.dallario.ui.components.PoolSelector
import com.dallario.ui.components.Section
import com.dallario.ui.components.SpacedRow
import com.dallario.ui.components.Tone
import com.dallario.ui.components.openUrl
import com.dallario.ui.components.rememberEarningsMarket
import com.dallario.ui.components.rememberScreenRefresh
import com.dallario.ui.theme.Theme
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.joinAll

@Composable
fun EarningsScreen(store: MiningStore, state: MiningState, onWallet: () -> Unit) {
    val c = Theme.colors
    val context = LocalContext.current
    val market = rememberEarningsMarket(state)
    val pool = state.selectedPool
    val wallet = state.walletFor(pool?.id)
    // This is a render limit, not a fetch size. It is saveable and keyed on pool id and wallet, so
    // switching either one resets it to 30 rows.
    var visiblePayments by rememberSaveable(pool?.id, wallet) { mutableIntStateOf(30) }
    val paymentsRequest = state.request(Resource.PAYMENTS)
    // An example key is "p1:addr". With no pool selected, the id interpolates as "null".
    val autoRefreshKey = "${pool?.id}:$wallet"
    // This has no remember keys, so the lambda is built once. It reads selection from the store's
    // current state when it runs, instead of capturing pool and wallet from this composition, so a
    // later refresh still targets the latest selection.
    val refresh = remember<suspend MiningStore.() -> Unit> {
        {
            // This call finishes before the selection is read, so the fetches below use the
            // selection as it stands after the pool list is fetched.
            fetchPools()
            val selectedPool = current.selectedPoolId
            val selectedWallet = current.walletFor(selectedPool)
            val jobs = buildList {
                add(launch { fetchPrices() })
                // Prices are always fetched. Stats and payments need both a selected pool and a
                // non-empty wallet.
                if (selectedPool != null && selectedWallet.isNotEmpty()) {
                    add(launch { fetchMinerStats(selectedPool, selectedWallet) })
                    add(launch { fetchPayments(selectedPool, selectedWallet) })
                }
            }
            // The action returns only after every launched fetch has completed.
            jobs.joinAll()
        }
    }
    val screenRefresh = rememberScreenRefresh(
        store = store,
        autoRefreshEnabled = state.autoRefresh,
        autoRefreshKey = autoRefreshKey,
        refreshIntervalMillis = 60_000L,
        action = refresh,
    )
    val sym = pool?.coin?.symbol.orEmpty()
    // This may be null. Each USD line below is then omitted or left out of its metric.
    val price = market.priceFor(sym)

    // Client-side slice of what has been loaded.
    val loadedTotal = state.payments.sumOf { it.amount }

    // Last 7 calendar days, today included: one bucket per local calendar day.
    val weekDays = (0 until 7).map { offset ->
        val calendar = Calendar.getInstance()
        // This truncates to local midnight today before shifting back.
        calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0)
        // The shift is 6 - offset days, so offset 0 is six days ago and offset 6 is today.
        calendar.add(Calendar.DAY_OF_MONTH, -(6 - offset))
        val start = calendar.timeInMillis
        // The end is the next local midnight, reached by adding one calendar day to a clone. With
        // the filter's start <= created < end, each payment lands in exactly one bucket.
        val end = (calendar.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        start to state.payments.filter { it.created >= start && it.created < end }.sumOf { it.amount }
    }
    val weekTotal = weekDays.sumOf { it.second }
    // The floor avoids dividing by zero when all seven days are zero; every bar then takes the 3dp
    // minimum height.
    val maxDay = weekDays.maxOf { it.second }.coerceAtLeast(1e-8)

    AppScreen("Your earnings", "Daily estimates, balances and payments.", screenRefresh.refreshing, screenRefresh::refresh) {
        PoolSelector(store, state, market)
        if (pool != null) EstimatedEarnings(pool, market)

        if (wallet.isEmpty()) {
            Notice("Track your payouts", "Add your public mining address to view your balance and payment history.")
            AppButton("Add mining address", onWallet, enabled = pool != null)
            return@AppScreen
        }

        val paymentError = paymentsRequest.error
        if (paymentError != null) Notice("Payment history unavailable", paymentError, error = true)
        val statsError = state.request(Resource.MINER_STATS).error
        if (statsError != null) Notice("Balance update unavailable", statsError, error = true)

        val stats = state.minerStats
        MetricGrid(listOf(
            MetricData("Unpaid balance", Format.currency(stats?.pendingBalance, sym),
                stats?.pendingBalance?.let { p -> price?.let { "≈ ${Format.usd(p * it)}" } }, true),
            MetricData("All-time paid", Format.currency(stats?.totalPaid, sym)),
            MetricData("Minimum payout", if (pool?.paymentProcessing?.enabled == false) "Paused" else Format.currency(pool?.paymentProcessing?.minimumPayment, sym)),
            MetricData("Last payment", Format.timeAgo(stats?.lastPayment)),
        ))

        // The subtitle is set by paymentsWindowComplete, which tells whether the loaded payments
        // cover the whole period.
        Section("Last 7 calendar days", if (state.paymentsWindowComplete) "Paid earnings" else "Loaded payments only")
        Panel {
            // A dash shows until the payments request has completed at least once, so a zero total
            // is never shown before data exists.
            Text(if (paymentsRequest.lastUpdated == null) "—" else Format.currency(weekTotal, sym),
                color = c.secondary, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 33.sp)
            if (paymentsRequest.lastUpdated != null && price != null) {
                Label("≈ ${Format.usd(price * weekTotal)} at the current price", muted = true)
            }
            Row(Modifier.fillMaxWidth().height(126.dp).padding(top = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom) {
                // Both formatters use the default locale and are recreated on each recomposition
                // of this row.
                val dayFmt = SimpleDateFormat("EEE", Locale.getDefault())
                val dateFmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                weekDays.forEach { (day, value) ->
                    val amountText = Format.currency(value, sym)
                    Column(
                        Modifier.weight(1f).semantics(mergeDescendants = true) {
                            // Merging descendants makes each day one accessibility node, read with
                            // its full date and amount rather than the short weekday label.
                            contentDescription = "${dateFmt.format(Date(day))}: $amountText"
                        },
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.fillMaxWidth().height(maxOf(3.0, 90 * (value / maxDay)).dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(if (value > 0) c.primary else c.border),
                        )
                        Label(dayFmt.format(Date(day)), size = 10.sp, muted = true)
                    }
                }
            }
            Label(
                when {
                    // A limited pool history takes precedence over a complete window when choosing
                    // the footnote.
                    state.paymentsHistoryLimited -> "Pool history is incomplete; only reported payments are shown."
                    state.paymentsWindowComplete -> "Completed payouts, grouped by your local calendar day."
                    else -> "This view may be incomplete. Load more payments below to cover the full period."
                },
                size = 11.sp, muted = true
            )
        }

        Section("Payment history", "${state.payments.size} loaded")
        // The loading notice appears only while nothing is loaded yet; later page loads show
        // through the button label instead.
        if (paymentsRequest.loading && state.payments.isEmpty()) {
            Notice("Loading payments…", loading = true)
        }
        // The empty state requires a finished, error-free request that returned nothing, so it
        // never flashes before the first response.
        if (state.payments.isEmpty() && paymentsRequest.lastUpdated != null && !paymentsRequest.loading && paymentsRequest.error == null) {
            Notice(
                "No payments reported yet",
                "Your payments appear here after the pool reaches its payout conditions."
            )
        }
        // Only the first visiblePayments of the loaded list are drawn, in the order state holds
        // them.
        state.payments.take(visiblePayments).forEach { payment ->
            Panel {
                SpacedRow { Badge("PAID", Tone.SECONDARY); Fill(); Label(Format.timeAgo(payment.created), muted = true, size = 11.sp) }
                SelectionContainer { Text(Format.currency(payment.amount, sym), color = c.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp) }
                Label(Format.dateTime(payment.created), muted = true, size = 12.sp)
                Label(
                    payment.transactionConfirmationData.ifEmpty { "Transaction ID unavailable" },
                    size = 11.sp, muted = true, selectable = true
                )
                // The transaction button appears only for links with an https scheme, matched
                // case-insensitively; any other link is dropped silently.
                payment.transactionInfoLink?.takeIf { it.startsWith("https://", ignoreCase = true) }?.let { link ->
                    AppButton("View transaction", { openUrl(context, link) },
                        secondary = true, external = true
                    )
                }
            }
        }
        // This only reveals 30 more already-loaded rows and makes no network request.
        if (state.payments.size > visiblePayments) {
            AppButton("Show more payments", { visiblePayments += 30 }, secondary = true)
        }
        // This fetches further pages from the pool. It is disabled while a payments request is in
        // flight, to avoid overlapping page loads.
        if (state.paymentsHasMore && pool != null) {
            AppButton(
                if (paymentsRequest.loading) "Loading…" else "Load older payments",
                { store.launch { fetchMorePayments(pool.id, wallet) } },
                secondary = true,
                enabled = !paymentsRequest.loading
            )
        }
        if (state.payments.isNotEmpty()) {
            Label(
                "Loaded payments total: ${Format.currency(loadedTotal, sym)}. Your all-time paid balance above comes directly from the pool.",
                size = 11.sp, muted = true
            )
        }

        if (pool != null) {
            AppButton("Open full mining dashboard",
                { openUrl(context, "https://mining-pool.example/pool/${encodeUriComponent(pool.id)}/dashboard?address=${encodeUriComponent(wallet)}") },
                secondary = true, external = true
            )
        }
        // The address is shortened for display by Format.shortAddress.
        Label(
            "Wallet ${Format.shortAddress(wallet)} · Coin amounts are authoritative. USD values are estimates and exclude exchange fees.",
            muted = true, size = 11.sp
        )
    }
}
