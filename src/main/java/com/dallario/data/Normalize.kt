package com.dallario.data

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Converts the web API's JSON into clean, typed domain models.
 *
 * The field readers are deliberately lenient: they obtain any field with an unknown type and convert
 * via the type-safe `JsonElement` accessors, never via unsafe casts. A missing field or a wrong type
 * does not break the parsing. Only the basic structure of a root object or a response array and a few
 * required fields are checked and fail loudly. Every number must be finite (`measurement`) and every
 * timestamp must be parseable (`timestamp`); other values are dropped.
 */
object Normalize {

    /**
     * 2^53 - 1 is the largest integer a double represents together with all its neighbours; 2^53 +
     * 1 already rounds to 2^53.
     */
    const val MAX_SAFE_INTEGER = 9.007199254740991E15

    /**
     * Malformed JSON throws here; the lenient readers below only apply to well-formed input.
     */
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * A single shared empty object stands in for every missing or wrongly typed object.
     */
    private val EMPTY = JsonObject(emptyMap())

    /** Returns a `JsonObject`. Values of another type are treated as an empty object. */
    fun obj(value: JsonElement?): JsonObject = (value as? JsonObject) ?: EMPTY

    /** A number is permitted if it is finite. Strings, booleans or `null` yield `null`. */
    fun measurement(value: JsonElement?): Double? {
        // `JsonNull` is itself a `JsonPrimitive`, so the cast alone does not exclude it.
        val p = (value as? JsonPrimitive) ?: return null
        // Quoted numbers are rejected, so "12" yields `null` even though its content would parse.
        if (p is JsonNull || p.isString || p.booleanOrNull != null) return null
        val d = p.doubleOrNull ?: return null
        // An overflowing literal such as 1e400 parses to Infinity and is dropped here.
        return if (d.isFinite()) d else null
    }

    /** Only a JSON string is taken as a string; any other value yields the fallback. */
    private fun string(value: JsonElement?, fallback: String = ""): String {
        // A number or boolean is not stringified; 42 yields the fallback, not "42".
        val p = (value as? JsonPrimitive) ?: return fallback
        if (!p.isString) return fallback
        return p.content
    }

    /**
     * An empty string is treated the same as a missing or non-string value.
     */
    private fun nonEmpty(value: JsonElement?): String? = string(value).ifEmpty { null }

