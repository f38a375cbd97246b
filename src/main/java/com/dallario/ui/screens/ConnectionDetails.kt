/*
 * Bundles an endpoint, login, optional command, support flag and share text as one immutable
 * value.
 */
package com.dallario.ui.screens

data class ConnectionDetails(
    val endpoint: String,
    val login: String,
    val command: String?,
    val supportedOfficial: Boolean,
    val share: String
)
