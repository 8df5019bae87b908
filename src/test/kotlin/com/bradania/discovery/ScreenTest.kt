/*
 * Exercises how FollowUpScreenState takes in reports, retraction lookups and a reader's changes,
 * which band FollowUpBand picks for a seed, what FollowUpNotice says after a run, and when the
 * digest fires. The fixtures are two new events on S1 and W1 with different kinds, plus one older
 * published version on S2.
 */
package com.bradania.discovery

import com.bradania.discovery.FollowUpLibraryEvent.Kind
import com.bradania.discovery.FollowUpReport.Outcome
import java.time.Instant
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import org.junit.jupiter.api.Test

class ScreenTest {
    private val retracted = FollowUpLibraryEvent("S1", "W1", Kind.Retracted, true)
    /**
     * The blank source name comes back as a null venue in the band.
     */
    private val published = FollowUpLibraryEvent("S1", "W1", Kind.PublishedVersion("10.1/p", " ", null), true)
    private val other = FollowUpLibraryEvent("S2", "W2", Kind.PublishedVersion("10.1/q", "J", null), false)

    @Test
    fun `the screen state absorbs checks and retraction lookups`() {
        val state = FollowUpScreenState(events = listOf(retracted, other))
        val fresh = FollowUpReport(Outcome.Completed, publishedVersions = listOf(published))
        // Completed replaces the kinds asked for, and only those.
        assertEquals(listOf(published, retracted), state.absorb(fresh, FollowUpEngine.Options.PUBLISHED_VERSIONS).events)
        // ALL replaces every kind, so only the reported event remains.
        assertEquals(listOf(published), state.absorb(fresh, FollowUpEngine.Options.ALL).events)
        // Stopped merges by id; NetworkOff and Deferred change nothing.
        val stopped = fresh.copy(outcome = Outcome.Stopped(FollowUpReport.Stop.Failed), publishedVersions = listOf(other.copy(isNew = true)))
        // Merging by id swaps in the new copy of other and keeps retracted.
        assertEquals(listOf(retracted, other.copy(isNew = true)), state.absorb(stopped, FollowUpEngine.Options.ALL).events)
        // assertSame shows that the same instance is returned, not an equal copy.
        assertSame(state, state.absorb(FollowUpReport(Outcome.NetworkOff), FollowUpEngine.Options.ALL))
        assertSame(state, state.absorb(FollowUpReport(Outcome.Deferred(NOW)), FollowUpEngine.Options.ALL))

        // A completed lookup with no retraction clears the seed's, and remembers when it was asked.
        val looked = state.absorbRetraction("S1", FollowUpReport(Outcome.Completed), NOW)
        assertEquals(listOf(other), looked.events)
        // Six days after the lookup, S1 is not due and at seven days it is. S2 was never looked
        // up, so it is due at once.
        assertFalse(looked.retractionLookupIsDue("S1", NOW.addingTimeInterval(6.days)))
        assertTrue(looked.retractionLookupIsDue("S1", NOW.addingTimeInterval(7.days)))
        assertTrue(looked.retractionLookupIsDue("S2", NOW))
        assertSame(state, state.absorbRetraction("S1", FollowUpReport(Outcome.NetworkOff), NOW))
    }

    @Test
    fun `lapsed, far-future and overflowing lookups are forgotten, and the reader's changes taken over`() {
        // A lookup 7 days old and one 25 h in the future are forgotten; the one from 23 h ago
        // stays.
        val lookups = mapOf("old" to NOW.addingTimeInterval(-(7.days)), "ahead" to NOW.addingTimeInterval(25.hours), "near" to NOW.addingTimeInterval(-(23.hours)))
        assertEquals(setOf("near"), FollowUpScreenState(retractionLookups = lookups).forgetRetractionLookups(NOW).retractionLookups.keys)
        // Past the cap the stalest go first; of two as stale, the larger seed id.
        val many = (0..500).associate { "S%03d".format(it) to NOW.minusSeconds(minOf(it, 499).toLong()) }
        val kept = FollowUpScreenState(retractionLookups = many).forgetRetractionLookups(NOW).retractionLookups
        assertEquals(many.keys - "S500", kept.keys)

        // The merge takes the union of dismissed sets, keeps the later seenBatchAt, and keeps the
        // events from the receiver.
        val mine = FollowUpScreenState(events = listOf(other), dismissed = setOf("a"), seenBatchAt = NOW)
        val reader = FollowUpScreenState(dismissed = setOf("b"), seenBatchAt = NOW.minusSeconds(1))
        assertEquals(FollowUpScreenState(events = listOf(other), dismissed = setOf("a", "b"), seenBatchAt = NOW), mine.takeReadersChanges(reader))
        assertEquals(NOW, reader.takeReadersChanges(mine).seenBatchAt)
    }

