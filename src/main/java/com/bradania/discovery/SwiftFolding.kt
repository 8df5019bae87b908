package com.bradania.discovery

import java.text.Normalizer

/**
 * Mirrors Swift String's folded(options: [.diacriticInsensitive, .caseInsensitive]).
 */
internal object SwiftFolding {
    // Halfwidth and fullwidth forms are folded by compatibility normalization (NFKC),
    // which NFD lacks. Other compatibility characters are left alone.
    fun fold(text: String): String =
        buildString {
            for (cluster in Graphemes.clusters(text)) append(foldCluster(cluster))
        }

    private fun foldCluster(cluster: String): String {
        // Only the leading code point is widened; a fullwidth base keeps its following marks,
        // which are stripped later.
        val first = cluster.codePointAt(0)
        val widened =
            if (first in 0xFF01..0xFFEF) {
                Normalizer.normalize(String(Character.toChars(first)), Normalizer.Form.NFKC) +
                    cluster.substring(Character.charCount(first))
            } else {
                cluster
            }
        // Case folding runs before NFD so that characters decomposed by folding also lose their
        // marks.
        val cased = caseFolded(widened)
        val decomposed = Normalizer.normalize(cased, Normalizer.Form.NFD)
        val stripped = StringBuilder(decomposed.length)
        var index = 0
        while (index < decomposed.length) {
            val cp = decomposed.codePointAt(index)
            // Only combining-mark blocks are removed; precomposed letters with no decomposition,
            // such as "ø", stay.
            if (!isFoldedDiacritic(cp)) stripped.appendCodePoint(cp)
            index += Character.charCount(cp)
        }
        // Recomposes after stripping so that survivors like Hangul jamo rejoin into single
        // characters.
        return Normalizer.normalize(stripped, Normalizer.Form.NFC)
    }

    // Dotless i would turn into a plain i through the upper-case round trip, so it is kept as is.
    private fun caseFolded(text: String): String {
        if (text.indexOf('ı') < 0) return foldCase(text)
        // Splitting on 'ı' folds each side separately and rejoins with the untouched dotless i.
        return text.split('ı').joinToString("ı") { foldCase(it) }
    }

    private fun isFoldedDiacritic(cp: Int): Boolean =
        cp in 0x0300..0x036F || cp in 0x1AB0..0x1AFF ||
            cp in 0x1DC0..0x1DFF || cp in 0x20D0..0x20FF || cp in 0xFE20..0xFE2F

    /**
     * The lower-upper-lower round trip maps characters like "ß" to "ss" and final sigma to "σ",
     * beyond a single lowercase.
     */
    private fun foldCase(part: String): String = part.lowercase().uppercase().lowercase()
}
