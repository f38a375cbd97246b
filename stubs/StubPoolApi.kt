// Stub pool API: a small stand-in for the mining pool's web API, which can't be had here.
// A loopback HTTP server on the JDK's com.sun.net.httpserver that serves the calls HttpMiningApi
// makes from the data in stubs/pool-data.json: it filters by pool and wallet, pages, builds day or
// month samples, answers 404 for an unknown pool or wallet and 501 for a statistic the pool lists
// as unsupported, and dates everything relative to the request. Compiled with the tests; the tests
// and the start run it in-process on a free port and point the app at it through the system
// property dallario.api.origin.
package com.dallario.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Serves fixed figures from the data file rather than live ones, so apart from its dates every
 * answer is the same from call to call. Pool and worker performance samples are the stored base
 * value times 0.85 + 0.15·sin(i), which keeps them between 70% and 100% of that base. Payments are
 * generated from each miner's count, interval and amount plan, newest first, each half an hour
 * before its interval mark, with transaction ids built from the wallet's hash code. Every worker's
 * best share is stamped one hour before the request. Prices are given only for symbols stored in
 * the file, and any other symbol is left out. Any path it does not route gets a 404.
 */
class StubPoolApi(dataFile: File = File("stubs/pool-data.json")) : AutoCloseable {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { respond(it) } }
        start()
    }
    val origin = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private class Answer(val status: Int, val body: JsonElement)

    private fun respond(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.split("/").filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val answer = route(segments, query, System.currentTimeMillis())
        val bytes = answer.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(path: List<String>, query: Map<String, String>, now: Long): Answer {
        if (path == listOf("api", "prices")) return ok(prices(query["symbols"].orEmpty()))
        if (path.take(3) != listOf("api", "proxy", "pools")) return notFound()
        if (path.size == 3) return ok(buildJsonObject { put("pools", JsonArray(pools().map { publicPool(it, now) })) })
        val pool = pools().firstOrNull { text(it["id"]) == path[3] } ?: return notFound()
        val rest = path.drop(4)
        if (rest.firstOrNull() == "miners" && rest.size >= 2) {
            val miner = obj(pool["miners"])[rest[1]]?.jsonObject ?: return notFound()
            return when (rest.drop(2)) {
                listOf<String>() -> ok(minerStats(pool, rest[1], miner, now))
                listOf("payments") -> ok(page(payments(pool, rest[1], miner, now), query))
                listOf("performance") -> ok(samples(query["mode"], now) { i -> workers(miner, i) })
                listOf("beststats") -> unsupported(pool, "beststats") ?: ok(minerBest(miner, now))
                else -> notFound()
            }
        }
        return when (rest) {
            listOf("blocks") -> ok(page(pool["blocks"]?.jsonArray.orEmpty().map { relative(it, now) }, query))
            listOf("performance") -> ok(samples(query["r"], now) { i -> poolSample(pool, i) })
            listOf("beststats") -> unsupported(pool, "beststats") ?: ok(poolBest(pool))
            else -> notFound()
        }
    }

    private fun ok(body: JsonElement) = Answer(200, body)
    private fun notFound() = Answer(404, buildJsonObject { put("message", "Not found") })
    private fun unsupported(pool: JsonObject, statistic: String): Answer? =
        if (obj(pool["quantus"])["unsupported"]?.jsonArray?.any { text(it) == statistic } == true)
            Answer(501, buildJsonObject { put("message", "Not implemented for this coin") }) else null

    private fun pools() = data["pools"]!!.jsonArray.map { it.jsonObject }
    private fun obj(value: JsonElement?) = value as? JsonObject ?: JsonObject(emptyMap())
    private fun text(value: JsonElement?) = (value as? JsonPrimitive)?.content.orEmpty()
    private fun number(value: JsonElement?) = (value as? JsonPrimitive)?.doubleOrNull ?: 0.0
    private fun iso(time: Long) = JsonPrimitive(Instant.ofEpochMilli(time).toString())

    /** Replaces every "now-<n><m|h|d>" string with the ISO time that long before [now]. */
    private fun relative(value: JsonElement, now: Long): JsonElement = when (value) {
        is JsonObject -> JsonObject(value.mapValues { relative(it.value, now) })
        is JsonArray -> JsonArray(value.map { relative(it, now) })
        is JsonPrimitive -> RELATIVE.matchEntire(value.content)?.takeIf { value.isString }?.let { m ->
            iso(now - m.groupValues[1].toLong() * UNIT_MS.getValue(m.groupValues[2]))
        } ?: value
    }

    private fun publicPool(pool: JsonObject, now: Long) =
        relative(JsonObject(pool - "blocks" - "miners"), now)

    private fun page(items: List<JsonElement>, query: Map<String, String>): JsonElement {
        val size = query["pageSize"]?.toIntOrNull() ?: 100
        val from = (query["page"]?.toIntOrNull() ?: 0) * size
        return JsonArray(items.drop(from).take(size))
    }

    private fun prices(symbols: String): JsonElement {
        val known = obj(data["prices"])
        return JsonObject(symbols.split(",").map { it.trim().uppercase() }
            .mapNotNull { s -> known[s]?.let { s to it } }.toMap())
    }

    /** Hourly samples over a day, or daily ones over a month, oldest first, each built by [sample]. */
    private fun samples(range: String?, now: Long, sample: (Int) -> JsonObject): JsonElement {
        val (count, step) = if (range == "month") 30 to UNIT_MS.getValue("d") else 24 to UNIT_MS.getValue("h")
        return buildJsonObject {
            put("stats", JsonArray((count - 1 downTo 0).map { i ->
                JsonObject(sample(i) + ("created" to iso(now - i * step)))
            }))
        }
    }

    /** A reading [i] steps back: the base value with a steady wave on it. */
    private fun wave(base: Double, i: Int) = base * (0.85 + 0.15 * sin(i.toDouble()))

    private fun poolSample(pool: JsonObject, i: Int) = buildJsonObject {
        put("poolHashrate", wave(number(obj(pool["poolStats"])["poolHashrate"]), i))
        put("networkHashrate", wave(number(obj(pool["networkStats"])["networkHashrate"]), i))
        put("connectedMiners", number(obj(pool["poolStats"])["connectedMiners"]))
    }

    private fun workers(miner: JsonObject, i: Int?) = buildJsonObject {
        put("workers", JsonObject(obj(miner["workers"]).mapValues { (_, w) ->
            val worker = obj(w)
            val hashrate = number(worker["hashrate"])
            buildJsonObject {
                put("hashrate", if (i == null) hashrate else wave(hashrate, i))
                put("sharesPerSecond", number(worker["sharesPerSecond"]))
            }
        }))
    }

    private fun payments(pool: JsonObject, wallet: String, miner: JsonObject, now: Long): List<JsonElement> {
        val plan = obj(miner["payments"])
        val every = number(plan["everyHours"]).toLong() * UNIT_MS.getValue("h")
        return (0 until ((plan["count"] as? JsonPrimitive)?.intOrNull ?: 0)).map { i ->
            val tx = "%016x".format((wallet.hashCode().toLong() shl 20) + i)
            buildJsonObject {
                put("id", "$wallet-$i")
                put("coin", text(obj(pool["coin"])["symbol"]))
                put("address", wallet)
                put("amount", number(plan["amount"]))
                put("transactionConfirmationData", tx)
                put("transactionInfoLink", "https://explorer.example/tx/$tx")
                put("created", iso(now - i * every - 30 * UNIT_MS.getValue("m")))
            }
        }
    }

    private fun minerStats(pool: JsonObject, wallet: String, miner: JsonObject, now: Long): JsonElement {
        val last = payments(pool, wallet, miner, now).firstOrNull()?.jsonObject
        val figures = miner.filterKeys { it in FIGURES }
        return JsonObject(figures + mapOf(
            "lastPayment" to (last?.get("created") ?: JsonNull),
            "lastPaymentLink" to (last?.get("transactionInfoLink") ?: JsonNull),
            "performance" to JsonObject(workers(miner, null) + ("created" to iso(now))),
        ))
    }

    private fun minerBest(miner: JsonObject, now: Long): JsonElement {
        val bests = obj(miner["workers"]).mapNotNull { (name, w) ->
            (obj(w)["bestDifficulty"] as? JsonPrimitive)?.doubleOrNull?.let { name to it }
        }.sortedByDescending { it.second }
        return buildJsonObject {
            put("minerBest", bests.firstOrNull()?.let { (worker, d) -> buildJsonObject { put("difficulty", d); put("worker", worker) } } ?: JsonNull)
            put("workerBests", JsonArray(bests.map { (worker, d) ->
                buildJsonObject {
                    put("worker", worker)
                    put("bestDifficulty", d)
                    put("bestShareTimestamp", iso(now - UNIT_MS.getValue("h")))
                }
            }))
        }
    }

    private fun poolBest(pool: JsonObject): JsonElement {
        val bests = obj(pool["miners"]).flatMap { (wallet, m) ->
            obj(obj(m)["workers"]).mapNotNull { (worker, w) ->
                (obj(w)["bestDifficulty"] as? JsonPrimitive)?.doubleOrNull?.let { d ->
                    buildJsonObject { put("difficulty", d); put("miner", wallet); put("worker", worker) }
                }
            }
        }.sortedByDescending { number(it["difficulty"]) }
        return buildJsonObject {
            put("poolBest", bests.firstOrNull() ?: JsonNull)
            put("minerBests", JsonArray(bests))
        }
    }

    companion object {
        private val RELATIVE = Regex("now-(\\d+)([mhd])")
        private val UNIT_MS = mapOf("m" to 60_000L, "h" to 3_600_000L, "d" to 86_400_000L)
        private val FIGURES = setOf("pendingShares", "pendingBalance", "totalPaid", "todayPaid", "minerEffort")

        /** One stub for the whole JVM, with the app pointed at it. */
        val shared: StubPoolApi by lazy {
            StubPoolApi().also { System.setProperty("dallario.api.origin", it.origin) }
        }
    }
}
