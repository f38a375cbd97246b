/*
 * Holds the app's public settings as compile-time string constants and repeats every one of them
 * in a map keyed by its environment variable name, so a caller can fetch a single value directly
 * or look values up and iterate them by name.
 */
package com.dallario

object Config {
    const val EXPO_PUBLIC_PROJECT_ID = "YOUR_PROJECT_ID"
    const val EXPO_PUBLIC_RORK_API_BASE_URL = "https://dev-api.example"
    const val EXPO_PUBLIC_RORK_AUTH_URL = "https://api.rork.com"
    const val EXPO_PUBLIC_RORK_FUNCTIONS_URL = "https://functions-backend.example"
    const val EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY = "YOUR_TOOLKIT_SECRET_KEY"
    const val EXPO_PUBLIC_TEAM_ID = "YOUR_TEAM_ID"
    const val EXPO_PUBLIC_TOOLKIT_URL = "https://toolkit.rork.com"

    // Every public variable the app reads, keyed by its environment name.
    val allValues: Map<String, String> = mapOf(
        "EXPO_PUBLIC_PROJECT_ID" to EXPO_PUBLIC_PROJECT_ID,
        "EXPO_PUBLIC_RORK_API_BASE_URL" to EXPO_PUBLIC_RORK_API_BASE_URL,
        "EXPO_PUBLIC_RORK_AUTH_URL" to EXPO_PUBLIC_RORK_AUTH_URL,
        "EXPO_PUBLIC_RORK_FUNCTIONS_URL" to EXPO_PUBLIC_RORK_FUNCTIONS_URL,
        "EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY" to EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY,
        "EXPO_PUBLIC_TEAM_ID" to EXPO_PUBLIC_TEAM_ID,
        "EXPO_PUBLIC_TOOLKIT_URL" to EXPO_PUBLIC_TOOLKIT_URL,
    )
}
