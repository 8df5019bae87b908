/*
 * Checks the pure rules behind follow-ups, with no network or storage: the access tier that the
 * app's flags resolve to and what each tier shows and fetches, when a paper and the citing pass
 * are due, how reasons are built, the ranking order and its stable sort, and the scoring weights.
 * Every case passes its clock explicitly as NOW or an offset from it.
 */
package com.bradania.discovery

import com.bradania.discovery.FollowUpReason.CitedDetail
import kotlin.math.log10
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import org.junit.jupiter.api.Test

class PolicyTest {
    @Test
    fun `access tiers resolve from the app's flags and decide what is shown and fetched`() {
        // Without watchesLibrary the tier is NONE whatever the other flags say. With it,
        // hasFollowUps gives FULL even when locked, and unlocked alone gives RETRACTIONS.
        assertEquals(FollowUpAccess.NONE, FollowUpAccess.resolve(hasFollowUps = true, unlocked = true, watchesLibrary = false))
        assertEquals(FollowUpAccess.FULL, FollowUpAccess.resolve(hasFollowUps = true, unlocked = false, watchesLibrary = true))
        assertEquals(FollowUpAccess.RETRACTIONS, FollowUpAccess.resolve(hasFollowUps = false, unlocked = true, watchesLibrary = true))
        assertEquals(FollowUpAccess.NONE, FollowUpAccess.resolve(hasFollowUps = false, unlocked = false, watchesLibrary = true))
        assertEquals(
            listOf(FollowUpEngine.Options.NONE, FollowUpEngine.Options.RETRACTIONS, FollowUpEngine.Options.ALL),
            FollowUpAccess.entries.map { it.options },
        )
        assertEquals(listOf(false, true, true), FollowUpAccess.entries.map { it.showsRetractions })
        assertEquals(listOf(false, false, true), FollowUpAccess.entries.map { it.showsFollowUps && it.showsPublishedVersions })
        // Options act as a set: NONE is contained in RETRACTIONS, and ALL is not.
        assertTrue(FollowUpEngine.Options.NONE in FollowUpEngine.Options.RETRACTIONS)
        assertFalse(FollowUpEngine.Options.ALL in FollowUpEngine.Options.RETRACTIONS)
    }

    @Test
    fun `pacing of papers and of the citing pass`() {
        // A paper is due when it has never been checked, when its check lies in the future, or
        // when the check is at least seven days old; six days is not enough.
        assertTrue(FollowUpSchedule.paperIsDue(null, NOW))
        assertTrue(FollowUpSchedule.paperIsDue(NOW.plusSeconds(1), NOW))
        assertFalse(FollowUpSchedule.paperIsDue(NOW.addingTimeInterval(-(6.days)), NOW))
        assertTrue(FollowUpSchedule.paperIsDue(NOW.addingTimeInterval(-(7.days)), NOW))

        val full = FollowUpAccess.FULL
        // An attempt 5 h ago under FULL holds the pass, while 6 h, a weaker tier, or a future time
        // makes it due. A false second argument or the RETRACTIONS tier is never due.
        val recent = FollowUpSchedule.Attempt(NOW.addingTimeInterval(-(5.hours)), full)
        assertFalse(FollowUpSchedule.isDue(full, true, recent, NOW))
        assertTrue(FollowUpSchedule.isDue(full, true, recent.copy(at = NOW.addingTimeInterval(-(6.hours))), NOW))
        assertTrue(FollowUpSchedule.isDue(full, true, recent.copy(access = FollowUpAccess.RETRACTIONS), NOW))
        assertTrue(FollowUpSchedule.isDue(full, true, recent.copy(at = NOW.plusSeconds(60)), NOW))
        assertFalse(FollowUpSchedule.isDue(full, false, null, NOW))
        assertFalse(FollowUpSchedule.isDue(FollowUpAccess.RETRACTIONS, true, null, NOW))
    }