    @Test
    fun `the band shows a retraction before a published version, as access allows`() {
        val events = listOf(other, published, retracted)
        // The retraction outranks the published version. The -3 passed in comes back as 0.
        assertEquals(FollowUpBand.Retracted(retracted.id, 0), FollowUpBand.band("S1", events, emptySet(), FollowUpAccess.FULL, -3))
        assertEquals(
            FollowUpBand.PublishedVersion(published.id, "10.1/p", null),
            FollowUpBand.band("S1", events, setOf(retracted.id), FollowUpAccess.FULL, 2),
        )
        // RETRACTIONS hides published versions, NONE hides everything, and an empty seed id
        // matches nothing.
        assertNull(FollowUpBand.band("S1", events, setOf(retracted.id), FollowUpAccess.RETRACTIONS, 2))
        assertNull(FollowUpBand.band("S1", events, emptySet(), FollowUpAccess.NONE, 2))
        assertNull(FollowUpBand.band("", events, emptySet(), FollowUpAccess.FULL, 2))
    }

    @Test
    fun `the notice after a run, and the digest's fire time`() {
        // S0 has a blank title and S2's retraction is not new, so only S1's "Held" can be named.
        val report = FollowUpReport(Outcome.Completed, followUps = listOf(followUp("W1"), followUp("W2")),
            retractions = listOf(retracted.copy(seedId = "S0"), retracted.copy(isNew = false, seedId = "S2"), retracted))
        val titles = mapOf("S0" to " ", "S1" to "Held", "S2" to "Old")
        assertEquals(FollowUpNotice.Retracted("Held"), FollowUpNotice.make(FollowUpAccess.RETRACTIONS, report, titles::get))
        // With no retractions, FULL summarises the count and the first follow-up's title.
        assertEquals(FollowUpNotice.Summary(2, "Title W1"), FollowUpNotice.make(FollowUpAccess.FULL, report.copy(retractions = emptyList()), titles::get))
        // NetworkOff gives no notice. The RETRACTIONS tier with no retractions, and the NONE tier,
        // give none either.
        assertNull(FollowUpNotice.make(FollowUpAccess.FULL, report.copy(outcome = Outcome.NetworkOff, retractions = emptyList()), titles::get))
        assertNull(FollowUpNotice.make(FollowUpAccess.RETRACTIONS, report.copy(retractions = emptyList()), titles::get))
        assertNull(FollowUpNotice.make(FollowUpAccess.NONE, report, titles::get))

        val paris = ZoneId.of("Europe/Paris")
        // Paris is UTC+1 in winter. 07:30Z is 08:30 local and too late, so the digest fires at
        // 08:00Z the next day. 06:59Z is 07:59 local and early enough, so it fires at 08:00Z the
        // same day.
        assertEquals(Instant.parse("2026-12-13T08:00:00Z"), FollowUpNotice.fireDate(Instant.parse("2026-12-12T07:30:00Z"), paris))
        assertEquals(Instant.parse("2026-12-12T08:00:00Z"), FollowUpNotice.fireDate(Instant.parse("2026-12-12T06:59:00Z"), paris))
        // 02:00 does not exist on the spring-forward day: the transition stands in for it.
        assertEquals(
            Instant.parse("2026-03-29T01:00:00Z"),
            FollowUpNotice.fireDate(Instant.parse("2026-03-28T23:00:00Z"), paris, hour = 2, lead = 0.hours),
        )
    }
}
