/*
 * Robolectric tests of the region lists per coin and of wallet address validation. They also cover
 * the connection details shown for a pool port and the SharedPrefsStore round trip, including
 * unreadable stored values.
 */
package com.dallario.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dallario.data.Normalize
import com.dallario.data.Regions
import com.dallario.data.SavedPrefs
import com.dallario.data.SharedPrefsStore
import com.dallario.ui.screens.connectionDetails
import com.dallario.ui.screens.validateWalletAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Regions, wallet validation, connection details and saved preferences. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test
    fun regionsComeFromThePoolOverrideTheCoinTableOrUsOnly() {
        // A lower-case symbol still finds its entry, and an unknown symbol such as DOGE gets US
        // only.
        assertEquals(listOf("US", "EU", "SG"), Regions.forCoin("qtc").map { it.id })
        assertEquals(listOf("US", "EU"), Regions.forCoin("BTC", "btc1").map { it.id })
        assertEquals(listOf("US"), Regions.forCoin("ETC", "etc2").map { it.id })
        assertEquals(listOf("US"), Regions.forCoin("DOGE").map { it.id })
    }

    @Test
    fun walletAddressesAreValidatedAfterTrimming() {
        assertEquals("Enter the public wallet address you use for this pool.", validateWalletAddress("   "))
        val refused = "Check for spaces or extra text. Use a public address, never a recovery phrase."
        assertEquals(refused, validateWalletAddress("word one"))
        // A space inside the address or more than 512 characters is refused. Surrounding spaces
        // are trimmed first, so 512 characters padded with spaces pass.
        assertEquals(refused, validateWalletAddress("a".repeat(513)))
        assertNull(validateWalletAddress(" " + "a".repeat(512) + " "))
    }

    @Test
    fun connectionDetailsPickTheHostSchemeAndCommand() {
        val pools = Normalize.pools(Normalize.parse("""[
            {"id":"x","coin":{"symbol":"XEL"},"ports":{"6666":{"connectHost":"xel.example","verifiedMiners":["xm"]}}},
            {"id":"q","coin":{"symbol":"QTC","type":"quantus"},"ports":{"7777":{"tls":true}}}]"""))
        val eu = Regions.ALL[1]
        // The port's connectHost is used as the host, and its verified miner builds the command.
        val x = connectionDetails(pools[0], eu, "6666", pools[0].ports.getValue("6666"), "w")
        assertEquals("stratum+tcp://xel.example:6666", x.endpoint)
        assertEquals("xm -o stratum+tcp://xel.example:6666 -u w -p x", x.command)
        // A TLS port gives stratum+ssl with the host from the region and no command, and it is not
        // marked officially supported. The share text still carries the endpoint and login.
        val q = connectionDetails(pools[1], eu, "7777", pools[1].ports.getValue("7777"), "w")
        assertEquals("stratum+ssl://203.0.113.2:7777", q.endpoint)
        assertNull(q.command)
        assertFalse(q.supportedOfficial)
        assertEquals("Endpoint: stratum+ssl://203.0.113.2:7777\nLogin: w", q.share)
    }

    @Test
    fun savedPreferencesRoundTrip() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = SharedPrefsStore(context)
        // The empty wallet for b is not read back.
        store.save(SavedPrefs("bc2-pplns", mapOf("a" to "w1", "b" to ""), autoRefresh = false, darkTheme = false))
        assertEquals(SavedPrefs("bc2-pplns", mapOf("a" to "w1"), autoRefresh = false, darkTheme = false), store.load())
        // Writes bad values straight into the preferences file. commit writes synchronously, so
        // load sees them.
        context.getSharedPreferences("dallario-preferences", Context.MODE_PRIVATE).edit()
            .putString("walletAddresses", "[not json").putString("theme", "sepia").commit()
        // Unreadable wallet JSON gives an empty map and an unknown theme gives darkTheme true,
        // while the other saved values survive.
        assertEquals(SavedPrefs("bc2-pplns", emptyMap(), autoRefresh = false, darkTheme = true), store.load())
    }
}
