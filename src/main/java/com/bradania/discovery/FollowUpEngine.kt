/*
 * Runs a follow-up check against OpenAlex: it resolves the library's seeds to works, reports
 * retractions and published versions among them, then lists, ranks and shortlists new work citing
 * the library's heaviest papers. A check and a single-seed retraction lookup share one mutex, so
 * they never interleave their reads and writes of the stored state. Each pass copies the stored
 * state into a mutable WorkingState, fills a ReportDraft, and writes the state back at the end,
 * including when the pass is cancelled or fails. Rate-limit and budget stops leave a hold time in
 * the state, and later passes return Deferred until it passes.
 */
package com.bradania.discovery

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * End-to-end orchestration of one follow-up check: classify the library
 * against OpenAlex (retractions, published versions), rank work citing
 * the library's heaviest papers, persist, and report. Everything is
 * injectable for tests: the HTTP transport, the network gate, the API
 * key source, the network path, the retry sleep, and the clock.
 */
class FollowUpEngine(
    val store: FollowUpStore,
    val settings: Settings = Settings(),
    private val transport: OpenAlexTransport = HttpURLConnectionOpenAlexTransport(),
    private val networkAllowed: () -> Boolean,
    private val apiKey: () -> String?,
    private val networkPath: suspend () -> FollowUpNetworkPath?,
    private val sleep: suspend (Duration) -> Unit = { delay(it) },
    private val now: () -> Instant = { Instant.now() },
) {
    // The one lock shared by run and retraction; each takes it for its whole pass, including the
    // final save.
    private val turn = AsyncMutex()

    // Tuning for a pass: windowDays sets how far before the last check the citing look-back
    // starts, seenMarginDays adds to that when pruning seen works, resolvedDays and unresolvedDays
    // set how long a cached resolution with and without a work id is reused, shortlist and
    // maxSeeds bound how many candidates are re-read and how many papers are queried, and cap goes
    // to the batch.
    data class Settings(
        val cap: Int = 7,
        val shortlist: Int = 30,
        val windowDays: Double = 60.0,
        val seenMarginDays: Double = 30.0,
        val resolvedDays: Double = 90.0,
        val unresolvedDays: Double = 30.0,
        val maxSeeds: Int = 1000,
        val excludedTypes: Set<String> = setOf(
            "erratum", "paratext", "retraction",
            "supplementary-materials", "peer-review",
        ),
        val weights: FollowUpWeights = FollowUpWeights.STANDARD,
        val client: OpenAlexClient.Settings = OpenAlexClient.Settings(),
    )

    // Bit set of what a check asks for; the bits are the three constants below and may be combined
    // with plus.
    data class Options(val rawValue: Int) {
        // True when every bit of other is set here, so ALL contains RETRACTIONS, and any value
        // contains NONE.
        operator fun contains(other: Options): Boolean = (rawValue and other.rawValue) == other.rawValue
        operator fun plus(other: Options): Options = Options(rawValue or other.rawValue)
        // True when the two share no bit; scan uses it to ask whether either library question is
        // wanted.
        fun isDisjoint(with: Options): Boolean = (rawValue and with.rawValue) == 0
        fun isEmpty(): Boolean = rawValue == 0

        companion object {
            /** New work citing the library. */
            val CITING = Options(1 shl 0)

            /** Published versions of manuscript-only seeds. */
            val PUBLISHED_VERSIONS = Options(1 shl 1)

            /** Retractions among library works. */
            val RETRACTIONS = Options(1 shl 2)

            /**
             * Bits 0 to 2 together, raw value 7.
             */
            val ALL: Options = CITING + PUBLISHED_VERSIONS + RETRACTIONS
            val NONE: Options = Options(0)
        }
    }

    // --- Wiring ---

    /** The batch the next visit should show, without network. */
    suspend fun latestBatch(): FollowUpBatch? = FollowUpFreshness.shown(load().latest, now())

    /** Whether the scheduled check is due. */
    suspend fun isDue(every: Duration = FollowUpSchedule.INTERVAL): Boolean {
        // Reads the stored state off the main thread; a state that has never recorded a check is
        // always due.
        val kept = load()
        val last = kept.lastCheckAt ?: return true
        // Due once the time since the last check reaches every; a last check in the future gives a
        // negative interval and is not due.
        return now().timeIntervalSince(last) >= every
    }

    /**
     * Run one check, serialized with other checks and retraction
     * lookups. On cancellation the state accrued so far is saved before
     * the [CancellationException] propagates.
     */
    suspend fun run(
        seeds: List<FollowUpSeed>,
        themes: List<FollowUpTheme>,
        options: Options = Options.ALL,
        proximity: FollowUpProximity = NoFollowUpProximity,
    ): FollowUpReport = turn.withLock { check(seeds, themes, options, proximity) }

    // Body of run, called only under the lock.
    private suspend fun check(
        seeds: List<FollowUpSeed>,
        themes: List<FollowUpTheme>,
        options: Options,
        proximity: FollowUpProximity,
    ): FollowUpReport {
        // One instant for the whole pass, so the window, the resolution ages, the seen dates and
        // the batch time all agree.
        val now = now()
        // Checked before anything else, so a disallowed network costs nothing.
        if (!networkAllowed()) return FollowUpReport(FollowUpReport.Outcome.NetworkOff)
        // Mutable copy of the stored state; nothing reaches the store until save runs below.
        val state = WorkingState(load())
        // A hold set by an earlier rate-limit or budget stop ends the pass here, before any client
        // is built or call made.
        deferral(state.notBefore, now)?.let { return it }
        // A fresh client per pass, so the call count and cost read by report.count cover only this
        // pass.
        val client = makeClient()
        val library = Library(seeds, themes, settings.weights, now)
        val report = ReportDraft()
        try {
            scan(library, options, proximity, client, state, report, now)
            // Reached only when the scan finished, which lifts any earlier hold.
            state.notBefore = null
        } catch (error: CancellationException) {
            // Cancellation is not a failure: persist what was accrued,
            // then unwind.
            withContext(NonCancellable) { save(state.frozen()) }
            // Rethrown after saving, so the caller still sees the cancellation.
            throw error
        } catch (error: Exception) {
            // Other failures become a Stopped or NetworkOff outcome, and the pass goes on to
            // record counts and save what was gathered before the failure.
            report.outcome = stopped(error, state, now)
        }
        // Taken after the try, so calls spent before a failure still show in the report.
        report.count(client)
        // Saved on success and on failure alike; save logs a failed write instead of throwing, so
        // the report below is still returned.
        save(state.frozen())
        DiscoveryLog.record(
            "followups",
            "check: ${report.calls} calls, " +
                "${report.newCandidateCount} new, ${report.followUps.size} shown, " +
                "${report.retractions.size} retracted, " +
                "${report.publishedVersions.size} published" +
                (if (report.citingDeferred) ", scan waits for an unmetered network" else "") +
                (if (report.keylessFallback) ", key dropped" else ""),
        )
        return report.frozen()
    }

    /**
     * The library pass always; the citing scan only when asked for and
     * only on a network path that allows it.
     */
    private suspend fun scan(
        library: Library,
        options: Options,
        proximity: FollowUpProximity,
        client: OpenAlexClient,
        state: WorkingState,
        report: ReportDraft,
        now: Instant,
    ) {
        // Status lookups run only when retractions or published versions are wanted; with CITING
        // alone, the cached resolutions are reused without re-reading their records.
        val works = libraryWorks(
            library = library,
            needsStatus = !options.isDisjoint(
                Options.PUBLISHED_VERSIONS + Options.RETRACTIONS,
            ),
            state = state,
            client = client,
            now = now,
        )
        // Events come back with isNew already set, and announced gains the id of each event first
        // seen this pass.
        val events = events(library, works, options, state.announced)
        report.retractions = events.filter { it.kind == FollowUpLibraryEvent.Kind.Retracted }
        report.publishedVersions = events.filter { it.kind != FollowUpLibraryEvent.Kind.Retracted }
        // The library pass has run in full by now; without CITING the citing fields keep their
        // empty defaults.
        if (Options.CITING !in options) return
        // Asked only after the library pass, so a path that refuses the scan still gets retraction
        // and published-version results.
        val path = networkPath()
        // No known path counts as not allowed; the report says the scan was deferred instead of
        // failing.
        if (path == null || !path.allowsScan) {
            report.citingDeferred = true
            return
        }
        val found = citing(library, works, proximity, state, client, now)
        report.followUps = found.batch.shown
        report.more = found.batch.more
        report.newCandidateCount = found.newCount
    }

    /** Look up whether one seed was retracted, serialized with checks. */
    suspend fun retraction(of: FollowUpSeed): FollowUpReport = turn.withLock { lookUpRetraction(of) }

    // Body of retraction, called only under the lock; it shares the hold and announced set with
    // full checks.
    private suspend fun lookUpRetraction(seed: FollowUpSeed): FollowUpReport {
        val now = now()
        // Network gate first, as in check, before the state is even loaded.
        if (!networkAllowed()) return FollowUpReport(FollowUpReport.Outcome.NetworkOff)
        val lookup = seed.lookupDOI
        // A seed without a lookup DOI, or with one the client cannot filter on, completes at once
        // with no calls and no save.
        if (lookup == null || !OpenAlexClient.isFilterable(lookup)) {
            return FollowUpReport(FollowUpReport.Outcome.Completed)
        }
        val kept = load()
        deferral(kept.notBefore, now)?.let { return it }
        val state = WorkingState(kept)
        val client = makeClient()
        val report = ReportDraft()
        try {
            report.retractions = retractionEvents(seed, lookup, client, state.announced, now)
            state.notBefore = null
        } catch (error: CancellationException) {
            // Kept is the loaded state, so an untouched state is not written even on cancellation.
            if (state.frozen() != kept) withContext(NonCancellable) { save(state.frozen()) }
            throw error
        } catch (error: Exception) {
            report.outcome = stopped(error, state, now)
        }
        report.count(client)
        val out = state.frozen()
        // WorkingState is rebuilt into a FollowUpState and compared by value against what was
        // loaded.
        if (out != kept) {
            // Unchanged state is not written back.
            save(out)
        }
        return report.frozen()
    }

    // --- Pieces ---

    private suspend fun retractionEvents(
        seed: FollowUpSeed,
        lookup: String,
        client: OpenAlexClient,
        announced: MutableSet<String>,
        now: Instant,
    ): List<FollowUpLibraryEvent> {
        // Asks for the one DOI; when match cannot join the record to it, the first returned record
        // is used, and an empty answer yields no events.
        val work = client.worksByDOI(listOf(lookup), RETRACTION_SELECT)
            .let { returned -> match(listOf(lookup), returned)[lookup] ?: returned.firstOrNull() }
            ?: return emptyList()
        // A one-seed library with no themes, so events sees only this seed and its work.
        val library = Library(listOf(seed), themes = emptyList(), settings.weights, now)
        val works = LibraryWorks()
        works.resolved[lookup] = work.id
        works.records[work.id] = work
        // Only the retraction question is asked here, whatever the full checks request.
        return events(library, works, Options.RETRACTIONS, announced)
    }

    // Builds the lookup-to-work map for this pass: cached resolutions first, then re-reads when
    // status is needed, then fresh lookups for the rest.
    private suspend fun libraryWorks(
        library: Library,
        needsStatus: Boolean,
        state: WorkingState,
        client: OpenAlexClient,
        now: Instant,
    ): LibraryWorks {
        // Splits the library's lookups into those served from cache and those to ask the network.
        val (works, kept) = keptResolutions(library, state, now)
        val toAsk = kept.toMutableList()
        // Drops cached resolutions for lookups no longer in the library; this runs after
        // keptResolutions has read them, so the current ones are unaffected.
        state.resolutions.keys.retainAll(library.lookups.keys)
        // Re-reading is skipped when no cached resolution was reused, since resolve below fetches
        // full records for everything it asks.
        if (needsStatus && works.resolved.isNotEmpty()) {
            toAsk += readAgain(works, state, client)
        }
        resolve(toAsk, works, state, client, now)
        // Stamped even when resolve made no call, once status was requested.
        if (needsStatus) state.lastStatusAt = now
        return works
    }

    // Decides per lookup, in sorted order, whether the cached resolution is still fresh enough to
    // reuse.
    private fun keptResolutions(
        library: Library,
        state: WorkingState,
        now: Instant,
    ): Pair<LibraryWorks, List<String>> {
        val works = LibraryWorks()
        val toAsk = mutableListOf<String>()
        for (lookup in library.lookups.keys.sorted()) {
            val kept = state.resolutions[lookup]
            if (kept != null) {
                // Fractional days since the resolution was stored; with resolvedDays 90, one
                // stored 100 days ago is asked again.
                val days = now.secondsSince(kept.at) / SECONDS_PER_DAY
                val id = kept.workId
                if (id != null && days < settings.resolvedDays) {
                    works.resolved[lookup] = id
                    // A cached count lets the paper weighting work without re-reading the record.
                    kept.citedByCount?.let { works.citedBy[id] = it }
                    continue
                }
                // A recent miss is neither reused nor asked: with unresolvedDays 30, a lookup that
                // found nothing 10 days ago stays out of this pass entirely.
                if (id == null && days < settings.unresolvedDays) continue
            }
            toAsk += lookup
        }
        return works to toAsk
    }

    /**
     * Re-read the cached works for current status and citation counts.
     * A work whose record came back empty lost its mapping: its lookup
     * is resolved again this pass.
     */
    private suspend fun readAgain(
        works: LibraryWorks,
        state: WorkingState,
        client: OpenAlexClient,
    ): List<String> {
        // Several lookups may map to one work; the set asks for each id once, and sorting fixes
        // the request order.
        val ids = works.resolved.values.toSet().sorted()
        for (work in client.worksById(ids, LIBRARY_SELECT)) {
            works.records[work.id] = work
        }
        val merged = mutableListOf<String>()
        // Iterates a copy because entries are removed inside the loop.
        for ((lookup, id) in works.resolved.entries.toList()) {
            val work = works.records[id]
            if (work == null) {
                // Lookups whose work id returned no record are dropped here and handed back to be
                // resolved again in the same pass.
                works.resolved.remove(lookup)
                merged += lookup
                continue
            }
            work.citedByCount?.let { cited ->
                works.citedBy[id] = cited
                // Only an existing cached resolution is refreshed, keeping its original timestamp
                // so its age is unchanged.
                state.resolutions[lookup]?.let { state.resolutions[lookup] = it.copy(citedByCount = cited) }
            }
        }
        return merged
    }

    // Fetches records by DOI in chunks of at most orLimit lookups and caches every answer, hits
    // and misses.
    private suspend fun resolve(
        lookups: List<String>,
        works: LibraryWorks,
        state: WorkingState,
        client: OpenAlexClient,
        now: Instant,
    ) {
        // Lookups the client cannot filter on are never asked and so get no cached resolution;
        // they fall through to this filter on every pass.
        val filterable = lookups.filter { OpenAlexClient.isFilterable(it) }
        // Each chunk is one request; a chunk with three DOIs returning two records leaves the
        // third lookup as a miss.
        for (chunk in OpenAlexClient.chunked(filterable, settings.client.orLimit)) {
            val returned = client.worksByDOI(chunk, LIBRARY_SELECT)
            val matched = match(chunk, returned)
            for (lookup in chunk) {
                val work = matched[lookup]
                if (work == null) {
                    // A miss is stored with no work id and the current time, so keptResolutions
                    // skips it until unresolvedDays have passed.
                    state.resolutions[lookup] = FollowUpState.Resolution(workId = null, at = now)
                    continue
                }
                works.resolved[lookup] = work.id
                works.records[work.id] = work
                work.citedByCount?.let { works.citedBy[work.id] = it }
                state.resolutions[lookup] = FollowUpState.Resolution(
                    workId = work.id,
                    at = now,
                    citedByCount = work.citedByCount,
                )
            }
        }
    }

    // Finds new work citing the library, ranks and shortlists it, reads the shortlist in full,
    // removes copies of library items and duplicate versions, scores theme nearness, and records
    // the batch.
    private suspend fun citing(
        library: Library,
        works: LibraryWorks,
        proximity: FollowUpProximity,
        state: WorkingState,
        client: OpenAlexClient,
        now: Instant,
    ): Found {
        // Paper weights come from seed weights damped by each work's citation count, one paper per
        // work id.
        val papers = library.papers(works.resolved, works.citedBy, settings.weights)
        // The look-back window ends at the last check, or at now on the
        // first one.
        val fromDay = OpenAlexClient.day(
            windowStart(state.lastCheckAt ?: now),
        )
        // Queries only the heaviest papers, at most maxSeeds of them.
        val listed = citingWorks(heaviest(papers), fromDay, client)
        val libraryIDs = works.resolved.values.toSet()
        // Snapshot, so works added to seen later in this pass do not affect the filter.
        val seen = state.seen.toMap()
        val fresh = listed.filter { isNew(it, libraryIDs, library.dois, seen) }
        // Candidates are fresh works that cite at least one library paper; their count becomes the
        // report's new-candidate count.
        val candidates = rank(fresh, papers, settings.weights)
        // A negative shortlist setting is treated as zero.
        val shortlist = candidates.take(max(0, settings.shortlist))
        val detailed = readInDetail(shortlist, proximity, client)
        // Applied only after re-reading the full records: a version
        // already held cannot be announced whichever spelling surfaced.
        val held = detailed.filter { !library.holds(it.work) }
        val unique = dedupeVersions(held, settings.weights)
        val matches = nearestThemes(unique, proximity)
        // Re-sorted after dedupe, since dedupe may raise a kept entry's score and the proximity
        // score is only added here.
        val surfaced = unique
            .map { followUp(it, matches[it.work.id], settings.weights) }
            .sortedByOrder(FollowUpRanking::precedes)
        val batch = FollowUpBatch(now, surfaced, settings.cap)
        // Every fresh work is marked seen, including ones that did not make the shortlist or cite
        // a library paper, so none of them is offered again while it stays within the seen window.
        remember(fresh, batch, state, now)
        return Found(batch, candidates.size)
    }

    // Orders paper ids by weight, heaviest first, and keeps at most maxSeeds of them; a negative
    // setting keeps none.
    private fun heaviest(papers: Map<String, FollowUpCitedPaper>): List<String> = papers.entries
        .toList()
        // Equal weights break by identifier, so runs agree on the order.
        .sortedByOrder { a, b ->
            when {
                a.value.weight != b.value.weight -> a.value.weight > b.value.weight
                else -> a.key < b.key
            }
        }
        .take(max(0, settings.maxSeeds))
        .map { it.key }

    // Collects citing works chunk by chunk, each chunk one call covering at most orLimit papers.
    private suspend fun citingWorks(
        ids: List<String>,
        fromDay: String,
        client: OpenAlexClient,
    ): List<OpenAlexWork> {
        val listed = mutableListOf<OpenAlexWork>()
        val known = HashSet<String>()
        for (chunk in OpenAlexClient.chunked(ids, settings.client.orLimit)) {
            val fetch = client.citing(chunk, fromDay, CITING_SELECT)
            // A truncated answer is logged and used as far as it goes; the pass does not fail.
            if (fetch.truncated) {
                DiscoveryLog.record(
                    "followups",
                    "citing list cut at ${fetch.works.size} works",
                )
            }
            for (work in fetch.works) {
                // A work citing papers in two chunks is kept once, from the first chunk that
                // listed it.
                if (known.add(work.id)) listed += work
            }
        }
        return listed
    }

    // A listed work is new unless it is a library work by id or DOI, was seen on an earlier pass,
    // is retracted, or has an excluded type.
    private fun isNew(
        work: OpenAlexWork,
        libraryIDs: Set<String>,
        libraryDOIs: Set<String>,
        seen: Map<String, String>,
    ): Boolean {
        if (work.id in libraryIDs) return false
        if (work.doi?.let { it in libraryDOIs } == true) return false
        if (seen.containsKey(work.id)) return false
        if (work.isRetracted) return false
        // A work without a type is never excluded here.
        if (work.type?.let { it in settings.excludedTypes } == true) return false
        return true
    }

    // Re-reads the shortlisted works by id for authors, locations and, when proximity needs it,
    // abstracts; order and length of the shortlist are preserved.
    private suspend fun readInDetail(
        shortlist: List<Candidate>,
        proximity: FollowUpProximity,
        client: OpenAlexClient,
    ): List<Candidate> {
        // No call for an empty shortlist.
        if (shortlist.isEmpty()) return shortlist
        val select = if (proximity.wantsAbstracts) {
            DETAIL_SELECT + ABSTRACT_FIELD
        } else {
            DETAIL_SELECT
        }
        val details = client.worksById(shortlist.map { it.work.id }, select)
        val detailOf = LinkedHashMap<String, OpenAlexWork>()
        // putIfAbsent keeps the first record returned for an id.
        for (detail in details) detailOf.putIfAbsent(detail.id, detail)
        return shortlist.map { candidate ->
            val detail = detailOf[candidate.work.id]
            // A candidate whose detail did not come back keeps its listed record, with no author
            // or locations to help the later version checks.
            if (detail != null) candidate.copy(work = merged(candidate.work, detail)) else candidate
        }
    }

    // Themes are scored only when the proximity source wants abstracts and there is something to
    // score; otherwise every candidate gets no match.
    private suspend fun nearestThemes(
        shortlist: List<Candidate>,
        proximity: FollowUpProximity,
    ): Map<String, FollowUpThemeMatch> =
        if (!proximity.wantsAbstracts || shortlist.isEmpty()) {
            emptyMap()
        } else {
            proximity.nearestThemes(
                shortlist.map {
                    // Text is the title and abstract joined by a newline, skipping whichever is
                    // missing.
                    FollowUpAbstract(
                        it.work.id,
                        listOfNotNull(it.work.title, it.work.abstract).joinToString("\n"),
                    )
                },
            )
        }

    // Records this pass in the state: newly listed works as seen, the check time and the batch.
    private fun remember(
        fresh: List<OpenAlexWork>,
        batch: FollowUpBatch,
        state: WorkingState,
        now: Instant,
    ) {
        val today = OpenAlexClient.day(now)
        // A work with no publication date is stamped with today, so it is kept for the full margin
        // from now.
        for (work in fresh) state.seen[work.id] = work.publicationDate ?: today
        state.lastCheckAt = now
        state.latest = batch
        // Keep seen works back to the window start plus a margin, not
        // everything ever fetched.
        val forgottenBefore = windowStart(now)
            .addingTimeInterval(-days(settings.seenMarginDays))
        // The cutoff is windowDays plus seenMarginDays before now, 90 days with the defaults, and
        // dates are compared as the strings OpenAlexClient.day produces.
        state.forgetSeen(before = OpenAlexClient.day(forgottenBefore))
    }

    // Start of the look-back: windowDays before the given time.
    private fun windowStart(lastCheck: Instant): Instant =
        lastCheck.addingTimeInterval(-days(settings.windowDays))

    // Runs the store read on the IO dispatcher.
    private suspend fun load(): FollowUpState = withContext(Dispatchers.IO) { store.load() }

    /**
     * Best-effort persist: a failed write is logged rather than thrown,
     * so the report already computed survives. Cancellation still
     * propagates.
     */
    private suspend fun save(state: FollowUpState) {
        // Only the log keeps a failed write, recording the error's class name and nothing else.
        try {
            withContext(Dispatchers.IO) { store.save(state) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            DiscoveryLog.recordFailure(
                "followups",
                "save",
                error.javaClass.simpleName,
            )
        }
    }

    /**
     * The outcome of a failed check. Budget and rate-limit stops hold
     * further checks until their reset, or a fixed pause when none is
     * given.
     */
    private fun stopped(
        error: Exception,
        state: WorkingState,
        now: Instant,
    ): FollowUpReport.Outcome = when (error) {
        // The client's own network refusal is reported as NetworkOff, like the engine's gate, not
        // as a failure.
        OpenAlexError.NetworkLookupOff -> FollowUpReport.Outcome.NetworkOff

        is OpenAlexError.BudgetExhausted -> {
            // A budget stop holds later passes until the given reset, or six hours from now when
            // none is given.
            state.notBefore = error.resetAt ?: now.addingTimeInterval(BUDGET_PAUSE)
            FollowUpReport.Outcome.Stopped(
                FollowUpReport.Stop.Budget(error.resetAt),
            )
        }

        is OpenAlexError.RateLimited -> {
            // A rate-limit stop holds later passes until the retry time, or one hour from now when
            // none is given.
            state.notBefore = error.retryAt ?: now.addingTimeInterval(RATE_LIMIT_PAUSE)
            FollowUpReport.Outcome.Stopped(
                FollowUpReport.Stop.RateLimited(error.retryAt),
            )
        }

        // A call-limit stop ends the pass but sets no hold, so the next pass may run at once.
        OpenAlexError.CallLimit -> FollowUpReport.Outcome.Stopped(
            FollowUpReport.Stop.CallLimit,
        )

        else -> FollowUpReport.Outcome.Stopped(FollowUpReport.Stop.Failed)
    }

    // Reads the API key now, so a key changed between passes takes effect on the next one; the
    // client shares the engine's transport, gate, sleep and clock.
    private fun makeClient(): OpenAlexClient = OpenAlexClient(
        settings.client.copy(apiKey = apiKey()),
        transport,
        networkAllowed,
        sleep,
        now,
    )

    // --- State and report accumulators ---

    private class WorkingState(from: FollowUpState) {
        // Carried through unchanged into the saved state.
        val version: Int = from.version
        var lastCheckAt: Instant? = from.lastCheckAt
        var lastStatusAt: Instant? = from.lastStatusAt
        // Cleared only by a finished pass, and set only by a budget or rate-limit stop.
        var notBefore: Instant? = from.notBefore
        // Each collection is copied, so the loaded FollowUpState is not changed; lookUpRetraction
        // relies on this to compare before and after.
        val resolutions: LinkedHashMap<String, FollowUpState.Resolution> = LinkedHashMap(from.resolutions)
        val seen: LinkedHashMap<String, String> = LinkedHashMap(from.seen)
        val announced: LinkedHashSet<String> = LinkedHashSet(from.announced)
        var latest: FollowUpBatch? = from.latest

        fun forgetSeen(before: String) {
            // Removes seen entries whose date string sorts before the cutoff.
            seen.values.removeAll { it < before }
        }

        // Copies the collections again, so the saved state does not change if this buffer is used
        // afterwards.
        fun frozen(): FollowUpState = FollowUpState(
            version = version,
            lastCheckAt = lastCheckAt,
            lastStatusAt = lastStatusAt,
            notBefore = notBefore,
            resolutions = LinkedHashMap(resolutions),
            seen = LinkedHashMap(seen),
            announced = LinkedHashSet(announced),
            latest = latest,
        )
    }

    // Per-pass maps: resolved goes from lookup DOI to work id, records from work id to the fetched
    // record, citedBy from work id to citation count.
    private class LibraryWorks {
        val resolved = LinkedHashMap<String, String>()
        val records = LinkedHashMap<String, OpenAlexWork>()
        val citedBy = LinkedHashMap<String, Int>()
    }

    /** Mutable report buffer that every exit reports from. */
    private class ReportDraft {
        /**
         * Stays Completed unless stopped replaces it in a catch.
         */
        var outcome: FollowUpReport.Outcome = FollowUpReport.Outcome.Completed
        var followUps: List<FollowUp> = emptyList()
        var more: List<FollowUp> = emptyList()
        var citingDeferred: Boolean = false
        var keylessFallback: Boolean = false
        var newCandidateCount: Int = 0
        var publishedVersions: List<FollowUpLibraryEvent> = emptyList()
        var retractions: List<FollowUpLibraryEvent> = emptyList()
        var calls: Int = 0
        var costUSD: Double = 0.0

        /** Takes the client's call count, cost and key fallback. */
        fun count(client: OpenAlexClient) {
            // Called once at the end of every pass that built a client.
            calls = client.calls
            costUSD = client.costUSD
            keylessFallback = client.droppedKey
        }

        fun frozen(): FollowUpReport = FollowUpReport(
            outcome,
            followUps,
            more,
            citingDeferred,
            keylessFallback,
            newCandidateCount,
            publishedVersions,
            retractions,
            calls,
            costUSD,
        )
    }

    // The batch with the count of candidates that cited a library paper before shortlisting.
    private class Found(val batch: FollowUpBatch, val newCount: Int)

    // A citing work with the library papers it cites, heaviest first, and the score computed from
    // them.
    private data class Candidate(
        val work: OpenAlexWork,
        val cites: List<FollowUpCitedPaper>,
        val citationScore: Double,
    ) {
        /**
         * Ranking key: score, then publication date, created date, and finally id, which makes the
         * ordering total among distinct works.
         */
        val key: FollowUpRanking.Key
            get() = FollowUpRanking.Key(
                citationScore,
                work.publicationDate,
                work.createdDate,
                work.id,
            )
    }

    /** One check's view of the library, built once per pass. */
    internal class Library(
        val seeds: List<FollowUpSeed>,
        themes: List<FollowUpTheme>,
        weights: FollowUpWeights,
        now: Instant,
    ) {
        /**
         * Every DOI any seed is known by, used to tell library works from new ones.
         */
        val dois: Set<String> = seeds.flatMapTo(mutableSetOf()) { it.knownDOIs }
        /**
         * arXiv ids derived from those DOIs; DOIs that yield none are left out.
         */
        val arxivIDs: Set<String> = dois.mapNotNullTo(mutableSetOf(), FollowUpIdentity::arxivID)
        /**
         * Title and first-author keys, for recognizing versions that carry no shared identifier.
         */
        val versionKeys: Set<String> = seeds.mapNotNullTo(mutableSetOf()) {
            FollowUpIdentity.versionKey(it.title, it.firstAuthor)
        }
        /**
         * Seeds grouped by lookup DOI in seed order; seeds without one are not looked up at all.
         */
        val lookups: Map<String, List<FollowUpSeed>> = LinkedHashMap<String, MutableList<FollowUpSeed>>().apply {
            for (seed in seeds) seed.lookupDOI?.let { getOrPut(it) { mutableListOf() } += seed }
        }
        /**
         * For each seed id, the titles of the themes whose documents include it.
         */
        val themes: Map<String, List<String>> = seeds.associate { seed ->
            seed.id to themes.filter { seed.id in it.documentIds }.map { it.title }
        }

        // A seed listed twice keeps its larger weight.
        val weights: Map<String, Double> = LinkedHashMap<String, Double>().apply {
            // Weighs each seed with its themes at the pass's instant.
            for (seed in seeds) {
                val kept = this@Library.themes[seed.id].orEmpty()
                val weight = weights.weight(seed, kept, now)
                // First occurrence puts its own weight; a later duplicate replaces it only when
                // heavier, so weights 2.0 and 3.5 for one id keep 3.5.
                put(seed.id, max(get(seed.id) ?: weight, weight))
            }
        }

        /** Cited papers for the resolved map; one paper per identifier. */
        fun papers(
            resolved: Map<String, String>,
            citedBy: Map<String, Int>,
            damping: FollowUpWeights,
        ): Map<String, FollowUpCitedPaper> {
            // Keyed by work id, the form citing works use in their referenced works.
            val out = LinkedHashMap<String, FollowUpCitedPaper>()
            for ((lookup, id) in resolved) {
                val cited = citedBy[id]
                // One damping factor per work from its citation count, which may be unknown.
                val factor = damping.classicFactor(cited)
                for (seed in lookups[lookup].orEmpty()) {
                    val paper = FollowUpCitedPaper(
                        seed.id,
                        seed.title,
                        seed.annotationCount,
                        seed.inkPageCount,
                        this.themes[seed.id].orEmpty(),
                        seed.lastOpenedAt,
                        cited,
                        (this.weights[seed.id] ?: 0.0) * factor,
                    )
                    // Two seeds resolving to one work keep whichever paper heavierFirst puts
                    // first; the new paper replaces the current one otherwise.
                    out[id] = out[id]?.let { current ->
                        if (FollowUpCitedPaper.heavierFirst(current, paper)) current else null
                    } ?: paper
                }
            }
            return out
        }

        /** Whether the work is recognizably something in the library. */
        fun holds(work: OpenAlexWork): Boolean {
            // Checks every DOI the work carries, then its arXiv ids, then its version key; a work
            // without a key and no shared identifier is not held.
            if (work.allDOIs.any { it in dois }) return true
            if (work.arxivIDs.any { it in arxivIDs }) return true
            val key = FollowUpIdentity.versionKey(work.title, work.firstAuthor) ?: return false
            return key in versionKeys
        }
    }

    companion object {
        /**
         * Fields for resolving and re-reading library works, enough for retraction status,
         * citation counts and published locations.
         */
        internal val LIBRARY_SELECT = listOf(
            "id",
            "doi",
            "title",
            "publication_date",
            "type",
            "is_retracted",
            "cited_by_count",
            "primary_location",
            "locations",
        )
        /**
         * Just enough to test retraction and join the record back to its DOI.
         */
        internal val RETRACTION_SELECT = listOf("id", "doi", "is_retracted")
        /**
         * Fields for listing citing works; referenced_works lets rank find which library papers
         * each one cites.
         */
        internal val CITING_SELECT = listOf(
            "id",
            "doi",
            "title",
            "publication_date",
            "created_date",
            "type",
            "is_retracted",
            "referenced_works",
        )
        /**
         * Fields for re-reading shortlisted works, adding authorships and locations for the
         * version checks and the displayed result.
         */
        internal val DETAIL_SELECT = listOf(
            "id",
            "doi",
            "title",
            "publication_date",
            "authorships",
            "primary_location",
            "locations",
        )

        /**
         * Added to the detail fields only when the proximity source wants abstracts.
         */
        const val ABSTRACT_FIELD = "abstract_inverted_index"

        // --- Lists and ranking ---

        /**
         * Join returned records back to the lookups they answer: by the
         * record's DOI, then by any of its DOIs, then by the arXiv DOI
         * derived from any arXiv identifier the record carries.
         */
        internal fun match(
            lookups: List<String>,
            works: List<OpenAlexWork>,
        ): Map<String, OpenAlexWork> {
            // The record's primary DOI claims the key first, so it beats the same DOI appearing
            // among another record's alternates.
            val byDOI = HashMap<String, OpenAlexWork>()
            for (work in works) work.doi?.let { byDOI.putIfAbsent(it, work) }
            // Sorted walks keep the join independent of set hash order.
            for (work in works) {
                // Secondary DOIs only fill keys still free, in sorted order, so the first record
                // wins a shared alternate.
                for (doi in work.allDOIs.sorted()) byDOI.putIfAbsent(doi, work)
            }
            for (work in works) {
                for (id in work.arxivIDs.sorted()) {
                    val doi = FollowUpIdentity.arxivDOI(id) ?: continue
                    // Derived arXiv DOIs come last and never displace a DOI taken above.
                    byDOI.putIfAbsent(doi, work)
                }
            }
            val out = LinkedHashMap<String, OpenAlexWork>()
            // Output keeps lookup order and contains only lookups that matched.
            for (lookup in lookups) byDOI[lookup]?.let { out[lookup] = it }
            return out
        }

        /**
         * Classify the changes among the library's resolved works; the
         * caller separates the kinds.
         */
        private fun events(
            library: Library,
            works: LibraryWorks,
            options: Options,
            announced: MutableSet<String>,
        ): List<FollowUpLibraryEvent> {
            val out = mutableListOf<FollowUpLibraryEvent>()
            // Seeds sorted by id, so events come out in a stable order across passes.
            for (seed in library.seeds.sortedBy { it.id }) {
                // Work change and the seed's own status are independent
                // questions, asked for every resolved seed.
                val work = seed.lookupDOI?.let(works.resolved::get)
                    ?.let(works.records::get) ?: continue
                // A seed can yield both kinds at once, a retraction and a published version.
                val kinds = buildList {
                    if (Options.RETRACTIONS in options && work.isRetracted) {
                        add(FollowUpLibraryEvent.Kind.Retracted)
                    }
                    if (Options.PUBLISHED_VERSIONS in options) {
                        publishedVersion(work, seed = seed, libraryDOIs = library.dois)
                            ?.let(::add)
                    }
                }
                for (kind in kinds) {
                    val event = FollowUpLibraryEvent(seed.id, work.id, kind, false)
                    // The event is new only the first time its id enters announced; since
                    // announced is saved with the state, later passes report it with isNew false.
                    out += event.copy(isNew = announced.add(event.id))
                }
            }
            return out
        }

        /**
         * A published venue version of a seed known as a preprint, dated
         * by the work's publication date.
         */
        internal fun publishedVersion(
            of: OpenAlexWork,
            seed: FollowUpSeed,
            libraryDOIs: Set<String>,
        ): FollowUpLibraryEvent.Kind? {
            // Finds the first published, venue location with a DOI that is neither one of the
            // seed's own DOIs nor a preprint DOI.
            val own = seed.knownDOIs
            val places = of.places
            val location = places.firstOrNull { place ->
                val doi = place.doi ?: return@firstOrNull false
                place.isPublishedVersion && place.isVenue &&
                    doi !in own && !FollowUpIdentity.isPreprintDOI(doi)
            } ?: return null
            // A location with no DOI was already rejected above.
            val doi = location.doi ?: return null
            // A venue version whose DOI is already in the library is not announced again.
            if (doi in libraryDOIs) return null
            // Checked last: only a seed that counts as a preprint can gain a published version.
            if (!isPreprint(seed, places)) return null
            return FollowUpLibraryEvent.Kind.PublishedVersion(
                doi,
                location.sourceName,
                of.publicationDate,
            )
        }

        private fun isPreprint(
            seed: FollowUpSeed,
            places: List<OpenAlexWork.Location>,
        ): Boolean {
            // Without a DOI, an arXiv id alone marks a preprint. Otherwise
            // the DOI must be a preprint DOI, or OpenAlex must list that
            // very version as a repository or unpublished copy.
            val doi = FollowUpIdentity.doi(seed.doi)
                ?: return seed.arxiv != null
            // With a DOI that is not a preprint DOI, the answer depends on how OpenAlex lists that
            // same DOI.
            if (FollowUpIdentity.isPreprintDOI(doi)) return true
            // No location with the seed's DOI means the seed is not taken as a preprint.
            val location = places.firstOrNull { it.doi == doi } ?: return false
            // A repository source, or a stated version that is not the published one, marks the
            // seed's copy as a preprint.
            return location.sourceType == "repository" ||
                (location.version != null && !location.isPublishedVersion)
        }

        /** Works citing at least one library paper, in ranking order. */
        private fun rank(
            works: List<OpenAlexWork>,
            papers: Map<String, FollowUpCitedPaper>,
            weights: FollowUpWeights,
        ): List<Candidate> = works
            .mapNotNull { work ->
                val cites = work.referencedWorks.toSet()
                    .mapNotNull { papers[it] }
                    .sortedByOrder { a, b -> FollowUpCitedPaper.heavierFirst(a, b) }
                // Works that cite none of the queried papers are dropped, so every candidate has
                // at least one backing paper.
                if (cites.isEmpty()) {
                    return@mapNotNull null
                }
                // Score from the backing papers in heaviest-first order.
                Candidate(work, cites, weights.citationScore(cites))
            }
            .sortedByOrder { a, b -> FollowUpRanking.precedes(a.key, b.key) }

        /** The listed work completed with the fields of its detailed record. */
        private fun merged(
            first: OpenAlexWork,
            detail: OpenAlexWork,
        ): OpenAlexWork = first.copy(
            doi = detail.doi ?: first.doi,
            title = detail.title ?: first.title,
            publicationDate = detail.publicationDate ?: first.publicationDate,
            firstAuthor = detail.firstAuthor,
            primaryLocation = detail.primaryLocation,
            locations = detail.locations,
            abstract = detail.abstract,
        )

        /**
         * Folds versions of one work into its first-ranked entry; a venue
         * version takes the place of an archive copy.
         */
        private fun dedupeVersions(
            candidates: List<Candidate>,
            weights: FollowUpWeights,
        ): List<Candidate> {
            // Walks candidates in rank order, so the first version seen of a work is the entry
            // that survives.
            val kept = mutableListOf<Candidate>()
            for (candidate in candidates) {
                // Linear search over kept entries; isVersion decides what counts as the same work.
                val index = kept.indexOfFirst { isVersion(it.work, candidate.work) }
                if (index < 0) {
                    kept += candidate
                    continue
                }
                var winner = kept[index]
                // Journal record beats archive even if it ranked lower.
                if (candidate.work.isPublishedInVenue && !winner.work.isPublishedInVenue) {
                    // Only the record is swapped; the surviving entry keeps its position here
                    // until the later sort.
                    winner = winner.copy(work = candidate.work)
                }
                // Ranking and backing follow from the same merged union,
                // so the backing cannot disagree with the arithmetic.
                val seen = winner.cites.mapTo(HashSet()) { it.seedId }
                // Backing papers are unioned by seed id, the survivor's first; a seed cited by
                // both versions counts once.
                val cites = (winner.cites + candidate.cites
                    .filter { seen.add(it.seedId) })
                    .sortedByOrder { a, b -> FollowUpCitedPaper.heavierFirst(a, b) }
                // Score recomputed from the union, so a work cited as preprint and as journal
                // article ranks by both versions' backing.
                kept[index] = winner.copy(
                    cites = cites,
                    citationScore = weights.citationScore(cites),
                )
            }
            return kept
        }

        /** Same DOI, or same version key from title and first author. */
        private fun isVersion(
            a: OpenAlexWork,
            b: OpenAlexWork,
        ): Boolean {
            // Two works without DOIs are never matched by DOI; only their version keys can join
            // them.
            if (a.doi != null && a.doi == b.doi) return true
            val key = FollowUpIdentity.versionKey(a.title, a.firstAuthor) ?: return false
            return key == FollowUpIdentity.versionKey(b.title, b.firstAuthor)
        }

        private fun followUp(
            candidate: Candidate,
            match: FollowUpThemeMatch?,
            weights: FollowUpWeights,
        ): FollowUp {
            val work = candidate.work
            // Only a near theme is kept and adds to the score.
            val near = match?.takeIf(weights::isNear)
            // Link falls back to a doi.org address when the primary location has no landing page
            // that parses.
            val landing = work.primaryLocation?.landingPageURL?.let(WebURL::parse)
                ?: work.doi?.let { WebURL.parse("https://doi.org/$it") }
            return FollowUp(
                work.id,
                work.doi,
                work.title.orEmpty(),
                work.firstAuthor,
                work.primaryLocation?.sourceName,
                work.publicationDate,
                work.createdDate,
                work.type,
                work.isOpenAccess,
                work.openPDFURL,
                landing,
                candidate.citationScore + weights.proximityScore(near),
                candidate.cites,
                near,
                work.abstract,
            )
        }

        /**
         * Hold after a budget stop that names no reset time.
         */
        private val BUDGET_PAUSE = 6.hours
        /**
         * Hold after a rate limit that names no retry time.
         */
        private val RATE_LIMIT_PAUSE = 1.hours

        /** A hold further off than this is ignored. */
        internal val LONGEST_DEFERRAL = 48.hours

        private fun deferral(
            notBefore: Instant?,
            now: Instant,
        ): FollowUpReport? {
            // No hold, or one already passed, lets the pass proceed.
            if (notBefore == null || now >= notBefore) return null
            // A hold more than 48 hours ahead is ignored, so the pass runs; one three hours ahead
            // defers it.
            if (notBefore.timeIntervalSince(now) > LONGEST_DEFERRAL) return null
            // The Deferred outcome carries the hold time.
            return FollowUpReport(FollowUpReport.Outcome.Deferred(notBefore))
        }
    }
}
