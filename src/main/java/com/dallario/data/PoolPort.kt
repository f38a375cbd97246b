package com.dallario.data

/** Per-port detail reported by the pool. All fields are optional. */
data class PoolPort(
  val name: String? = null,
  val protocol: String? = null,
  val connectHost: String? = null,     // where this port dials
  val tls: Boolean? = null,
  val tlsCertSha256: String? = null,   // SHA-256 fingerprint of the port's TLS certificate
  val verifiedMiners: List<String>? = null,
  val difficulty: Double? = null,
  val effectiveDifficulty: Double? = null,
  val effectiveMinDifficulty: Double? = null,
  val accountingFloor: Double? = null,
  val varDiff: Map<String, Double?> = emptyMap(), // miner name -> difficulty
)
