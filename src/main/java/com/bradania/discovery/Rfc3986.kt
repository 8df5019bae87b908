/*
 * Percent-encodes text so that only ASCII letters, digits and -._~ pass through unchanged.
 */
package com.bradania.discovery

/**
 * RFC 3986 section 2.3 unreserved set, byte-wise percent-encoding.
 */
object Rfc3986 {
    private const val HEX = "0123456789ABCDEF"

    fun isUnreserved(c: Char): Boolean {
        return c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '.' || c == '_' || c == '~'
    }

    fun encoded(value: String): String =
        buildString(value.length + 16) {
            for (b in value.toByteArray(Charsets.UTF_8)) {
                // Byte is signed, so the mask turns -61 into 195 before the range check and the
                // hex lookup.
                val u = b.toInt() and 0xFF
                if (u < 128 && isUnreserved(u.toChar())) {
                    append(u.toChar())
                } else {
                    append('%')
                    // High nibble, then low, in upper case: 'é' (UTF-8 C3 A9) becomes %C3%A9 and a
                    // space becomes %20.
                    append(HEX[u ushr 4])
                    append(HEX[u and 0x0F])
                }
            }
        }
}
