package com.dallario

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallario.ui.theme.DallaRioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies default bar styles before the first frame. The effect below reapplies them
        // whenever darkTheme changes.
        enableEdgeToEdge()
        setContent {
            // viewModel() returns the same instance across configuration changes, so the store is
            // built and hydrated once per activity scope.
            val viewModel: MiningViewModel = viewModel()
            val state by viewModel.store.state.collectAsStateWithLifecycle()

            // Keep system bar icons legible against the themed background.
            LaunchedEffect(state.darkTheme) {
                val systemBarStyle = if (state.darkTheme) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    // Light style takes separate scrims for light and dark system modes. Both are
                    // transparent, so no scrim is drawn in either mode.
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(
                    statusBarStyle = systemBarStyle,
                    navigationBarStyle = systemBarStyle,
                )
            }

            DallaRioTheme(darkTheme = state.darkTheme) {
                App(store = viewModel.store)
            }
        }
    }
}
