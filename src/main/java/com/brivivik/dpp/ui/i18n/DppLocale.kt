package com.brivivik.dpp.ui.i18n

/**
 * The UI languages. [code] is what DppPreferences.uiLocaleCode stores ("zh-TW" by default).
 */
enum class DppLocale(val code: String) {
    ZH_TW("zh-TW"),
    ZH_CN("zh-CN"),
    EN("en");

    companion object {
        /** A code no entry has, or an empty one, gives the default ZH_TW. */
        fun fromCode(code: String?): DppLocale =
            entries.firstOrNull { it.code == code } ?: ZH_TW
    }
}
