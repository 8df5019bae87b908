package com.bradania.discovery

// Swift's trimmingCharacters(in:) with .whitespaces and .whitespacesAndNewlines.

/** Tab and the Unicode space separators (Zs). */
private fun isWhitespace(c: Char): Boolean = c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()

/** The whitespaces plus U+000A to U+000D, U+0085, U+2028 and U+2029. */
private fun isWhitespaceOrNewline(c: Char): Boolean =
    isWhitespace(c) || c in '\n'..'\r' || c == '\u0085' || c == '\u2028' || c == '\u2029'

/**
 * Trims tabs and Zs spaces only; line breaks stay.
 */
internal fun String.trimmingWhitespaces(): String = trim(::isWhitespace)

/**
 * U+001C to U+001F, which String.trim() removes, are kept.
 */
internal fun String.trimmingWhitespacesAndNewlines(): String = trim(::isWhitespaceOrNewline)
