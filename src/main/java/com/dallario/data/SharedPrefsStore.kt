/*
 * Reads and writes SavedPrefs in one private SharedPreferences file under four fixed keys. load
 * rebuilds SavedPrefs from stored values and falls back to defaults when keys are absent or the
 * wallet JSON fails to parse. save writes every field in one editor batch, with the theme kept as
 * a "dark" or "light" string.
 */
package com.dallario.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * SharedPreferences-backed [PrefsStore]. Wallets are stored as a JSON object string.
 */
class SharedPrefsStore(context: Context) : PrefsStore {
    /**
     * Using applicationContext keeps the store from holding on to the passed-in Context, such as
     * an Activity.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("dallario-preferences", Context.MODE_PRIVATE)

    override fun load(): SavedPrefs {
        val wallets = runCatching {
            // Any parse failure, including stored text that is not a JSON object, yields an empty
            // wallet map instead of throwing.
            Json.parseToJsonElement(prefs.getString(KEY_WALLETS, "{}") ?: "{}")
                .jsonObject.mapNotNull { (k, v) ->
                    // Entries that are not string primitives are skipped.
                    runCatching { v.jsonPrimitive.contentOrNull }.getOrNull()?.let { k to it }
                }
                .toMap()
        }.getOrDefault(emptyMap())
        // A stored empty pool id reads back as null, the same as a missing one.
        return SavedPrefs(
            selectedPoolId = prefs.getString(KEY_POOL, null)?.ifEmpty { null },
            walletAddresses = wallets,
            autoRefresh = prefs.getBoolean(KEY_AUTO_REFRESH, true),
            // Theme is stored as "dark" or "light"; default dark, anything but
            // "light" counts as dark.
            darkTheme = prefs.getString(KEY_THEME, "dark") != "light",
        )
    }

    override fun save(prefs: SavedPrefs) {
        // Empty addresses are dropped, so {"BTC": ""} is saved as {} and loads back without that
        // key.
        val wallets = JsonObject(
            prefs.walletAddresses.filterValues { it.isNotEmpty() }.mapValues { JsonPrimitive(it.value) }
        )
        // A null selectedPoolId removes the pool key, and apply commits the batch asynchronously.
        this.prefs.edit()
            .putString(KEY_POOL, prefs.selectedPoolId)
            .putString(KEY_WALLETS, wallets.toString())
            .putBoolean(KEY_AUTO_REFRESH, prefs.autoRefresh)
            .putString(KEY_THEME, if (prefs.darkTheme) "dark" else "light")
            .apply()
    }

    /** Clear all persisted prefs. */
    fun clearAll() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_POOL = "selectedPoolId"
        const val KEY_WALLETS = "walletAddresses"
        const val KEY_AUTO_REFRESH = "autoRefresh"
        const val KEY_THEME = "theme"
    }
}
