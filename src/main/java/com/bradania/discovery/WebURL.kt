package com.bradania.discovery

import java.net.IDN

/**
 * Pure-Kotlin RFC 3986 accepter.
 *
 * Returns the rendered form, or null if the string is not a well-formed
 * reference. Deliberately does NOT use java.net.URI: URI is unreserved-strict,
 * so it throws "Illegal character" on sub-delims and raw non-ASCII paths.
 *
 * Parsing is by delimiter: the scheme ends at the raw colon, so a scheme
 * containing a control char (javascript\n:alert(1)) fails the scheme check
 * and is rejected.
 */
object WebURL {

    private val SCHEME = Regex("[A-Za-z][A-Za-z0-9+.-]*")
    private const val SUB_DELIMS = "!\$&'()*+,;="
    private const val HEX = "0123456789ABCDEF"

    fun parse(raw: String?): String? {
        // Null and the empty string are both rejected, even though an empty reference would
        // otherwise be allowed here.
        if (raw.isNullOrEmpty()) return null
        val out = StringBuilder(raw.length + 8)
        var rest = raw

        // Scheme: the raw colon (before any delimiter) must be valid.
        val colon = raw.indexOf(':')
        val delim = raw.indexOfFirst { it == '/' || it == '?' || it == '#' }
        // A colon only ends a scheme if it comes before any / ? or #. For "a/b:c" there is no
        // scheme, and the whole string is handled as a path.
        if (colon >= 0 && (delim < 0 || colon < delim)) {
            val scheme = raw.substring(0, colon)
            if (!scheme.matches(SCHEME)) return null
            out.append(scheme).append(':')
            rest = raw.substring(colon + 1)
        }

        // Authority: introduced by "//", runs to the first / ? or #.
        if (rest.startsWith("//")) {
            val end = indexOfFirst(rest, 2) { it == '/' || it == '?' || it == '#' }
            // If the authority fails, the whole parse fails; the `?: return null` aborts `parse`,
            // not just this step.
            out.append("//").append(authority(rest.substring(2, end)) ?: return null)
            rest = rest.substring(end)
        }

        // Query is the first ?, fragment the first # — so a ? inside the
        // fragment text and a # inside the query are both ordinary bytes.
        val hash = rest.indexOf('#')
        val beforeFragment = if (hash >= 0) rest.substring(0, hash) else rest
        val quest = beforeFragment.indexOf('?')
        val path = if (quest >= 0) beforeFragment.substring(0, quest) else beforeFragment
        out.append(encoded(path, ":@/"))                 // : @ / stay literal in paths
        if (quest >= 0) out.append('?').append(encoded(beforeFragment.substring(quest + 1), ":@/?"))
        if (hash >= 0) out.append('#').append(encoded(rest.substring(hash + 1), ":@/?"))

        return out.toString()
    }

    // Index of the first char from `from` on that matches, or the length if none.
    private inline fun indexOfFirst(s: String, from: Int, pred: (Char) -> Boolean): Int {
        for (i in from until s.length) if (pred(s[i])) return i
        return s.length
    }

    private fun authority(auth: String): String? {
        // The last @ splits userinfo from host, so earlier @ signs become userinfo text. They are
        // then escaped, because only ':' is extra there: "a@b@h" gives "a%40b@h".
        val at = auth.lastIndexOf('@')
        val userinfo = if (at >= 0) encoded(auth.substring(0, at), ":") + "@" else ""
        val hostport = auth.substring(at + 1)
        val host: String
        val port: String?
        if (hostport.startsWith("[")) {
            // IP-literal. Only validate the shape.
            val close = hostport.indexOf(']')
            if (close < 0) return null
            host = hostport.substring(0, close + 1)
            // This checks only the characters between the brackets. "[]" and "[:::]" are both
            // accepted.
            if (!host.substring(1, host.length - 1).all { isHexDigit(it) || it == ':' || it == '.' }) return null
            val after = hostport.substring(close + 1)
            if (after.isNotEmpty() && !after.startsWith(":")) return null
            // "[::1]:" yields an empty port, which then renders as a trailing colon.
            port = after.takeIf { it.isNotEmpty() }?.substring(1)
        } else {
            // The last colon splits off the port. Any colon left in the host makes `regName`
            // reject it.
            val portColon = hostport.lastIndexOf(':')
            val h = if (portColon >= 0) hostport.substring(0, portColon) else hostport
            host = regName(h) ?: return null
            port = if (portColon >= 0) hostport.substring(portColon + 1) else null
        }
        // An empty port passes this check, because `all` is true on an empty string, so "host:"
        // stays "host:".
        if (port != null && !port.all { it in '0'..'9' }) return null
        return userinfo + host + (if (port != null) ":$port" else "")
    }

    private fun regName(host: String): String? {
        // Non-ASCII registered name → IDNA to punycode; a rejected name
        // yields null.
        val ascii = try {
            // Pure-ASCII names skip IDNA. `IDN.toASCII` signals a rejected name with
            // `IllegalArgumentException`.
            if (host.all { it.code < 128 }) host
            else IDN.toASCII(host, IDN.ALLOW_UNASSIGNED)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // A % in a registered name must begin a valid escape.
        var i = 0
        while (i < ascii.length) {
            val c = ascii[i]
            if (!Rfc3986.isUnreserved(c) && c !in SUB_DELIMS) {
                if (c != '%' || !isEscape(ascii, i)) return null
                // This steps over the two hex digits; the `i++` below then steps past the escape.
                i += 2
            }
            i++
        }
        return ascii
    }

    /**
     * Component canonicalization: unreserved, sub-delims and the component's
     * extra literals stay literal; well-formed escapes are kept verbatim (hex
     * case kept); everything else, including bare % and non-ASCII, is escaped
     * as UTF-8.
     */
    private fun encoded(s: String, extra: String): String {
        val out = StringBuilder(s.length + 8)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // A non-ASCII char never stays literal; it always falls through to UTF-8 escaping.
            if (c.code < 128 && (Rfc3986.isUnreserved(c) || c in SUB_DELIMS || c in extra)) {
                out.append(c)
                i++
            } else if (c == '%' && isEscape(s, i)) {
                out.append(s, i, i + 3)
                i += 3
            } else {
                // `codePointAt` joins a surrogate pair, so an astral char becomes one 4-byte UTF-8
                // sequence, not two escaped halves. For example, "é" becomes "%C3%A9".
                val cp = s.codePointAt(i)
                for (b in String(Character.toChars(cp)).toByteArray(Charsets.UTF_8)) {
                    val v = b.toInt() and 0xFF
                    // The high nibble is emitted first, in uppercase hex: byte 0xE9 gives "%E9".
                    out.append('%').append(HEX[v ushr 4]).append(HEX[v and 0xF])
                }
                i += Character.charCount(cp)
            }
        }
        return out.toString()
    }

    private fun isEscape(s: String, i: Int) =
        i + 2 < s.length && isHexDigit(s[i + 1]) && isHexDigit(s[i + 2])

    private fun isHexDigit(c: Char) = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
}
