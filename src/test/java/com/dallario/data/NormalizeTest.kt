/*
 * Feeds raw JSON to the Normalize readers. It checks which pool, miner, payment, block, best-share
 * and price payloads are accepted, and how loose values become null. It also checks which
 * timestamp forms parse and how missing ids are built. Refused payloads throw
 * IllegalStateException carrying the user-facing message.
 */
package com.dallario.data

import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NormalizeTest {
    private fun json(text: String) = Normalize.parse(text)

    @Test
    fun poolsComeInEitherShapeAndOneWithoutIdOrSymbolFailsTheList() {
        val pool = """{"id":"a","coin":{"symbol":"BC2","name":"Bitcoin II"},"paymentProcessing":{"payoutScheme":"pplns"},
            "ports":{"3333":{"varDiff":{"cgminer":"high","bfg":512}}},"quantus":false}"""
        val bare = Normalize.pools(json("[$pool]"))
        // A bare array and an object with a pools array give equal lists.
        assertEquals(bare, Normalize.pools(json("""{"pools":[$pool]}""")))
        val p = bare.single()
        assertEquals("PPLNS", p.paymentProcessing.payoutScheme)
        assertEquals("Bitcoin II", p.name)
        // Non-numeric varDiff values become null instead of failing the port.
        assertEquals(mapOf("cgminer" to null, "bfg" to 512.0), p.ports.getValue("3333").varDiff)
        assertNull(p.quantus)
        // An object without a pools array is refused.
        assertThrows(IllegalStateException::class.java) { Normalize.pools(json("""{"stats":[]}""")) }
        // One pool missing its id, or with an empty symbol, rejects the whole list.
        listOf("""{"coin":{"symbol":"BC2"}}""", """{"id":"b","coin":{"symbol":""}}""").forEach { broken ->
            val e = assertThrows(IllegalStateException::class.java) { Normalize.pools(json("[$pool,$broken]")) }
            assertEquals("The server returned a pool without an ID or coin symbol.", e.message)
        }
    }

    @Test
    fun readersAreLenient() {
        // Measurements must be JSON numbers. A numeric string, a boolean and 1e400, which
        // overflows a double, all read as null.
        assertNull(Normalize.measurement(JsonPrimitive("12")))
        assertNull(Normalize.measurement(json("1e400")))
        assertNull(Normalize.measurement(JsonPrimitive(true)))
        assertEquals(12.5, Normalize.measurement(json("12.5"))!!, 0.0)
        assertNull(Normalize.webLink(JsonPrimitive(42)))
        // Only http or https links with a host are kept.
        listOf("ftp://host/x", "javascript:alert(1)", "https://", "not a url").forEach { assertNull(it, Normalize.webLink(it)) }
        assertEquals("https://explorer.example/tx/1", Normalize.webLink(JsonPrimitive("https://explorer.example/tx/1")))
        val block = Normalize.blocks(json("""[{"created":"2024-01-01T00:00:00Z","infoLink":"http:/bad","reward":"5"}]""")).single()
        assertNull(block.infoLink)
        // A bad link or a string reward nulls just that field, and the block still parses.
        assertNull(block.reward)
    }

    @Test
    fun timestampsInEachAcceptedForm() {
        val utc = 1_704_164_645_000L // 2024-01-02T03:04:05Z
        assertEquals(utc, Normalize.parseTimestamp("2024-01-02T05:04:05+02:00"))
        assertEquals(utc, Normalize.parseTimestamp(" 2024-01-02T03:04:05Z "))
        // A time with no zone is read in the system default zone.
        val local = LocalDateTime.of(2024, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(local, Normalize.parseTimestamp("2024-01-02T03:04:05"))
        // A date alone is midnight UTC: 1,704,153,600,000 is 11,045,000 ms (3 h 4 m 5 s) before
        // utc.
        assertEquals(1_704_153_600_000L, Normalize.parseTimestamp("2024-01-02"))
        listOf("", "   ", "yesterday", "2024-13-01").forEach { assertNull(it, Normalize.parseTimestamp(it)) }
        // An epoch number in JSON is not accepted as a timestamp.
        assertNull(Normalize.timestamp(json("1704164645000")))
    }

    @Test
    fun minerPayloadsAreCheckedForTheirKeys() {
        // pendingShares alone is not enough, while pendingBalance counts even when null. A JSON
        // array is refused too.
        val e = assertThrows(IllegalStateException::class.java) { Normalize.miner(json("""{"pendingShares":1}""")) }
        assertEquals("The server did not return miner statistics. Please try again.", e.message)
        assertThrows(IllegalStateException::class.java) { Normalize.miner(json("[]")) }
        val noWorkers = Normalize.miner(json("""{"pendingBalance":null}"""))
        assertFalse(noWorkers.performanceAvailable)
        val withWorkers = Normalize.miner(json("""{"performance":{"created":"2024-01-02T03:04:05Z","workers":{"a":{"hashrate":5},"b":7}}}"""))
        assertTrue(withWorkers.performanceAvailable)
        assertEquals(1_704_164_645_000L, withWorkers.performance.created)
        // A worker that is not an object reads as empty stats.
        assertEquals(WorkerStats(null, null), withWorkers.performance.workers["b"])
    }

    @Test
    fun paymentsNeedAnAmountAndBlocksAndPaymentsGetFallbackIds() {
        val e = assertThrows(IllegalStateException::class.java) {
            // A string amount is rejected.
            Normalize.payments(json("""[{"created":"2024-01-02T03:04:05Z","amount":"1"}]"""))
        }
        assertEquals("Invalid payment record. Please try again.", e.message)
        val payment = Normalize.payments(json("""{"payments":[{"created":"2024-01-02T03:04:05Z","amount":1,"transactionConfirmationData":"tx","address":"w"}]}""")).single()
        // Without an id, the payment id joins transaction, address, created millis and amount with
        // colons.
        assertEquals("tx:w:1704164645000:1.0", payment.id)
        val blocks = Normalize.blocks(json("""[{"created":"2024-01-02T03:04:05Z","blockHeight":81230,"hash":"h","status":"Orphaned"},
            {"created":"2024-01-02T03:04:05Z","transactionConfirmationData":"t","status":"stale"}]"""))
        // Block ids join height, hash and created. A missing height becomes unknown, and the
        // transaction data takes the hash's place. Orphaned maps to ORPHANED and stale to UNKNOWN.
        assertEquals(listOf("81230:h:1704164645000", "unknown:t:1704164645000"), blocks.map { it.id })
        assertEquals(listOf(BlockStatus.ORPHANED, BlockStatus.UNKNOWN), blocks.map { it.status })
    }

    @Test
    fun bestSharesAndPrices() {
        val best = Normalize.bestStats(json("""{"poolBest":0,"minerBests":[{"difficulty":5,"miner":"m"}]}"""))
        // A zero pool best reads as none.
        assertNull(best.poolBest)
        assertEquals("m", best.minerBests.single().miner)
        val workers = Normalize.minerBestStats(json("""{"minerBest":{"difficulty":9},"workerBests":[{"worker":"w","bestDifficulty":9,"bestShareTimestamp":"2024-01-02"}]}"""))
        assertEquals(WorkerBest("w", 9.0, null, 1_704_153_600_000L, null), workers.workerBests.single())
        // Symbols are upper-cased, and zero, negative and string prices are dropped.
        assertEquals(mapOf("BC2" to 2.0), Normalize.prices(json("""{"bc2":2,"QTC":0,"XEL":-1,"ZEC":"3"}""")))
    }
}
