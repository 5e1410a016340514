/*
 * Decides whether Chinese or Japanese should be preferred, from a primary locale and the ordered
 * locale list. current() leaves the primary unset, so the default locale is used. Equality and
 * hashing use only the list.
 */
package unnamed

import android.os.LocaleList
import java.util.Locale

class LocaleSettings private constructor(
    val localeList: LocaleList,
    private val locale: Locale?
) {

    private fun resolveLocale(): Locale {
        return locale ?: Locale.getDefault()
    }

    /**
     * The primary locale wins; otherwise the first Chinese or Japanese entry in the list decides,
     * so a list of ja then zh gives false here and true from prefersJapanese.
     */
    fun prefersChinese(): Boolean {
        if (isChineseLocale(resolveLocale())) {
            return true
        }

        for (index in 0 until localeList.size()) {
            val candidate = localeList[index]
            if (isChineseLocale(candidate)) {
                return true
            }
            if (isJapaneseLocale(candidate)) {
                return false
            }
        }

        return false
    }

    fun prefersJapanese(): Boolean {
        if (isJapaneseLocale(resolveLocale())) {
            return true
        }

        for (index in 0 until localeList.size()) {
            val candidate = localeList[index]
            if (isJapaneseLocale(candidate)) {
                return true
            }
            if (isChineseLocale(candidate)) {
                return false
            }
        }

        return false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocaleSettings) return false
        return localeList == other.localeList
    }

    override fun hashCode(): Int {
        return localeList.hashCode()
    }

    override fun toString(): String {
        return localeList.toString()
    }

    companion object {
        fun current(): LocaleSettings {
            return LocaleSettings(LocaleList.getDefault(), null)
        }

        /**
         * Only the language code is compared, so any zh region or script counts.
         */
        private fun isChineseLocale(locale: Locale?): Boolean {
            return locale != null && "zh" == locale.language
        }

        private fun isJapaneseLocale(locale: Locale?): Boolean {
            return locale != null && "ja" == locale.language
        }
    }
}
