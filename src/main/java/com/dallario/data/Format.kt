/*
 * Turns raw pool statistics into display strings: hashrates, difficulties, coin amounts, USD
 * prices, percentages, relative times, shortened addresses and algorithm labels. Most formatters
 * return an em dash for null or non-finite input instead of throwing. Numeric output goes through
 * the default locale's NumberFormat, so separators follow the device settings. The object holds no
 * state, so calls need no order.
 */
package com.dallario.data

import java.math.BigDecimal
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

object Format {
    /**
     * A new formatter is built on every call, so the current default locale is used and no
     * formatter is shared between threads.
     */
    fun localeNumber(value: Double, maxFraction: Int = 0, minFraction: Int = 0): String =
        NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            maximumFractionDigits = maxFraction
            minimumFractionDigits = minFraction
        }.format(value)

    /**
     * Values accepted by Normalize.isSafeInteger print through Long, so 42.0 becomes 42; other
     * values use Kotlin's unlocalized Double text.
     */
    fun plainNumber(value: Double): String =
        if (Normalize.isSafeInteger(value)) value.toLong().toString() else value.toString()

    fun sumHashrates(workers: Collection<WorkerStats>): Double? {
        // Any worker without a finite hashrate makes the total null, so a partial sum is never
        // shown; an empty collection gives 0.0.
        if (workers.any { it.hashrate?.isFinite() != true }) return null
        return workers.sumOf { it.hashrate!! }
    }

    private fun isEquihash(algorithm: String?): Boolean =
        algorithm?.contains(Regex("^equihash", RegexOption.IGNORE_CASE)) == true

    fun hashrate(value: Double?, algorithm: String? = ""): String {
        if (value == null || !value.isFinite()) return "—"
        val units = listOf("", "k", "M", "G", "T", "P", "E")
        var scaled = value
        var unit = 0
        // Divides by 1000 until below 1000 or the last prefix is reached; for example, 1,234,567
        // becomes 1.23 and then MH/s.
        while (abs(scaled) >= 1000.0 && unit < units.lastIndex) {
            scaled /= 1000.0
            unit += 1
        }
        // Names matching the equihash prefix, in any case, are counted in solutions rather than
        // hashes.
        val suffix = if (isEquihash(algorithm)) "Sol" else "H"
        return "${localeNumber(scaled, 2, 0)} ${units[unit]}$suffix/s"
    }

    fun number(value: Double?, decimals: Int = 0): String =
        if (value == null || !value.isFinite()) "—" else localeNumber(value, decimals, 0)

    fun difficulty(value: Double?): String {
        if (value == null || !value.isFinite()) return "—"
        // Converting from the Double's text and stripping zeros keeps exactly its significant
        // decimals; for example, 0.00125 has scale 5, so no digit is cut off.
        val decimal = BigDecimal(value.toString()).stripTrailingZeros()
        return NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            // Stripping 1500.0 gives 1.5E+3 with scale -2, so the scale is clamped to zero.
            maximumFractionDigits = max(0, decimal.scale())
            minimumFractionDigits = 0
        }.format(decimal)
    }

    fun currency(value: Double?, symbol: String = ""): String {
        if (value == null || !value.isFinite()) return "—"
        // These symbols, matched in any case, get 12 fraction digits instead of 8.
        val highPrecision = symbol.uppercase(Locale.ROOT) in setOf("XMR", "ZEPH", "QTC")
        val rounded = localeNumber(value, if (highPrecision) 12 else 8, 0)
        return if (symbol.isNotEmpty()) "$rounded $symbol" else rounded
    }

    fun usd(value: Double?): String {
        if (value == null || !value.isFinite()) return "Price unavailable"
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
            currency = Currency.getInstance("USD")
            minimumFractionDigits = 2
            // Positive prices below one cent keep four decimals, so 0.0012 shows as $0.0012
            // instead of rounding to zero.
            maximumFractionDigits = if (value > 0.0 && value < 0.01) 4 else 2
        }.format(value)
    }

    fun percent(value: Double?, fraction: Boolean = false): String {
        if (value == null || !value.isFinite()) return "—"
        // With fraction set, the input is a ratio, so 0.256 becomes 25.6%.
        return number(value * if (fraction) 100.0 else 1.0, 1) + "%"
    }

    fun timeAgo(value: Long?, now: Long = System.currentTimeMillis()): String {
        if (value == null) return "Not available"
        // Future timestamps clamp to 0s ago, and each bucket truncates, so 7,199 seconds shows as
        // 1h ago.
        val seconds = max(0L, (now - value) / 1000L)
        return when {
            seconds < 60 -> "${seconds}s ago"
            seconds < 3600 -> "${seconds / 60}m ago"
            seconds < 86400 -> "${seconds / 3600}h ago"
            else -> "${seconds / 86400}d ago"
        }
    }

    fun shortAddress(value: String?): String {
        if (value.isNullOrEmpty()) return "—"
        // Values longer than 24 characters keep their first 10 and last 8 characters around an
        // ellipsis.
        return if (value.length <= 24) value else "${value.take(10)}…${value.takeLast(8)}"
    }

    fun algorithmLabel(value: String?): String = when {
        value.isNullOrEmpty() -> "—"
        value.equals("wpxf", ignoreCase = true) -> "Whirlpool"
        value.equals("sha256d", ignoreCase = true) -> "SHA-256"
        else -> value
    }

    fun dateTime(value: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
            .format(Date(value))
}
