/*
 * Looks up a key, falling back to enOnly then the key itself, and fills {name} placeholders.
 */
package com.valtenix.tv.i18n

class TvStrings(private val locale: AppLocale) {
    private val map: Map<String, String> = table(locale)

    fun t(key: String, vararg params: Pair<String, String>): String {
        var s = map[key] ?: enOnly[key] ?: key
        for ((n, v) in params) {
            s = s.replace("{$n}", v)
        }
        return s
    }
}
