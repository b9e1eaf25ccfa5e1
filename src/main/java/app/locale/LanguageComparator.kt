/*
 * Orders language codes by plain, case-sensitive string comparison.
 */
package app.locale

internal object LanguageComparator: Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        return o1.compareTo(o2)
    }
}
