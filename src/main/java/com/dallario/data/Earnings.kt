/*
 * Estimates how many coins, and how many dollars, a pool would pay per day at a given hashrate,
 * and formats the coin figure for display. estimateEarningsPerUnit tries hash units through
 * atUnit, which calls estimateCoinsPerDay. That method takes one of three paths: Pearl pools use
 * the pool's pearlEarningsEstimate, Quantus pools use network difficulty, and all other coins use
 * their share of network hashrate. Missing, non-positive or stale inputs give null instead of a
 * number.
 */
package com.dallario.data

object Earnings {

    // Avg block times (seconds) + block rewards, for "≈ coins / day per X"
    // estimates.
    private val BLOCK_TIME_SEC = mapOf(
        "BTC" to 600.0, "BCH" to 600.0, "BC2" to 600.0, "BCH2" to 600.0,
        "ETC" to 13.0, "XMR" to 120.0, "ZEPH" to 120.0, "ZEC" to 75.0,
        "KV5" to 60.0, "XEL" to 15.0, "WART" to 18.0, "CAPS" to 60.0,
        "EPIC" to 60.0, "IRON" to 60.0, "LTC" to 150.0, "DOGE" to 60.0,
    )
    /**
     * Used only when pool.blockReward is null or zero. A symbol missing here and from the pool
     * yields no estimate.
     */
    private val BLOCK_REWARD = mapOf(
        "BTC" to 3.125, "BCH" to 3.125, "KV5" to 50.0, "ZEC" to 1.5625,
        "ETC" to 2.56, "WART" to 1.5, "XMR" to 0.6, "ZEPH" to 12.6,
    )

    /**
     * Rejects null, NaN, infinities, zero and negatives, so every estimate path can use it as its
     * only gate.
     */
    private fun positive(value: Double?): Boolean =
        value != null && value.isFinite() && value > 0

    fun isQuantus(pool: Pool): Boolean {
        val c = pool.coin
        if (c.symbol.uppercase() != "QTC") return false
        return c.type.lowercase() == "quantus" || c.family?.lowercase() == "quantus"
    }

    /**
     * isPearl needs all three: the PRL symbol, the pearl family and one of these pool ids.
     */
    private val PEARL_POOL_IDS = setOf("prl-pplns1", "prl-solo1")

    fun isPearl(pool: Pool): Boolean {
        val c = pool.coin
        if (c.symbol.uppercase() != "PRL") return false
        return c.family?.lowercase() == "pearl" && pool.id in PEARL_POOL_IDS
    }

    data class HashUnit(val unit: String, val hashrate: Double)

    val HASH_UNITS = listOf(
        HashUnit("H/s", 1.0),
        HashUnit("kH/s", 1e3),
        HashUnit("MH/s", 1e6),
        HashUnit("GH/s", 1e9),
        HashUnit("TH/s", 1e12),
        HashUnit("PH/s", 1e15),
    )

    /**
     * Allows timestamps up to 60 s in the future, for clock skew, and up to maxAgeMs old. For
     * example, now 1,000,000 and updatedAt 1,050,000 give an age of -50,000, which is accepted.
     */
    fun isFreshEarningsData(updatedAt: Long?, now: Long = System.currentTimeMillis(),
                            maxAgeMs: Long = 3 * 60_000L): Boolean {
        if (updatedAt == null) return false
        val age = now - updatedAt
        return age >= -60_000L && age <= maxAgeMs
    }

    fun freshCoinPrice(prices: Map<String, Double>, symbol: String, updatedAt: Long?,
                       now: Long = System.currentTimeMillis()): Double? {
        val price = prices[symbol.uppercase()]
        // Prices are keyed by uppercase symbol and are used only if the map's timestamp is at most
        // five minutes old.
        return if (positive(price) && isFreshEarningsData(updatedAt, now, 5 * 60_000L)) price else null
    }

