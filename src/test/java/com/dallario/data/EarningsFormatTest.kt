/*
 * Checks per-unit earnings estimates for a BTC pool, a quantus pool and a pearl pool. It also
 * checks the Format helpers for hashrates, coin amounts, prices and elapsed times, with the locale
 * fixed to US so grouping and decimal marks match.
 */
package com.dallario.data

import java.time.Instant
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EarningsFormatTest {
    init { Locale.setDefault(Locale.US) }

    private val now = System.currentTimeMillis()
    /**
     * Quoted ISO instant the given number of minutes before now.
     */
    private fun ago(minutes: Long) = "\"${Instant.ofEpochMilli(now - minutes * 60_000)}\""
    private fun pool(json: String) = Normalize.pools(Normalize.parse("[$json]")).single()

    @Test
    fun estimatePerUnitForATableCoinQuantusAndPearl() {
        val btc = pool("""{"id":"btc","coin":{"symbol":"BTC","algorithm":"sha256d"},"networkStats":{"networkHashrate":1e18}}""")
        val coins = Earnings.estimateEarningsPerUnit(btc, null, now)!!
        assertEquals("TH/s", coins.unit)
        // At a network hashrate of 1e18, 0.00045 coins per TH/s implies 450 coins a day for the
        // whole network.
        assertEquals(0.00045, coins.coinsPerDay, 1e-12)
        val usd = Earnings.estimateEarningsPerUnit(btc, 60_000.0, now)!!
        assertEquals("GH/s", usd.unit)
        // With a price, the unit drops to GH/s: 0.00045 × 60,000 = 27 USD per TH/s, which is 0.027
        // per GH/s.
        assertEquals(0.027, usd.usdPerDay!!, 1e-9)

        fun quantus(observed: Long) = pool("""{"id":"q","coin":{"symbol":"QTC","type":"quantus"},
            "earningsEstimate":{"networkDifficulty":1e12,"blockReward":10,"blockHeight":5,"observedAt":${ago(observed)}}}""")
        val q = Earnings.estimateEarningsPerUnit(quantus(1), null, now)!!
        // 864 = 86,400 s × 1e9 H/s × 10 coins ÷ 1e12 difficulty. The same figures observed ten
        // minutes ago give no estimate.
        assertEquals("GH/s" to 864.0, q.unit to q.coinsPerDay)
        assertNull(Earnings.estimateEarningsPerUnit(quantus(10), null, now))

        fun pearl(blockTime: Long) = pool("""{"id":"prl-pplns1","coin":{"symbol":"PRL","family":"pearl"},"pearlEarningsEstimate":
            {"method":"pearl-target-v1","expectedWork":1e15,"hashrateMultiplier":1,"blockReward":2,"blockHeight":7,
            "observedAt":${ago(1)},"blockTime":${ago(blockTime)}}}""")
        val p = Earnings.estimateEarningsPerUnit(pearl(5), null, now)!!
        assertEquals("TH/s", p.unit)
        // 172.8 = 86,400 s × 1e12 H/s × 2 coins ÷ 1e15 expected work. A block time 30 minutes old
        // gives no estimate.
        assertEquals(172.8, p.coinsPerDay, 1e-9)
        assertNull(Earnings.estimateEarningsPerUnit(pearl(30), null, now))
    }

    @Test
    fun formats() {
        assertEquals(
            listOf("999 H/s", "2.5 MH/s", "1,500 EH/s", "2 kSol/s", "—"),
            listOf(Format.hashrate(999.0), Format.hashrate(2_500_000.0), Format.hashrate(1.5e21),
                Format.hashrate(2000.0, "Equihash144_5"), Format.hashrate(Double.NaN)),
        )
        assertEquals("1.123456789012 qtc", Format.currency(1.123456789012345, "qtc"))
        assertEquals("1.12345679 BC2", Format.currency(1.123456789012345, "BC2"))
        assertEquals(listOf("$0.0046", "$12.30", "Price unavailable"), listOf(Format.usd(0.00456), Format.usd(12.3), Format.usd(null)))
        assertEquals("<0.00000001", Earnings.formatEstimatedCoins(1e-10))
        // 7,199,000 ms is 1 h 59 m 59 s and rounds down to 1h. A time 5 s in the future shows as
        // 0s.
        assertEquals(
            listOf("59s ago", "1m ago", "1h ago", "1d ago", "0s ago", "Not available"),
            listOf(59_000L, 60_000L, 7_199_000L, 86_400_000L, -5_000L).map { Format.timeAgo(now - it, now) } + Format.timeAgo(null, now),
        )
    }
}