    @Test
    fun `reasons name the first cited paper, the rest, and a near theme`() {
        // A has both annotations and ink, and its detail comes out as Annotations(3).
        val cites = listOf(paper("A", annotations = 3, ink = 2), paper("B", ink = 2), paper("C"))
        assertEquals(
            listOf(FollowUpReason.Cites(cites[0], CitedDetail.Annotations(3)), FollowUpReason.AlsoCites(2), FollowUpReason.NearTheme("T")),
            FollowUpReason.reasons(followUp("W", cites = cites, theme = FollowUpThemeMatch("T", 0.9f))),
        )
        assertEquals(CitedDetail.Handwriting(2), FollowUpReason.detail(cites[1]))
        assertEquals(CitedDetail.None, FollowUpReason.detail(cites[2]))
        // A single cite adds no AlsoCites, and a theme with an empty name adds no NearTheme.
        assertEquals(
            listOf(FollowUpReason.Cites(cites[2], CitedDetail.None)),
            FollowUpReason.reasons(followUp("W", cites = cites.subList(2, 3), theme = FollowUpThemeMatch("", 0.9f))),
        )
        assertEquals(emptyList(), FollowUpReason.reasons(followUp("W")))
    }

    @Test
    fun `ranking orders by score, then dates, then id, and the sort is stable`() {
        // C's score is above 2.0 by only 1e-12 and still ranks as a tie with B, so B's later
        // publication date puts it first. C's later created date puts it ahead of A and D, which
        // are identical apart from the id, so A comes before D.
        val ranked = listOf(
            followUp("E", score = 1.0),
            followUp("D", score = 2.0, publicationDate = "2026-01-01", createdDate = "2026-01-02"),
            followUp("C", score = 2.0 + 1e-12, publicationDate = "2026-01-01", createdDate = "2026-01-03"),
            followUp("B", score = 2.0, publicationDate = "2026-02-01"),
            followUp("A", score = 2.0, publicationDate = "2026-01-01", createdDate = "2026-01-02"),
        ).sortedByOrder(FollowUpRanking::precedes)
        assertEquals(listOf("B", "C", "A", "D", "E"), ranked.map { it.id })
        // The predicate is strict, so the equal x and z keep their input order.
        val ties = listOf("x" to 1, "y" to 0, "z" to 1).sortedByOrder { a, b -> a.second > b.second }
        assertEquals(listOf("x", "z", "y"), ties.map { it.first })
        // The higher weight comes first. Equal weights order by id, and a NaN weight never counts
        // as heavier.
        assertTrue(FollowUpCitedPaper.heavierFirst(paper("B", 2.0), paper("A", 1.0)))
        assertTrue(FollowUpCitedPaper.heavierFirst(paper("A"), paper("B")))
        assertFalse(FollowUpCitedPaper.heavierFirst(paper("A", Double.NaN), paper("B")))
    }

    @Test
    fun `weights score a seed, damp by citations, and add proximity`() {
        val w = FollowUpWeights.STANDARD
        val seed = FollowUpSeed("S", "T", annotationCount = 3, inkPageCount = 1)
        // A seed with 3 annotations, 1 ink page and a theme weighs 4.5. Without the theme, a seed
        // opened 30 days ago weighs 4.0 and one opened 31 days ago weighs 3.5.
        assertEquals(4.5, w.weight(seed, listOf("theme"), NOW))
        assertEquals(3.0 + 1.0, w.weight(seed.copy(lastOpenedAt = NOW.addingTimeInterval(-(30.days))), emptyList(), NOW))
        assertEquals(3.0 + 0.5, w.weight(seed.copy(lastOpenedAt = NOW.addingTimeInterval(-(31.days))), emptyList(), NOW))
        assertEquals(1 / (1 + log10(2.0)), w.classicFactor(500), 1e-12)
        // A null count, a zero count or a null classicScale each leave the factor at 1.
        assertEquals(listOf(1.0, 1.0, 1.0), listOf(w.classicFactor(null), w.classicFactor(0), w.copy(classicScale = null).classicFactor(500)))
        // Weights of 1 and 2 score 4.5 together, while the single weight 2 scores 2.0, so the
        // score is not a plain sum.
        assertEquals(4.5, w.citationScore(listOf(paper("A", 1.0), paper("B", 2.0))))
        assertEquals(2.0, w.citationScore(listOf(paper("A", 2.0))))
        // A similarity of 0.75 scores 1.0 and 0.49 scores nothing. A similarity equal to the floor
        // also scores nothing.
        assertEquals(1.0, w.proximityScore(FollowUpThemeMatch("T", 0.75f)), 1e-6)
        assertEquals(0.0, w.proximityScore(FollowUpThemeMatch("T", 0.49f)))
        assertEquals(0.0, w.copy(proximityFloor = 1f).proximityScore(FollowUpThemeMatch("T", 1f)))
    }
}
