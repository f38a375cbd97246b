package com.dallario.data

/**
 * The fixed mining endpoints and which of them serve each coin.
 */
object Regions {
    /** The fixed endpoints, in display order. */
    val ALL = listOf(
        Region("US", "US · Texas", "pool.example", "203.0.113.1"),
        Region("EU", "EU · France", "eu.pool.example", "203.0.113.2"),
        Region("SG", "Asia · Singapore", "sg.pool.example", "203.0.113.3"),
    )

    /** Per-coin region ids (a list of [Region.id]), keyed by uppercase symbol.
     *  Coins not listed here fall back to US only. */
    private val COIN_REGIONS = mapOf(
        // All regions.
        "QTC" to listOf("US", "EU", "SG"),
        "BC2" to listOf("US", "EU", "SG"),
        "BCH2" to listOf("US", "EU", "SG"),
        "CAPS" to listOf("US", "EU", "SG"),
        "WART" to listOf("US", "EU", "SG"),
        "XEL" to listOf("US", "EU", "SG"),
        "KV5" to listOf("US", "EU", "SG"),
        // US + EU.
        "BTC" to listOf("US", "EU"),
        "BCH" to listOf("US", "EU"),
        "ETC" to listOf("US", "EU"),
        // US only.
        "XMR" to listOf("US"),
        "PRL" to listOf("US"),
        "ZEPH" to listOf("US"),
    )

    /**
     * Per-pool region override (pool id → region ids); takes precedence over the
     * per-coin table.
     */
    private val POOL_REGIONS = mapOf(
        "etc2" to listOf("US"),
    )

    /** Regions for [symbol], in display order. The pool's override wins; otherwise
     *  the coin's table, else US only. */
    fun forCoin(symbol: String, poolId: String? = null): List<Region> {
        // A pool override replaces the coin's list rather than adding to it. A null poolId never
        // matches, so the symbol decides. Symbols match case-insensitively, pool ids exactly.
        val ids = POOL_REGIONS[poolId] ?: COIN_REGIONS[symbol.uppercase()] ?: listOf("US")
        // Filtering ALL keeps display order whatever the table order, and ids not in ALL are
        // dropped. For example, "btc" gives US then EU.
        val idSet = ids.toSet()
        return ALL.filter { it.id in idSet }
    }
}
