/*
 * Launches MainActivity on a 411 by 891 dp screen and waits for the Dashboard's pool figures. It
 * checks that bc2-pplns is selected and that the tab and pool labels show, then prints the visible
 * texts and the screenshot path.
 */
package com.dallario

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity against the stub pool API. Waits for the Dashboard's data, prints the
 * screen's texts and saves target/screenshots/dashboard.png. Job 1: the BC2 PPLNS pool is chosen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartAppTest {
    /**
     * Runs in the constructor, before the rule launches the activity.
     */
    init { useStubApi() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnDashboardWithBc2PplnsChosen() {
        rule.waitForText("Pool hashrate")
        rule.waitForText("2.5 PH/s")
        assertEquals("bc2-pplns", rule.store.current.selectedPoolId)
        listOf("Dashboard", "Workers", "Blocks", "Earnings", "Settings", "Bitcoin II", "PPLNS")
            .forEach { assertTrue(it, rule.hasText(it)) }
        println(rule.screenTexts().joinToString("\n", "--- screen texts ---\n", "\n---"))
        println("screenshot: " + rule.saveScreen("dashboard").absolutePath)
    }
}
