package com.dallario.data

/** Quantus status as reported by the pool; `paymentFault` is a plain boolean. */
data class QuantusInfo(
  val observedAt: Long? = null,
  val paymentFault: Boolean? = null,
  val finalizedHeight: Double? = null,
  val historyComplete: Boolean? = null,
  val unsupported: List<String> = emptyList(),
)