    fun estimateCoinsPerDay(pool: Pool, hashrate: Double,
                            now: Long = System.currentTimeMillis()): Double? {
        if (!positive(hashrate)) return null
        // Any PRL symbol takes this branch, even when isPearl fails, so it returns null rather
        // than falling through to the generic tables.
        if (pool.coin.symbol.uppercase() == "PRL") {
            val estimate = pool.pearlEarningsEstimate
            if (!isPearl(pool) || estimate == null) return null
            if (estimate.method != PearlEarningsEstimate.PEARL_METHOD ||
                !positive(estimate.expectedWork) ||
                !positive(estimate.hashrateMultiplier) ||
                !positive(estimate.blockReward) ||
                !Normalize.isSafeInteger(estimate.blockHeight) ||
                estimate.blockHeight <= 0 ||
                !isFreshEarningsData(estimate.observedAt, now) ||
                !isFreshEarningsData(estimate.blockTime, now, 20 * 60_000L)
            ) return null
            // Expected blocks found per day at this hashrate, times the block reward.
            val blocksPerDay = hashrate / estimate.hashrateMultiplier / estimate.expectedWork * 86400
            val coins = blocksPerDay * estimate.blockReward
            return if (positive(coins)) coins else null
        }

        if (isQuantus(pool)) {
            val estimate = pool.earningsEstimate ?: return null
            if (!positive(estimate.networkDifficulty) ||
                !positive(estimate.blockReward) ||
                !Normalize.isSafeInteger(estimate.blockHeight) ||
                estimate.blockHeight <= 0 ||
                !isFreshEarningsData(estimate.observedAt, now)
            ) return null
            // Difficulty acts as hashes per block. A hashrate of 1e9 against difficulty 8.64e13
            // gives 1 block per day.
            val coins = hashrate / estimate.networkDifficulty * 86400 * estimate.blockReward
            return if (positive(coins)) coins else null
        }

        val sym = pool.coin.symbol.uppercase()
        val bt = BLOCK_TIME_SEC[sym]
        // A zero reward from the pool counts as missing and falls back to the table.
        val blockReward = pool.blockReward?.takeIf { it != 0.0 } ?: BLOCK_REWARD[sym]
        val netHs = pool.networkStats.networkHashrate
        if (!positive(bt) || !positive(blockReward) || !positive(netHs)) return null
        val networkShare = hashrate / netHs!!
        // Example: 1e12 H/s on a 5e20 H/s BTC network is a 2e-9 share. Multiplied by 3.125 and by
        // 144 blocks per day, that gives 9e-7 BTC per day.
        val coins = networkShare * blockReward!! * (86400 / bt!!)
        return if (positive(coins)) coins else null
    }

    data class EarningsPerUnit(
        val coinsPerDay: Double,
        val usdPerDay: Double?,
        val hashrate: Double,
        val unit: String,
    )

    /**
     * Return the estimate at the hashrate scale that yields a useful magnitude —
     * no absurd 0.00000000 BTC/Day (tiny share of SHA-256) nor 9,999,999 BTC/Day
     * (huge share of a small chain).
     */
    fun estimateEarningsPerUnit(pool: Pool, price: Double?,
                                now: Long = System.currentTimeMillis()): EarningsPerUnit? {
        /**
         * Equihash coins show their units as Sol/s.
         */
        val isEquihash = Regex("^equihash", RegexOption.IGNORE_CASE).containsMatchIn(pool.coin.algorithm)
        /**
         * Quantus is fixed at GH/s and Pearl at TH/s, with no search over units.
         */
        if (isQuantus(pool)) return atUnit(pool, now, price, isEquihash, HASH_UNITS[3])
        if (isPearl(pool)) return atUnit(pool, now, price, isEquihash, HASH_UNITS[4])
        /**
         * Scans from H/s upward and returns the first unit whose USD falls between 0.01 and 1000,
         * or, with no usable price, whose coins fall between 0.0001 and 10000. Units with no
         * estimate are skipped.
         */
        for (t in HASH_UNITS) {
            val r = atUnit(pool, now, price, isEquihash, t) ?: continue
            val ok = if (positive(price))
                (r.usdPerDay ?: 0.0).let { it >= 0.01 && it < 1000.0 }
            else
                r.coinsPerDay >= 0.0001 && r.coinsPerDay < 10000.0
            if (ok) return r
        }
        /**
         * Falls back to GH/s when no unit is in range. This can still be null.
         */
        return atUnit(pool, now, price, isEquihash, HASH_UNITS[3])
    }

    private fun atUnit(pool: Pool, now: Long, price: Double?, isEquihash: Boolean, t: HashUnit): EarningsPerUnit? {
        val coins = estimateCoinsPerDay(pool, t.hashrate, now) ?: return null
        val usd = if (positive(price)) coins * price!! else null
        // A USD value that is not positive is dropped, leaving only the coin figure.
        return EarningsPerUnit(coins, usd.takeIf { positive(it) }, t.hashrate,
            if (isEquihash) t.unit.replace("H/s", "Sol/s") else t.unit)
    }

    fun formatEstimatedCoins(value: Double?): String {
        // Null, NaN, infinite and negative values all show as a dash.
        if (!value.isFiniteValue() || value!! < 0) return "—"
        if (value > 0 && value < 0.00000001) return "<0.00000001"
        // Values below 0.001 get 8 decimals and the rest get 4.
        return Format.localeNumber(value, if (value < 0.001) 8 else 4)
    }

    private fun Double?.isFiniteValue() = this != null && this.isFinite()
}
