/*
 * Checks how OpenAlex JSON is read into OpenAlexPage and OpenAlexWork, how an abstract is rebuilt
 * from its inverted index, how FollowUpState writes instants to disk, and how both stores load and
 * save. Decoding is whole or nothing: a field of the wrong type or a missing id throws
 * SerializationException. The stores fall back to empty state when a file is unreadable or carries
 * another version.
 */
package com.bradania.discovery

import java.io.File
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReadingAndStoringTest {
    @TempDir
    lateinit var dir: File

    /**
     * Reads one work object directly, without the page around it.
     */
    private fun work(json: String): OpenAlexWork = OpenAlexJson.work(Json.parseToJsonElement(json) as JsonObject)

    @Test
    fun `a page and its works are read whole or not at all`() {
        // The lowercase id URL becomes "W7" and the DOI URL becomes the lowercased bare DOI. A
        // null is_retracted reads as false, 4.0 is accepted as an integer count, the first author
        // comes from author_position rather than list order, and the space in the PDF URL is
        // encoded.
        val page = OpenAlexPage.decode(
            """{"results":[{"id":"https://openalex.org/w7","doi":"https://doi.org/10.1/X","is_retracted":null,
            "cited_by_count":4.0,"referenced_works":["https://openalex.org/W1"],
            "authorships":[{"author":{"display_name":"B"}},{"author_position":"first","author":{"display_name":"A"}}],
            "primary_location":{"is_oa":true,"pdf_url":"https://x.org/a b.pdf","version":"publishedVersion",
            "source":{"display_name":"J","type":"journal"}}}]}""",
        )
        val work = page.results.single()
        assertEquals(1, page.count)
        assertEquals(listOf("W7", "10.1/x", "A", "J"), listOf(work.id, work.doi, work.firstAuthor, work.primaryLocation?.sourceName))
        assertEquals(listOf("B", "A"), work.authors)
        assertEquals(listOf(4, false, true), listOf(work.citedByCount, work.isRetracted, work.isPublishedInVenue))
        assertEquals("https://x.org/a%20b.pdf", work.openPDFURL)
        assertEquals(listOf("W1"), work.referencedWorks)
        // When meta.count is present, it gives the count even though results is empty.
        assertEquals(3, OpenAlexPage.decode("""{"meta":{"count":3},"results":[]}""").count)

        // A string boolean, a fractional count or a missing id each throw.
        for (wrong in listOf("""{"id":"W1","is_retracted":"true"}""", """{"id":"W1","cited_by_count":1.5}""", """{"doi":"10.1/x"}""")) {
            assertFailsWith<SerializationException> { work(wrong) }
        }
        assertFailsWith<SerializationException> { OpenAlexPage.decode("[]") }
    }

    @Test
    fun `the abstract comes from its inverted index, bounded unless kept whole`() = runBlocking {
        // Words are placed by position, a negative position is skipped, and the gap between 1 and
        // 9 closes to a single space.
        assertEquals("a b c", work("""{"id":"W1","abstract_inverted_index":{"c":[9],"a":[0],"b":[1,-2]}}""").abstract)
        // An index holding only negative positions yields null.
        assertNull(OpenAlexWork.abstract(mapOf("a" to listOf(-1))))
        // 2500 words are cut to ABSTRACT_LIMIT graphemes unless built inside
        // keepingWholeAbstracts.
        val long = (0 until 2500).associate { "w$it" to listOf(it) }
        assertEquals(OpenAlexWork.ABSTRACT_LIMIT, Graphemes.count(OpenAlexWork.abstract(long)!!))
        val whole = OpenAlexWork.keepingWholeAbstracts { OpenAlexWork.abstract(long) }
        assertEquals(2500, whole!!.split(" ").size)
    }

    @Test
    fun `instants keep their sub-millisecond part on disk`() {
        // One second plus one nanosecond, and an instant 1.5 s before the epoch.
        val state = FollowUpState(lastCheckAt = Instant.ofEpochSecond(1, 1), notBefore = Instant.ofEpochMilli(-1500))
        val text = FollowUpJson.encode(FollowUpState.serializer(), state)
        // Instants are written as numbers of milliseconds with a fraction, so the nanosecond
        // survives as 1000.000001.
        assertEquals("""{"version":1,"lastCheckAt":1000.000001,"notBefore":-1500}""", text)
        assertEquals(state, FollowUpJson.decode(FollowUpState.serializer(), text))
        val earliest = FollowUpState(notBefore = Instant.MIN)
        assertEquals(earliest, FollowUpJson.decode(FollowUpState.serializer(), FollowUpJson.encode(FollowUpState.serializer(), earliest)))
        // An instant written as a string is rejected.
        assertFailsWith<SerializationException> {
            FollowUpJson.decode(FollowUpState.serializer(), """{"version":1,"lastCheckAt":"1000"}""")
        }
    }

    @Test
    fun `a store loads what it saved, and starts fresh from an unreadable file or another version`() {
        // The store sits under a folder that does not exist yet, and loading it gives fresh state.
        val store = FollowUpStore(File(dir, "nested/${FollowUpStore.FILE_NAME}"))
        assertEquals(FollowUpState(), store.load())
        val event = FollowUpLibraryEvent("S1", "W1", FollowUpLibraryEvent.Kind.PublishedVersion("10.1/x", null, "2026-01-02"), true)
        val state = FollowUpState(
            resolutions = mapOf("10.1/x" to FollowUpState.Resolution("W1", NOW, 3)),
            seen = mapOf("W2" to "2026-12-01"),
            announced = setOf(event.id),
            latest = FollowUpBatch(NOW, listOf(followUp("W2", cites = listOf(paper("S1")))), 7),
        )
        store.save(state)
        assertEquals(state, store.load())
        val screens = FollowUpBandStore(File(dir, FollowUpBandStore.FILE_NAME))
        val screen = FollowUpScreenState(events = listOf(event), retractionLookups = mapOf("S1" to NOW))
        screens.save(screen)
        assertEquals(screen, screens.load())

        // Malformed JSON, a version 2 file, and an event kind with two keys each load as fresh
        // state.
        store.file.writeText("{not json")
        assertEquals(FollowUpState(), store.load())
        store.save(state.copy(version = 2))
        assertEquals(FollowUpState(), store.load())
        screens.file.writeText("""{"version":1,"events":[{"seedId":"S","workId":"W","kind":{"retracted":{},"x":{}},"isNew":true}],"dismissed":[]}""")
        assertEquals(FollowUpScreenState(), screens.load())
    }
}
