/*
 * Confirms the splash shows its brand text, its booting line and its splash_bg background, and
 * hands over to Home after its animation. The background is found by walking the layout tree
 * through reflection.
 */
package com.brivivik.dpp.ui

import android.graphics.Bitmap
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import com.brivivik.dpp.MainActivity
import com.brivivik.dpp.R
import com.brivivik.dpp.ui.i18n.DppLocale
import com.brivivik.dpp.ui.i18n.DppStrings
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** The painters drawn by Image nodes under [node] (Compose keeps them in PainterElement). */
    private fun painters(node: LayoutInfo): List<Painter> {
        // Image nodes keep their painter in a modifier element named PainterElement, which is read
        // through its getPainter method.
        val own = node.getModifierInfo().map { it.modifier }.filter { it.javaClass.simpleName == "PainterElement" }
            .map { m -> m.javaClass.getMethod("getPainter").also { it.isAccessible = true }.invoke(m) as Painter }
        // Recurses into children in drawing order, so painters at any depth are collected.
        val kids = node.javaClass.getMethod("getZSortedChildren").invoke(node) as MutableVector<*>
        return own + kids.asMutableList().flatMap { painters(it as LayoutInfo) }
    }

    /**
     * Reads BitmapPainter's private image field to reach the Android Bitmap, whose shadow records
     * the resource it was created from.
     */
    private fun bitmapOf(p: BitmapPainter): Bitmap =
        (BitmapPainter::class.java.getDeclaredField("image").also { it.isAccessible = true }.get(p) as ImageBitmap).asAndroidBitmap()

    @Test fun splashShowsItsTextAndBackgroundThenHome() {
        val s = DppStrings.forLocale(DppLocale.ZH_TW)
        // With auto-advance off, the Compose clock moves only when the test advances it, so the
        // splash stays on screen for the checks.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(s.brandTitle).assertExists()
        rule.onNodeWithText(s.splashBooting).assertExists()
        val bitmaps = painters(rule.onRoot().fetchSemanticsNode().layoutInfo).filterIsInstance<BitmapPainter>().map(::bitmapOf)
        // The failure message lists each found bitmap's resource id and description.
        assertTrue(bitmaps.map { shadowOf(it).createdFromResId to shadowOf(it).description }.toString(),
            bitmaps.any { shadowOf(it).createdFromResId == R.drawable.splash_bg })
        rule.onNodeWithText(s.prizeMode).assertDoesNotExist()
        // The animation ends after about 3.6 s: not Home before it, Home after it.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText(s.splashBooting).assertExists()
        // That makes 4 000 ms in all, past about 3.6 s, so Home has replaced the splash.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText(s.prizeMode).assertExists()
        rule.onNodeWithText(s.splashBooting).assertDoesNotExist()
    }
}
