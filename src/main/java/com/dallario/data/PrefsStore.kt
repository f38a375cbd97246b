package com.dallario.data

/** Persistence port for the saved preferences. */
interface PrefsStore {
  /**
   * Non-null result, so implementations must return prefs even when nothing was saved.
   */
  fun load(): SavedPrefs
  fun save(prefs: SavedPrefs)
}
