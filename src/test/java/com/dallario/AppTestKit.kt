/*
 * Shared helpers for the app tests. They point the app at the stub pool API, reset the cached view
 * model factory, and read the running store and saved preferences. Extensions on the compose rule
 * wait, click, list screen texts or save a screenshot. The waits poll either the semantics tree or
 * store.current until a condition holds or the timeout passes.
 */
package com.dallario

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dallario.data.MiningStore
import com.dallario.stubs.StubPoolApi
import java.io.File

/**
 * A short name for the rule type that createAndroidComposeRule<MainActivity> builds.
 */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Starts the stub pool API once and points the app at it. Also drops the view model factory that
 * lifecycle caches with the first test's application, so each test's view model gets its own.
 */
fun useStubApi() {
    StubPoolApi.shared
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** The preferences the app saves, read as the app reads them. */
val savedPrefs: SharedPreferences
    get() = ApplicationProvider.getApplicationContext<Context>().applicationContext
        .getSharedPreferences("dallario-preferences", Context.MODE_PRIVATE)

/** The store the running activity's view model holds. */
val AppRule.store: MiningStore get() = ViewModelProvider(activity)[MiningViewModel::class.java].store

/**
 * Polls until at least one node shows the text, either exactly or as a substring. It fails after
 * 20 seconds by default.
 */
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForState(timeoutMs: Long = 20_000, condition: (com.dallario.data.MiningState) -> Boolean) =
    waitUntil(timeoutMs) { condition(store.current) }

fun AppRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Scrolls a text into view and clicks it. */
fun AppRule.click(text: String) {
    waitForText(text)
    // onNodeWithText needs exactly one match, so this fails when the same text appears twice. For
    // that case, tab() in the tests picks the last match instead.
    onNodeWithText(text).performScrollTo().performClick()
    waitForIdle()
}

/** Every text on the screen, in semantics order. */
fun AppRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    // Recurses through the unmerged tree, so texts inside merged buttons or rows are listed one by
    // one.
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}

/** Draws the window into a PNG under target/screenshots. */
fun AppRule.saveScreen(name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // The bitmap takes the decor view's current size, and the view draws into it on the UI thread.
    runOnUiThread { view.draw(Canvas(bitmap)) }
    // The path is relative to the working directory, and missing parent folders are created.
    val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
    // PNG is lossless, so the quality argument has no effect.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
