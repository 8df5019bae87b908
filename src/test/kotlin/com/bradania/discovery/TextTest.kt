/*
 * Checks the text helpers against fixed cases: link parsing and percent-encoding, grapheme
 * clusters, Swift-style number parsing, identity keys for DOIs, arXiv ids, OpenAlex ids and
 * titles, and the failure trace. Each test feeds literal inputs straight to a helper and compares
 * exact outputs, so any change to a helper's rendering shows up here. Only the last test touches
 * shared state, by routing DiscoveryLog to a list it owns.
 */
package com.bradania.discovery

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class TextTest {
    @Test
    fun `links are parsed to their rendered form or refused`() {
        assertEquals("https://xn--bcher-kva.de/a%20b?q=%C3%A9#f?g", WebURL.parse("https://bücher.de/a b?q=é#f?g"))
        // The second @ is escaped into the user part, and a % without two hex digits becomes %25,
        // while the valid escape %41 is kept as written.
        assertEquals("http://u%40v@h:80/%41%25zz", WebURL.parse("http://u@v@h:80/%41%zz"))
        assertEquals("http://[::1]:8/", WebURL.parse("http://[::1]:8/"))
        // A colon after a slash is not read as a scheme, so this relative form passes unchanged.
        assertEquals("a/b:c", WebURL.parse("a/b:c"))
        // Refused: null or empty input, a space or control character in the scheme, a non-numeric
        // port, an unclosed IPv6 bracket, a bad escape in the host and a second colon in the
        // authority.
        for (bad in listOf(null, "", "java script:x", "javascript\n:alert(1)", "http://h:8a/", "http://[::1/", "http://h%zz/", "http://a:b:1/")) {
            assertNull(WebURL.parse(bad), bad)
        }
        assertEquals("a-b.c_d~%20%C3%A9%2F%7C", Rfc3986.encoded("a-b.c_d~ é/|"))
    }

    @Test
    fun `graphemes keep clusters whole`() {
        val text = "e\u0301\r\n🇫🇷🇩🇪👩\u200D💻각"
        assertEquals(listOf("e\u0301", "\r\n", "🇫🇷", "🇩🇪", "👩\u200D💻", "각"), Graphemes.clusters(text))
        assertEquals(0, Graphemes.count(""))
        // The count is in clusters, not chars: 2 takes the accented e and the CRLF pair.
        assertEquals("e\u0301\r\n", Graphemes.prefix(text, 2))
        // A negative count gives an empty prefix, and a count past the seven clusters gives the
        // whole text.
        assertEquals("", Graphemes.prefix(text, -1))
        assertEquals(text, Graphemes.prefix(text, 9))
    }

    @Test
    fun `numbers parse as Swift's Double does`() {
        assertEquals(listOf(1.5, -0.5, 1000.0, 5.0), listOf("1.5", "-.5", "1e3", "5.").map { SwiftDouble.parse(it) })
        assertEquals(Double.NEGATIVE_INFINITY, SwiftDouble.parse("-Infinity"))
        assertTrue(SwiftDouble.parse("-nan")!!.isNaN())
        for (bad in listOf("", " 1", "0x10", "1e", "infinit")) assertNull(SwiftDouble.parse(bad), bad)
    }

    @Test
    fun `identities of DOIs, arXiv ids, OpenAlex ids and titles`() {
        assertEquals(listOf("10.1000/abc", "10.1000/abc"), listOf(" https://dx.doi.org/10.1000/ABC\n", "DOI:10.1000/ABC").map(FollowUpIdentity::doi))
        // A DOI must start with 10. and have a non-empty suffix after the slash.
        for (bad in listOf(null, " ", "11.1/x", "10.1000", "10.1000/")) assertNull(FollowUpIdentity.doi(bad), bad)
        assertEquals("10.48550/arxiv.2101.00001", FollowUpIdentity.arxivDOI("2101.00001v3"))
        assertEquals("hep-th/9901001", FollowUpIdentity.arxivID("https://arxiv.org/abs/hep-th/9901001v2"))
        assertEquals("2101.00001v2", FollowUpIdentity.arxivID("https://doi.org/10.48550/arXiv.2101.00001v2"))
        assertEquals("2101.00001", OpenAlexWork.Location(id = "pmh:oai:arXiv.org:2101.00001").arxivID)
        assertEquals("W12", FollowUpIdentity.openAlexID(" https://openalex.org/w12/ "))
        assertEquals("strasse cafe 2", FollowUpIdentity.titleKey("Straße — Café: ２!"))
        assertEquals("lovelace", FollowUpIdentity.familyName("Lovelace, Ada"))
        assertEquals(
            FollowUpIdentity.versionKey("Citation-aware ranking", "Jonas Ebner"),
            FollowUpIdentity.versionKey("CITATION AWARE RANKING", "Ebner, J."),
        )
        // Both a short title and a blank author give no version key.
        assertNull(FollowUpIdentity.versionKey("Short title", "Ada Lovelace"))
        assertNull(FollowUpIdentity.versionKey("A long enough title here", " "))
        assertTrue(FollowUpIdentity.isPreprintDOI("10.2139/ssrn.123"))
        assertEquals("ıia", SwiftFolding.fold("ıİÅ"))
    }

    @Test
    fun `the trace goes to the routed sink`() {
        val lines = mutableListOf<String>()
        DiscoveryLog.route { category, message -> lines += "$category $message" }
        DiscoveryLog.recordFailure("followups", "save", "IOException")
        DiscoveryLog.recordFailure("followups", "save")
        // Without a detail, the separator and detail are left out of the line.
        assertEquals(listOf("followups ! save · IOException", "followups ! save"), lines)
    }
}
