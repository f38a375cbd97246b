package com.dallario.data

/** Region handle, mapping to the endpoint the user taps Start against. */
data class Region(
  val id: String,
  val name: String,
  /** Mining endpoint host:port. */
  val host: String,
  /** Quantus node endpoint. */
  val quantusHost: String,
)
