/*
 * Holds one payment record; every field must be supplied, and only the two link fields accept
 * null.
 */
package com.dallario.data

data class Payment(
    val id: String,
    val coin: String,
    val address: String,
    val amount: Double,
    val transactionConfirmationData: String,
    val transactionInfoLink: String?,
    val addressInfoLink: String?,
    val created: Long
)
