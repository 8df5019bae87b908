/*
 * Splits a string into user-perceived characters by walking its code points and deciding, for each
 * adjacent pair, whether they stay in one cluster. boundaries does the work: it records the UTF-16
 * offset where each cluster starts, plus text.length, so n clusters give n+1 entries, and
 * clusters, count and prefix all read that array. Between steps it carries only the previous code
 * point and the length of the current regional-indicator run.
 */
package com.bradania.discovery

/**
 * Grapheme-cluster segmentation. Ranges track a conservative subset of UAX #29 and leave
 * unfamiliar scalars separate rather than falsely joining.
 */
object Graphemes {
    fun boundaries(text: String): IntArray {
        val out = ArrayList<Int>(text.length + 1)
        var previous = -1
        var regionalRun = 0
        var offset = 0
        while (offset < text.length) {
            val current = text.codePointAt(offset)
            // The first code point never joins, so offset 0 is always a boundary for non-empty
            // text.
            val joined = previous >= 0 && joins(previous, current, regionalRun)
            if (!joined) out.add(offset)
            // Four indicators in a row: run 1, the second joins (1 is odd) making 2, the third
            // breaks (2 is even) resetting to 1, the fourth joins, giving two pairs.
            regionalRun = if (isRegionalIndicator(current)) {
                if (joined) regionalRun + 1 else 1
            } else {
                0
            }
            previous = current
            offset += Character.charCount(current)
        }
        // Empty text yields just [0], so count is 0 and clusters is empty.
        out.add(text.length)
        return out.toIntArray()
    }

    fun clusters(text: String): List<String> {
        val bounds = boundaries(text)
        return (0 until bounds.size - 1).map { text.substring(bounds[it], bounds[it + 1]) }
    }

    fun count(text: String): Int = boundaries(text).size - 1

    /** The first [n] clusters, never exposing a cut inside a cluster. */
    fun prefix(text: String, n: Int): String {
        val bounds = boundaries(text)
        // Any n at or beyond the cluster count returns the whole text; a negative n is coerced to
        // 0 and gives an empty string.
        if (n >= bounds.size - 1) return text
        return text.substring(0, bounds[n.coerceAtLeast(0)])
    }

    private fun joins(previous: Int, current: Int, regionalRun: Int): Boolean {
        if (previous == '\r'.code && current == '\n'.code) return true
        // Checked after the CR LF case so that pair stays whole while every other control breaks
        // on both sides.
        if (isControl(previous) || isControl(current)) return false
        if (isHangulL(previous) && (isHangulL(current) || isHangulV(current) ||
                isHangulLV(current) || isHangulLVT(current))) return true
        if ((isHangulLV(previous) || isHangulV(previous)) && (isHangulV(current) || isHangulT(current))) {
            return true
        }
        if ((isHangulLVT(previous) || isHangulT(previous)) && isHangulT(current)) return true
        // A mark joins after any non-control, so runs of marks stay on their base.
        if (isExtend(current)) return true
        if (previous == 0x200D && isPictographic(current)) return true
        if (isRegionalIndicator(previous) && isRegionalIndicator(current)) return regionalRun % 2 == 1
        return false
    }

    private fun isControl(codePoint: Int): Boolean = when (Character.getType(codePoint)) {
        Character.CONTROL.toInt(), Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt() -> true
        else -> false
    }

    private fun isExtend(codePoint: Int): Boolean {
        val type = Character.getType(codePoint)
        return type == Character.NON_SPACING_MARK.toInt() || type == Character.COMBINING_SPACING_MARK.toInt() ||
            type == Character.ENCLOSING_MARK.toInt() || codePoint == 0x200C || codePoint == 0x200D ||
            codePoint in 0xFE00..0xFE0F || codePoint in 0xE0100..0xE01EF ||
            codePoint in 0x1F3FB..0x1F3FF || codePoint in 0xFF9E..0xFF9F ||
            codePoint in 0xE0020..0xE007F
    }

    private fun isPictographic(codePoint: Int): Boolean = codePoint in 0x1F000..0x1FAFF ||
        codePoint in 0x2600..0x27BF || codePoint in 0x2300..0x23FF || codePoint in 0x2B00..0x2BFF

    private fun isRegionalIndicator(codePoint: Int): Boolean = codePoint in 0x1F1E6..0x1F1FF

    private fun isHangulL(codePoint: Int): Boolean = codePoint in 0x1100..0x115F || codePoint in 0xA960..0xA97C
    private fun isHangulV(codePoint: Int): Boolean = codePoint in 0x1160..0x11A7 || codePoint in 0xD7B0..0xD7C6
    private fun isHangulT(codePoint: Int): Boolean = codePoint in 0x11A8..0x11FF || codePoint in 0xD7CB..0xD7FB
    /**
     * Precomposed syllables are told apart by their offset in the block modulo 28: zero is LV,
     * anything else LVT.
     */
    private fun isHangulLV(codePoint: Int): Boolean = codePoint in 0xAC00..0xD7A3 &&
        (codePoint - 0xAC00) % 28 == 0
    private fun isHangulLVT(codePoint: Int): Boolean = codePoint in 0xAC00..0xD7A3 &&
        (codePoint - 0xAC00) % 28 != 0
}
