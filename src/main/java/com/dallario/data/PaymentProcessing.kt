/*
 * Holds payout settings; only payoutScheme is required, and the other fields are nullable with
 * null defaults.
 */
package com.dallario.data

data class PaymentProcessing(
    val enabled: Boolean? = null,
    val payoutScheme: String,
    val minimumPayment: Double? = null,
    val minimumConfirmations: Double? = null,
    val minersPayTxFees: Boolean? = null
)
