/*
 * Drives Home through MainActivity under Robolectric, via RootHarness, and checks what shows on
 * screen against what lands in the stored preferences and on the serial link. Each test starts
 * with h.showHome. Some tests pass a block that sets preferences first, such as
 * idleAttractSeconds, serialPort or coinStartEnabled. The test then acts on Compose nodes found by
 * text or content description, and reads state back from h.prefs, h.serial or a board stub.
 * Expected texts come from the harness's string table s, not from literals, except the locale
 * button and the English settings title. Idle timing moves on the Compose main clock, while the
 * gear's tap window runs on real time, hence one real sleep.
 */
package com.brivivik.dpp.ui.home

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.data.PlayHistoryEntry
import com.brivivik.dpp.data.PlayHistoryMode
import com.brivivik.dpp.data.PlayHistoryResult
import com.brivivik.dpp.hardware.dpp.DppProtocol
import com.brivivik.dpp.stubs.McuBoardStub
import com.brivivik.dpp.ui.RootHarness
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.DppStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home through DppRoot as MainActivity starts it (jobs 2-6 of PROJECT.md). */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val h = RootHarness(rule)
    private val s = h.s

    @Test fun languageSwitchChangesHomeTextAndIsStored() {
        h.showHome()
        // The English table gives the texts to expect once the EN button is tapped.
        val en = DppStrings.forLocale(DppLocale.EN)
        rule.onNodeWithText("EN").performClick()
        rule.onNodeWithText(en.prizeMode).assertExists()
        rule.onNodeWithText(en.homeSubtitle).assertExists()
        // The default table's prize-mode text has to disappear, so this checks that the text was
        // swapped and not just added.
        rule.onNodeWithText(s.prizeMode).assertDoesNotExist()
        // The choice is stored as the code "en", which is what a recreated activity reads back.
        assertEquals("en", h.prefs.uiLocaleCode)
        // A restart reads it back: Home comes up in English.
        rule.activityRule.scenario.recreate()
        h.showHome(en)
    }

    @Test fun boardCoinFrameRaisesBadgeAndStoredCreditAndHoldsOffAttract() {
        // use closes the board stub when the block ends, whether the test passes or fails.
        McuBoardStub().start().use { board ->
            h.showHome {
                // Simulation is off so the serial manager opens the stub's path rather than faking
                // frames.
                hardwareSimulation = false
                serialPort = board.appPath
                idleAttractSeconds = 5
            }
            // The coin frame is sent only after the app holds the port open.
            h.awaitTrue("the serial port to open") { h.serial.isOpen }
            board.sendCoin(2)
            // One coin frame carrying 2 raises the stored credit straight to 2.
            h.awaitTrue("credit 2") { h.prefs.creditCoins == 2 }
            rule.onNodeWithText(s.coinsInsertedTitle).assertExists()
            rule.onNodeWithText("2").assertExists()
            // The stub must see the app acknowledge CMD_COIN with the same data byte, 2.
            assertNotNull(board.awaitAck(DppProtocol.CMD_COIN, byteArrayOf(2)))
            // Unspent credit keeps the attract slideshow away.
            rule.mainClock.advanceTimeBy(7_000)
            rule.onNodeWithText(s.attractTap).assertDoesNotExist()
        }
    }

    @Test fun coinWithCoinStartOpensThePrizeFlow() {
        h.showHome { coinStartEnabled = true }
        // The coin is injected on the harness's serial manager, with no board stub involved.
        h.serial.injectCoin(1)
        rule.waitForIdle()
        rule.onNodeWithText(s.prizeMapLead).assertExists()
        // Opening the prize flow leaves the credit at 1; entering the map does not spend it.
        assertEquals(1, h.prefs.creditCoins)
    }

    @Test fun attractShowsAfterIdleSecondsAndATapEndsIt() {
        h.showHome { idleAttractSeconds = 5 }
        // At 4 s, which is under the 5 s limit, no slideshow shows yet.
        rule.mainClock.advanceTimeBy(4_000)
        rule.onNodeWithText(s.attractTap).assertDoesNotExist()
        // 4 s + 1.5 s = 5.5 s, which is past the limit.
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText(s.attractTap).assertExists().performClick()
        rule.onNodeWithText(s.attractTap).assertDoesNotExist()
        // The tap both ends the slideshow and brings back the Home content.
        rule.onNodeWithText(s.prizeMode).assertExists()
    }

    @Test fun historyOverlayListsThePlaysStoredWhenItOpens() {
        h.showHome()
        rule.onNodeWithText(s.historyTitle).performClick()
        // With nothing stored, the overlay shows the empty text.
        rule.onNodeWithText(s.historyEmpty).assertExists()
        rule.onNodeWithText(s.close).performClick()
        // Plays stored while Home shows are listed on the next open.
        val now = System.currentTimeMillis()
        h.prefs.addPlayHistory(
            PlayHistoryEntry(now, PlayHistoryMode.Prize, PlayHistoryResult.Grand, laneCounts = intArrayOf(5, 0, 0, 0, 0)),
        )
        h.prefs.addPlayHistory(PlayHistoryEntry.fromMatch("Amy", 42, 2, now))
        rule.onNodeWithText(s.historyTitle).performClick()
        rule.onNodeWithText(s.historyResultGrand).assertExists()
        // Lane counts 5, 0, 0, 0, 0 are shown joined with dashes.
        rule.onNodeWithText(s.historyLanes("5-0-0-0-0")).assertExists()
        rule.onNodeWithText(s.historyModeMatch).assertExists()
        rule.onNodeWithText(s.historyWinnerLine("Amy", 42)).assertExists()
        rule.onNodeWithText(s.historyEmpty).assertDoesNotExist()
    }

    @Test fun tenGearTapsOpenTheGateAndOnlyTheRightPasswordOpensSettings() {
        h.showHome()
        val gear = rule.onNodeWithContentDescription(s.settingsCd)
        // Taps more than 3 s apart (wall-clock time) start the count over.
        repeat(5) { gear.performClick() }
        Thread.sleep(3_100)
        // Nine taps after the reset are one short of ten.
        repeat(9) { gear.performClick() }
        rule.onNodeWithText(s.passwordTitle).assertDoesNotExist()
        gear.performClick()
        rule.onNodeWithText(s.passwordTitle).assertExists()
        // Coins are not taken while the gate is open.
        h.serial.injectCoin(1)
        rule.waitForIdle()
        assertEquals(0, h.prefs.creditCoins)

        enter("654321")
        rule.onNodeWithText(s.passwordWrong).assertExists()
        rule.onNodeWithText("Settings").assertDoesNotExist()
        // The clear key empties the wrong entry, so the next six digits start fresh.
        rule.onNodeWithText("清除").performClick()
        enter("123456")
        rule.onNodeWithText("Settings").assertExists()
        rule.onNodeWithText(s.passwordTitle).assertDoesNotExist()
    }

    /**
     * Taps each digit key by its label, then confirms.
     */
    private fun enter(password: String) {
        password.forEach { rule.onNodeWithText(it.toString()).performClick() }
        rule.onNodeWithText(s.confirm).performClick()
    }
}
