/*
 * Builds one MiningStore per ViewModel from an HTTP API, the ViewModel's coroutine scope and
 * shared-preferences storage, and hydrates it once at creation.
 */
package com.dallario

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dallario.data.HttpMiningApi
import com.dallario.data.MiningStore
import com.dallario.data.SharedPrefsStore

class MiningViewModel(app: Application) : AndroidViewModel(app) {
    val store = MiningStore(
        HttpMiningApi(),
        viewModelScope,
        SharedPrefsStore(app),
    ).also { it.hydrate() }
}