    /** From a JSON array only the elements that are actually strings are taken. */
    private fun strings(value: JsonElement?): List<String> =
        (value as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
            ?: listOf()

    /**
     * A *real* boolean; a string such as "false" or "no" must never become a `false` there. Only
     * `true`/`false` in the JSON is accepted.
     */
    private fun optionalBoolean(value: JsonElement?): Boolean? {
        val p = (value as? JsonPrimitive) ?: return null
        // `booleanOrNull` reads the text content regardless of quoting, so without this check a
        // quoted "true" would pass.
        if (p.isString) return null
        return p.booleanOrNull
    }

    /** A number is plausible if it is a finite whole number within the exactly representable integer
     *  range (2^53 - 1). */
    fun isSafeInteger(value: Double): Boolean =
        value.isFinite() && value == floor(value) && abs(value) <= MAX_SAFE_INTEGER

    /** Accepts ISO-8601 with offset, instants, zoneless ISO date-times (interpreted in the device's
     *  time zone) and date-only values (interpreted as UTC midnight). */
    fun parseTimestamp(text: String): Long? {
        val t = text.trim()
        // Blank or whitespace-only text is rejected before any parser is tried.
        if (t.isEmpty()) return null
        // Each parser that throws falls through to the next; `null` is returned only after all
        // four fail.
        return try {
            OffsetDateTime.parse(t, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli()
        } catch (e: Throwable) { try {
            Instant.parse(t).toEpochMilli()
        } catch (e: Throwable) { try {
            // Zoneless date-times depend on the device's time zone, so the same text yields epoch
            // millis that differ by the zone offset between devices.
            LocalDateTime.parse(t, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Throwable) { try {
            // Date-only values are pinned to UTC midnight rather than the device zone, unlike
            // zoneless date-times above, so a date-only value and a midnight date-time of the same
            // day differ by the device's offset on most devices.
            LocalDate.parse(t).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
        } catch (e: Throwable) {
            null
        } } } }
    }

    /** Reads a timestamp from a JSON value: only strings are taken. */
    fun timestamp(value: JsonElement?): Long? =
        (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.let(::parseTimestamp)

    /** Reads an external link only if the value is a string. */
    fun webLink(value: JsonElement?): String? =
        (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.let(::webLink)

    /** Only HTTP and HTTPS links with a host are taken, otherwise `null`. */
    fun webLink(value: String): String? = try {
        // A malformed URI throws and ends in the `null` branch below.
        val url = URI(value)
        val protocol = url.scheme?.lowercase()
        if ((protocol == "https" || protocol == "http") && !url.host.isNullOrEmpty()) url.toString() else null
    } catch (e: Throwable) {
        null
    }

    /** Validates that the root of a response is an object. */
    private fun requireObject(value: JsonElement?, context: String): JsonObject =
        value as? JsonObject ?: error("Invalid $context response. Please try again.")

    /** A response may be either a bare array or an object holding the array under `key`. */
    private fun arrayResponse(value: JsonElement?, key: String): JsonArray {
        if (value is JsonArray) return value
        return obj(value)[key] as? JsonArray ?: error("Invalid $key response. Please try again.")
    }

    /**
     * Every key is kept. A non-object worker value becomes statistics with both values `null`.
     */
    private fun workers(value: JsonElement?): Map<String, WorkerStats> = obj(value).mapValues { (_, raw) ->
        val worker = obj(raw)
        WorkerStats(measurement(worker["hashrate"]), measurement(worker["sharesPerSecond"]))
    }

    private fun earningsEstimate(value: JsonElement?): QuantusEarningsEstimate? {
        val estimate = obj(value)
        val difficulty = measurement(estimate["networkDifficulty"])
        val reward = measurement(estimate["blockReward"])
        val height = measurement(estimate["blockHeight"])
        val observedAt = timestamp(estimate["observedAt"])
        // All-or-nothing: one missing or non-positive field drops the whole estimate. A height of
        // 0 or 1.5 is rejected.
        return if (
            difficulty != null && difficulty > 0 &&
            reward != null && reward > 0 &&
            height != null && isSafeInteger(height) && height > 0 &&
            observedAt != null
        ) QuantusEarningsEstimate(difficulty, reward, height, observedAt) else null
    }

    private fun pearlEarningsEstimate(value: JsonElement?): PearlEarningsEstimate? {
        val estimate = obj(value)
        val expectedWork = measurement(estimate["expectedWork"])
        val multiplier = measurement(estimate["hashrateMultiplier"])
        val reward = measurement(estimate["blockReward"])
        val height = measurement(estimate["blockHeight"])
        val observedAt = timestamp(estimate["observedAt"])
        val blockTime = timestamp(estimate["blockTime"])
        // The method tag must match exactly; any other method drops the estimate instead of being
        // read with these fields.
        return if (
            string(estimate["method"]) == PearlEarningsEstimate.PEARL_METHOD &&
            expectedWork != null && expectedWork > 0 &&
            multiplier != null && multiplier > 0 &&
            reward != null && reward > 0 &&
            height != null && isSafeInteger(height) && height > 0 &&
            observedAt != null && blockTime != null
        ) PearlEarningsEstimate(
            method = PearlEarningsEstimate.PEARL_METHOD,
            expectedWork = expectedWork,
            hashrateMultiplier = multiplier,
            blockReward = reward,
            blockHeight = height,
            observedAt = observedAt,
            blockTime = blockTime,
        ) else null
    }

    /** Accepts both a bare pool array and an object holding it under `pools`. */
    fun pools(value: JsonElement?): List<Pool> = arrayResponse(value, "pools").map { poolValue ->
        val raw = requireObject(poolValue, "pool")
        val id = string(raw["id"])
        val coin = obj(raw["coin"])
        val symbol = string(coin["symbol"])
        // Empty strings count as missing here. One such pool fails the whole list, not just that
        // entry.
        if (id.isEmpty() || symbol.isEmpty()) {
            error("The server returned a pool without an ID or coin symbol.")
        }
        val stats = obj(raw["poolStats"])
        val network = obj(raw["networkStats"])
        val payment = obj(raw["paymentProcessing"])
        // Some payment settings may instead be given in the "extra" section.
        val extra = obj(payment["extra"])
        // The raw element is kept to tell null or false apart from an object. Any other value,
        // such as `true` or a number, yields a `QuantusInfo` whose fields are all empty.
        val quantus = raw["quantus"]
        // The display name falls back to the coin name, then to the symbol, so it is never empty.
        Pool(
            id = id,
            name = string(raw["name"], string(coin["name"], symbol)),
            coin = Coin(
                type = string(coin["type"], symbol),
                name = string(coin["name"], symbol),
                canonicalName = nonEmpty(coin["canonicalName"]),
                symbol = symbol,
                algorithm = string(coin["algorithm"], "Unavailable"),
                family = nonEmpty(coin["family"]),
                website = webLink(coin["website"]),
            ),
            ports = obj(raw["ports"]).mapValues { (_, portValue) ->
                val port = obj(portValue)
                // `verifiedMiners` is `null` when the field is not an array, but an empty list
                // when it is an array without strings. `varDiff` keeps every key, even when its
                // value is unreadable.
                PoolPort(
                    name = nonEmpty(port["name"]),
                    protocol = nonEmpty(port["protocol"]),
                    connectHost = nonEmpty(port["connectHost"]),
                    tls = optionalBoolean(port["tls"]),
                    tlsCertSha256 = nonEmpty(port["tlsCertSha256"]),
                    verifiedMiners = if (port["verifiedMiners"] is JsonArray) strings(port["verifiedMiners"]) else null,
                    difficulty = measurement(port["difficulty"]),
                    effectiveDifficulty = measurement(port["effectiveDifficulty"]),
                    effectiveMinDifficulty = measurement(port["effectiveMinDifficulty"]),
                    accountingFloor = measurement(port["accountingFloor"]),
                    varDiff = obj(port["varDiff"]).mapValues { measurement(it.value) },
                )
            },
            paymentProcessing = PaymentProcessing(
                enabled = optionalBoolean(payment["enabled"]),
                payoutScheme = string(payment["payoutScheme"], "Unknown").uppercase(),
                minimumPayment = measurement(payment["minimumPayment"]),
                // A missing or null value falls back to the one in "extra".
                minimumConfirmations = measurement(
                    payment["minimumConfirmations"].let { if (it == null || it is JsonNull) extra["minimumConfirmations"] else it }
                ),
                minersPayTxFees = optionalBoolean(
                    payment["minersPayTxFees"].let { if (it == null || it is JsonNull) extra["minersPayTxFees"] else it }
                ),
            ),
            poolFeePercent = measurement(raw["poolFeePercent"]),
            address = string(raw["address"]),
            addressInfoLink = webLink(raw["addressInfoLink"]),
            poolStats = PoolStats(
                connectedMiners = measurement(stats["connectedMiners"]),
                connectedWorkers = measurement(stats["connectedWorkers"]),
                poolHashrate = measurement(stats["poolHashrate"]),
                sharesPerSecond = measurement(stats["sharesPerSecond"]),
            ),
            networkStats = NetworkStats(
                networkHashrate = measurement(network["networkHashrate"]),
                networkDifficulty = measurement(network["networkDifficulty"]),
                lastNetworkBlockTime = timestamp(network["lastNetworkBlockTime"]),
                blockHeight = measurement(network["blockHeight"]),
                connectedPeers = measurement(network["connectedPeers"]),
                rewardType = string(network["rewardType"]),
                networkType = nonEmpty(network["networkType"]),
            ),
            totalBlocks = measurement(raw["totalBlocks"]),
            totalConfirmedBlocks = measurement(raw["totalConfirmedBlocks"]),
            totalPendingBlocks = measurement(raw["totalPendingBlocks"]),
            totalPaid = measurement(raw["totalPaid"]),
            blockReward = measurement(raw["blockReward"]),
            earningsEstimate = earningsEstimate(raw["earningsEstimate"]),
            pearlEarningsEstimate = pearlEarningsEstimate(raw["pearlEarningsEstimate"]),
            poolEffort = measurement(raw["poolEffort"]),
            lastPoolBlockTime = timestamp(raw["lastPoolBlockTime"]),
            topMiners = (raw["topMiners"] as? JsonArray ?: JsonArray(listOf()))
                .map { entry -> val miner = obj(entry)
                    // Non-object entries are kept as a miner with an empty name and no values, not
                    // skipped.
                    TopMiner(string(miner["miner"]), measurement(miner["hashrate"]), measurement(miner["sharesPerSecond"])) },
            // A missing, null or explicit false "quantus" field means there is no Quantus info.
            quantus = if (quantus == null || quantus is JsonNull || (quantus is JsonPrimitive && quantus.booleanOrNull == false)) null
            else obj(quantus).let { value ->
                QuantusInfo(
                    observedAt = timestamp(value["observedAt"]),
                    paymentFault = optionalBoolean(value["paymentFault"]),
                    finalizedHeight = measurement(value["finalizedHeight"]),
                    historyComplete = optionalBoolean(value["historyComplete"]),
                    // From a proper list only the entries that are actually strings are taken.
                    unsupported = strings(value["unsupported"]),
                )
            },
        )
    }

    /** Each entry needs at least a timestamp; malformed entries cause a hard rejection.
     *  Unreadable worker values become empty statistics. */
    fun performance(value: JsonElement?): List<PerformanceSample> =
        arrayResponse(value, "stats").map { raw ->
            val entry = requireObject(raw, "performance")
            // A single unreadable timestamp rejects the whole response, not just the entry.
            val created = timestamp(entry["created"])
                ?: error("Invalid performance timestamp. Please try again.")
            // Sorting happens after mapping, so the result is ascending by time whatever the
            // server order; the stable sort keeps server order for equal times.
            PerformanceSample(created, workers(entry["workers"]))
        }.sortedBy { it.created }

    /** Historical pool statistics for the pool graphs. Entries without a readable timestamp are
     *  rejected hard, matching the miner performance samples. */
    fun poolPerformance(value: JsonElement?): List<PoolPerformanceSample> =
        arrayResponse(value, "stats").map { raw ->
            val entry = requireObject(raw, "pool performance")
            val created = timestamp(entry["created"])
                ?: error("Invalid performance timestamp. Please try again.")
            PoolPerformanceSample(
                created = created,
                poolHashrate = measurement(entry["poolHashrate"]),
                networkHashrate = measurement(entry["networkHashrate"]),
                connectedMiners = measurement(entry["connectedMiners"]),
            )
        }.sortedBy { it.created }

    fun miner(value: JsonElement?): MinerStats {
        val raw = requireObject(value, "miner")
        // Only key presence is checked, so `"pendingBalance": null` satisfies it even though the
        // value reads as `null`.
        if (!raw.containsKey("pendingBalance") && !raw.containsKey("totalPaid") && !raw.containsKey("performance")) {
            error("The server did not return miner statistics. Please try again.")
        }
        // `performanceAvailable` below separates a missing workers object from an empty one, which both
        // yield an empty map.
        val performance = obj(raw["performance"])
        return MinerStats(
            pendingShares = measurement(raw["pendingShares"]),
            pendingBalance = measurement(raw["pendingBalance"]),
            totalPaid = measurement(raw["totalPaid"]),
            todayPaid = measurement(raw["todayPaid"]),
            minerEffort = measurement(raw["minerEffort"]),
            totalConfirmedBlocks = measurement(raw["totalConfirmedBlocks"]),
            totalPendingBlocks = measurement(raw["totalPendingBlocks"]),
            lastPayment = timestamp(raw["lastPayment"]),
            lastPaymentLink = webLink(raw["lastPaymentLink"]),
            performanceAvailable = performance["workers"] is JsonObject,
            performance = MinerPerformance(
                workers = workers(performance["workers"]),
                miners = workers(performance["miners"]),
                created = timestamp(performance["created"]),
            ),
            // Historical per-miner shares; an absent or non-array field means no history.
            performanceSamples = if (raw["performanceSamples"] is JsonArray)
                performance(raw["performanceSamples"]) else listOf(),
        )
    }

    /** Each block needs at least a valid creation time. The other fields fall back to safe
     *  defaults if necessary. */
    fun blocks(value: JsonElement?): List<Block> = arrayResponse(value, "blocks").map { raw ->
        val entry = requireObject(raw, "block")
        val created = timestamp(entry["created"])
            ?: error("Invalid block timestamp. Please try again.")
        // Status matching ignores case; any unrecognised or missing status maps to UNKNOWN.
        val status = when (string(entry["status"]).lowercase()) {
            "confirmed" -> BlockStatus.CONFIRMED
            "pending" -> BlockStatus.PENDING
            "orphaned" -> BlockStatus.ORPHANED
            else -> BlockStatus.UNKNOWN
        }
        val height = measurement(entry["blockHeight"])
        val hash = string(entry["hash"])
        val transactionData = string(entry["transactionConfirmationData"])
        // If the server does not provide an explicit identifier, a client-side identifier is built from
        // the block height, hash (or transaction data) and creation time.
        val identifier = string(entry["id"]).ifEmpty {
            "${height?.let(Format::plainNumber) ?: "unknown"}:${hash.ifEmpty { transactionData }}:$created"
        }
        // With no id, height, hash or transaction data, the identifier is "unknown::" followed by
        // the creation millis.
        Block(
            id = identifier,
            blockHeight = height,
            networkDifficulty = measurement(entry["networkDifficulty"]),
            status = status,
            type = string(entry["type"]),
            confirmationProgress = measurement(entry["confirmationProgress"]),
            effort = measurement(entry["effort"]),
            minerEffort = measurement(entry["minerEffort"]),
            transactionConfirmationData = transactionData,
            miner = string(entry["miner"]),
            reward = measurement(entry["reward"]),
            source = string(entry["source"]),
            hash = hash,
            created = created,
            infoLink = webLink(entry["infoLink"]),
        )
    }

    /** Each payment needs a timestamp and an amount; without them the data are corrupt. */
    fun payments(value: JsonElement?): List<Payment> = arrayResponse(value, "payments").map { raw ->
        val entry = requireObject(raw, "payment")
        val created = timestamp(entry["created"])
        val amount = measurement(entry["amount"])
        // A zero or negative amount passes; only a non-numeric or non-finite one is rejected.
        if (created == null || amount == null) error("Invalid payment record. Please try again.")
        val transactionData = string(entry["transactionConfirmationData"])
        val address = string(entry["address"])
        // "id" is optional - the fallback is built from transaction data, address, time and amount.
        val identifier = string(entry["id"]).ifEmpty { "$transactionData:$address:$created:$amount" }
        // The fallback id uses Kotlin's `Double` text, so an amount of 1 appears as "1.0", e.g.
        // "tx:addr:1700000000000:1.0".
        Payment(
            id = identifier,
            coin = string(entry["coin"]),
            address = address,
            amount = amount,
            transactionConfirmationData = transactionData,
            transactionInfoLink = webLink(entry["transactionInfoLink"]),
            addressInfoLink = webLink(entry["addressInfoLink"]),
            created = created,
        )
    }

    private fun bestShare(value: JsonElement?): BestShare {
        val data = obj(value)
        return BestShare(
            difficulty = measurement(data["difficulty"]),
            difficultyFormatted = nonEmpty(data["difficultyFormatted"]),
            miner = nonEmpty(data["miner"]),
            worker = nonEmpty(data["worker"]),
            timeAgo = nonEmpty(data["timeAgo"]),
        )
    }

    /** A best-share entry is absent if it is missing, null, false, an empty string or zero. */
    private fun present(value: JsonElement?): Boolean = when {
        // `JsonNull` must be tested first, since it is a primitive whose boolean and numeric
        // readings are both `null`.
        value == null || value is JsonNull -> false
        value is JsonPrimitive && value.booleanOrNull == false -> false
        value is JsonPrimitive && value.isString && value.content.isEmpty() -> false
        // `doubleOrNull` also reads quoted content, so a string "0" counts as absent. An object or
        // array is always present, even when empty.
        value is JsonPrimitive && value.doubleOrNull == 0.0 -> false
        else -> true
    }

    fun bestStats(value: JsonElement?): BestStats {
        val raw = requireObject(value, "best share")
        return BestStats(
            poolBest = if (present(raw["poolBest"])) bestShare(raw["poolBest"]) else null,
            minerBests = (raw["minerBests"] as? JsonArray)?.map { bestShare(it) } ?: listOf(),
        )
    }

    fun minerBestStats(value: JsonElement?): MinerBestStats {
        val raw = requireObject(value, "miner best share")
        return MinerBestStats(
            minerBest = if (present(raw["minerBest"])) bestShare(raw["minerBest"]) else null,
            workerBests = (raw["workerBests"] as? JsonArray)?.map { element -> val entry = obj(element)
                WorkerBest(
                    worker = string(entry["worker"]),
                    bestDifficulty = measurement(entry["bestDifficulty"]),
                    bestDifficultyFormatted = nonEmpty(entry["bestDifficultyFormatted"]),
                    bestShareTimestamp = timestamp(entry["bestShareTimestamp"]),
                    bestShareTimeAgo = nonEmpty(entry["bestShareTimeAgo"]),
                ) } ?: listOf(),
        )
    }

    /**
     * Zero, negative and non-numeric prices are dropped. Symbols are upper-cased, so keys
     * differing only in case collapse into one, with the later entry winning.
     */
    fun prices(value: JsonElement?): Map<String, Double> =
        requireObject(value, "price").mapNotNull { (symbol, raw) ->
            measurement(raw)?.takeIf { it > 0 }?.let { symbol.uppercase() to it }
        }.toMap()
}
