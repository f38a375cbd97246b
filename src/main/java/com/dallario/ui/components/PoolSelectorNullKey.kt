package com.dallario.ui.components

// Default per-item value for the pool list: every item maps to null.
internal val PoolSelectorNullKey: (Any?) -> Nothing? = { null }
