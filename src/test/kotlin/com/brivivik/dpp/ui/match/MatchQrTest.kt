/*
 * Checks the URL behind the match winner's QR code. Its query ends in a sig that is the
 * HMAC-SHA256 of the rest of the query under the machine secret. It carries device id, sequence,
 * timestamp in seconds, name, total score and defeated count, and its host is the heartbeat
 * environment's host. Each new code takes the next sequence number, and the encoded bitmap decodes
 * back to the same URL with ZXing.
 */
package com.brivivik.dpp.ui.match

import com.brivivik.dpp.net.HeartbeatEnv
import com.brivivik.dpp.ui.prize.GameFlow.prefs
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.URL
import java.net.URLDecoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchQrTest {
    /**
     * Computes the HMAC independently of the app and writes it as lower-case hex, two digits per
     * byte, for a direct string comparison.
     */
    private fun hmac(secret: String, text: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun scoreUrlIsSignedOverItsQueryWithTheMachineSecretAndTheQrCarriesIt() {
        val prefs = prefs()
        prefs.machineDeviceId = "qr-dev-1"
        prefs.machineHmacSecret = "s3cret"
        val winner = MatchQr.fromWinner(MatchPlayer("Ann 玩家", scores = intArrayOf(20, 10, 3)), defeated = 2)
        val url = URL(MatchQr.buildUrl(prefs, winner, nowMs = 1_700_000_000_000L))
        // Splitting on "&sig=" means sig must be the last parameter, and everything before it is
        // what gets signed.
        val (query, sig) = url.query.split("&sig=")
        assertEquals(hmac("s3cret", query), sig)
        // Keys are compared raw, while values are URL-decoded so the name with a space and CJK
        // characters compares as plain text.
        val params = query.split("&").associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val seq = params.getValue("seq").toInt()
        // nowMs 1,700,000,000,000 gives ts 1700000000 in seconds, and the score is 20 + 10 + 3 =
        // 33.
        assertEquals(
            mapOf("device_id" to "qr-dev-1", "seq" to "$seq", "ts" to "1700000000", "name" to "Ann 玩家", "score" to "33", "defeated" to "2"),
            params,
        )
        assertEquals(URL(HeartbeatEnv.fromPrefsKey(prefs.heartbeatEnv).heartbeatUrl).host, url.host)

        // The next code takes the next sequence number; another secret gives another signature.
        prefs.machineHmacSecret = "other"
        val next = URL(MatchQr.buildUrl(prefs, winner, nowMs = 1_700_000_000_000L))
        val (nextQuery, nextSig) = next.query.split("&sig=")
        // With the same nowMs, only seq moves, up by one; the rest of the query stays byte for
        // byte.
        assertEquals(query.replace("seq=$seq&", "seq=${seq + 1}&"), nextQuery)
        assertEquals(hmac("other", nextQuery), nextSig)
        assertNotEquals(hmac("s3cret", nextQuery), nextSig)

        val bmp = MatchQr.encodeBitmap(url.toString(), 300)
        // The bitmap's ARGB pixels are copied out to feed ZXing's luminance source.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        assertEquals(url.toString(), decoded.text)
    }
}
