package com.dallario.data

/**
 * Locally persisted preferences (stored via [PrefsStore]).
 */
data class SavedPrefs(
    val selectedPoolId: String? = null,
    val walletAddresses: Map<String, String> = emptyMap(),
    val autoRefresh: Boolean = true,
    /** Stored as "dark" or "light" by [SharedPrefsStore]. */
    val darkTheme: Boolean = true,
)
