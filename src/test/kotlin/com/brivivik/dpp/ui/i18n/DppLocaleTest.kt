/*
 * Checks that DppLocale.fromCode reads the three known codes and maps null, empty or unknown
 * codes, even a bare "zh", to ZH_TW, and that each locale's DppStrings table differs.
 */
package com.brivivik.dpp.ui.i18n

import org.junit.Assert.assertEquals
import org.junit.Test

class DppLocaleTest {
    @Test fun fromCodeReadsEachCodeAndFallsBackToZhTw() {
        assertEquals(DppLocale.ZH_TW, DppLocale.fromCode("zh-TW"))
        assertEquals(DppLocale.ZH_CN, DppLocale.fromCode("zh-CN"))
        assertEquals(DppLocale.EN, DppLocale.fromCode("en"))
        // The message "$code" names the failing input; a null prints as "null".
        for (code in listOf(null, "", "fr", "zh")) assertEquals("$code", DppLocale.ZH_TW, DppLocale.fromCode(code))
    }

    @Test fun eachLocaleGetsItsOwnTable() {
        // The code's own marks of each table: traditional 設定, simplified 设置, English.
        assertEquals("設定", DppStrings.forLocale(DppLocale.ZH_TW).settingsCd)
        assertEquals("设置", DppStrings.forLocale(DppLocale.ZH_CN).settingsCd)
        assertEquals("Settings", DppStrings.forLocale(DppLocale.EN).settingsCd)
    }
}
