/*
 * Exercises FollowUpEngine end to end. Most cases run against the local works URL handed to
 * standIn's block, through example.Redirected; the rest use ScriptedTransport with no server. Each
 * engine keeps its state in a FollowUpStore under a per-test temporary folder, and engines given
 * the same folder name share that state, which the budget and rate-limit cases depend on. The
 * clock is injected and sleep does nothing, so schedules and holds are checked against exact
 * instants.
 */
package com.bradania.discovery

import com.bradania.discovery.FollowUpReport.Outcome
import example.Redirected
import java.io.File
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FollowUpEngineTest {
    @TempDir
    lateinit var dir: File

    /**
     * The path is relative, so the tests must run from the project root, the same place the
     * example app reads this file from.
     */
    private val library = example.library(File("example/library.json"))
    private val seeds = library.first
    private val themes = library.second

    /**
     * By default network is allowed, there is no key, the path is unmetered and the folder is
     * "state". Two engines built with the same folder read and write one state file.
     */
    private fun engine(
        transport: OpenAlexTransport,
        now: () -> Instant = { NOW },
        settings: FollowUpEngine.Settings = FollowUpEngine.Settings(),
        allowed: Boolean = true,
        key: String? = null,
        path: FollowUpNetworkPath? = FollowUpNetworkPath(isMetered = false),
        folder: String = "state",
    ) = FollowUpEngine(
        FollowUpStore(File(File(dir, folder), FollowUpStore.FILE_NAME)), settings, transport,
        { allowed }, { key }, { path }, sleep = {}, now = now,
    )

    /**
     * Both runs share one engine and one state file, so the second run sees everything the first
     * one announced and stored.
     */
    @Test
    fun `a check reports the library's changes and ranks new citing works, and a second one announces nothing new`() =
        standIn { url ->
            val engine = engine(Redirected(url))
            val report = engine.run(seeds, themes)
            assertEquals(Outcome.Completed, report.outcome)
            // Event ids join the seed id and the kind, as in "S1|retracted".
            assertEquals(listOf("S1|retracted"), report.retractions.filter { it.isNew }.map { it.id })
            assertEquals(
                FollowUpLibraryEvent.Kind.PublishedVersion("10.1016/j.jcp.2025.110042", "Journal of Computational Physics", "2023-01-04"),
                report.publishedVersions.single { it.isNew }.kind,
            )
            // W503 lies before the window, W504 is an erratum, W507 is S2 in its journal, and W505,
            // the preprint of W506, folds into the journal's record with the papers both cite.
            assertEquals(listOf("W501", "W506", "W502"), report.followUps.map { it.id })
            // A work that cites several seeds lists all of them in cites.
            assertEquals(listOf("S3", "S4"), report.followUps[1].cites.map { it.seedId })
            // The count is five even though only three follow-ups are kept.
            assertEquals(5, report.newCandidateCount)
            assertEquals(report.followUps, engine.latestBatch()?.shown)
            // A run has just completed, so the weekly check is not due yet.
            assertFalse(engine.isDue())

            val again = engine.run(seeds, themes)
            assertEquals(Outcome.Completed, again.outcome)
            assertTrue((again.retractions + again.publishedVersions).none { it.isNew })
            // The retraction is still reported on the second run; it is just no longer new.
            assertEquals(1, again.retractions.size)
            assertEquals(0, again.newCandidateCount)
        }

    /**
     * The plain run uses its own folder, so its stored state cannot shape the capped run.
     */
    @Test
    fun `the cap splits shown and more, and a nearest theme adds its reason and its score`() = standIn { url ->
        val near = object : FollowUpProximity {
            override val wantsAbstracts = true
            // Matches are keyed by work id. W501's similarity of 0.4 falls below the proximity
            // floor, so it gains no theme, which is what the last assertion checks.
            override suspend fun nearestThemes(to: List<FollowUpAbstract>) =
                mapOf("W502" to FollowUpThemeMatch("Numerical methods", 1f), "W501" to FollowUpThemeMatch("Far", 0.4f))
        }
        val plain = engine(Redirected(url), folder = "plain").run(seeds, themes)
        val capped = engine(Redirected(url), settings = FollowUpEngine.Settings(cap = 1)).run(seeds, themes, proximity = near)
        // A cap of 1 keeps one follow-up shown and moves the rest, still in ranked order, into
        // more.
        assertEquals(listOf("W501"), capped.followUps.map { it.id })
        assertEquals(listOf("W506", "W502"), capped.more.map { it.id })
        val themed = capped.more[1]
        // A similarity of 1 adds 2.0 to W502's plain score, yet W502 stays last.
        assertEquals(plain.followUps[2].score + 2.0, themed.score, 1e-9)
        assertEquals(FollowUpReason.NearTheme("Numerical methods"), FollowUpReason.reasons(themed).last())
        assertNull(capped.followUps[0].nearestTheme)
    }

    @Test
    fun `no network, a metered path and a spent key each shape the check`() = standIn(budgetUSD = 0.0001) { url ->
        val off = engine(ScriptedTransport(), allowed = false).run(seeds, themes)
        assertEquals(FollowUpReport(Outcome.NetworkOff), off)

        // On a metered path the citing pass is deferred, but the retraction lookup still runs.
        val metered = engine(Redirected(url), path = FollowUpNetworkPath(isMetered = true)).run(seeds, themes)
        assertTrue(metered.citingDeferred)
        assertTrue(metered.followUps.isEmpty())
        assertEquals(1, metered.retractions.size)

        // The client drops the spent key and carries on without it, so the run still completes
        // with all three follow-ups.
        val keyed = engine(Redirected(url), key = "spent", folder = "keyed").run(seeds, themes)
        assertEquals(Outcome.Completed, keyed.outcome)
        assertTrue(keyed.keylessFallback)
        assertEquals(3, keyed.followUps.size)
    }

    @Test
    fun `a rate-limit or budget stop holds the next check until its time`() = runBlocking {
        // now is a var captured by the clock lambda, so the test can move time between runs.
        var now = NOW
        // A Retry-After this long is not waited out. The check stops as RateLimited at NOW + 3600
        // s.
        val limited = engine(ScriptedTransport(response(429, "", "Retry-After" to "3600")), now = { now })
        assertEquals(Outcome.Stopped(FollowUpReport.Stop.RateLimited(NOW.plusSeconds(3600))), limited.run(seeds, themes).outcome)
        now = NOW.plusSeconds(1800)
        // Half an hour later, the second run returns Deferred until that same instant instead of
        // trying again.
        assertEquals(Outcome.Deferred(NOW.plusSeconds(3600)), limited.run(seeds, themes).outcome)

        // A keyless answer that leaves less than the reserve stops before the next call.
        val resolved = """{"results":[{"id":"W300","doi":"10.5555/graph.2020"}]}"""
        val budget = engine(ScriptedTransport(response(200, resolved, "X-RateLimit-Remaining-USD" to "0.0001")), folder = "budget")
        // The answer carries no reset header, so the Budget stop has no time.
        assertEquals(Outcome.Stopped(FollowUpReport.Stop.Budget(null)), budget.run(seeds, themes).outcome)
        // A new engine on the same folder reads the stored stop. With its clock at NOW + 1 h, it
        // is deferred to NOW + 6 h, so the hold counts from the stop and not from the new clock.
        val later = engine(ScriptedTransport(), now = { NOW.plusSeconds(3600) }, folder = "budget")
        assertEquals(Outcome.Deferred(NOW.addingTimeInterval(6.hours)), later.run(seeds, themes).outcome)
    }

    @Test
    fun `one seed's retraction lookup`() = standIn { url ->
        val engine = engine(Redirected(url))
        // A lookup for one seed costs a single call.
        val report = engine.retraction(seeds.first { it.id == "S1" })
        assertEquals(listOf("S1|retracted"), report.retractions.map { it.id })
        assertEquals(1, report.calls)
        assertTrue(report.retractions.single().isNew)
        assertTrue(engine.retraction(seeds.first { it.id == "S3" }).retractions.isEmpty())
        // A seed without a DOI completes with no call.
        assertEquals(FollowUpReport(Outcome.Completed), engine(ScriptedTransport()).retraction(seeds.first { it.id == "S5" }))
    }

    @Test
    fun `without network the kept batch shows while it is fresh, and the check is due weekly`() = runBlocking {
        val store = FollowUpStore(File(File(dir, "state"), FollowUpStore.FILE_NAME))
        // A cap of 2 over three ranked works: two are shown and one goes to more.
        val batch = FollowUpBatch(NOW, listOf(followUp("W1"), followUp("W2"), followUp("W3")), cap = 2)
        store.save(FollowUpState(lastCheckAt = NOW, latest = batch))
        // At six days the kept batch still shows and no check is due. At seven days the check is
        // due, and at fourteen days latestBatch returns null.
        var now = NOW.addingTimeInterval(6.days)
        val engine = engine(ScriptedTransport(), now = { now })
        assertEquals(batch, engine.latestBatch())
        assertEquals(listOf("W1", "W2"), batch.shown.map { it.id })
        assertEquals(listOf("W3"), batch.more.map { it.id })
        assertFalse(engine.isDue())
        now = NOW.addingTimeInterval(7.days)
        assertTrue(engine.isDue())
        now = NOW.addingTimeInterval(14.days)
        assertNull(engine.latestBatch())
        // A batch dated past the clock lead, or one with nothing in it, is not shown.
        assertFalse(FollowUpFreshness.isCurrent(batch, NOW.addingTimeInterval(-(25.hours))))
        assertNull(FollowUpFreshness.shown(batch.copy(ranked = emptyList()), NOW))
        // A negative cap gives an empty shown list rather than throwing.
        assertEquals(emptyList(), batch.copy(cap = -1).shown)
    }
}
