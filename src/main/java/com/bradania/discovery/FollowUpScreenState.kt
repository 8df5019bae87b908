package com.bradania.discovery

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Everything the follow-ups screen persists, as one small JSON file
 * ([FILE_NAME]).
 *
 * Dismissals live in their own set, retraction lookups are remembered per
 * seed, and lookups that have lapsed are pruned out of the file.
 */
@Serializable
data class FollowUpScreenState(
    @Required
    val version: Int = CURRENT_VERSION,
    /** The library-wide follow-up events. */
    @Required
    val events: List<FollowUpLibraryEvent> = emptyList(),
    /** Events the user dismissed. */
    @Required
    val dismissed: Set<String> = emptySet(),
    /** The latest pass attempt. */
    val lastAttempt: FollowUpSchedule.Attempt? = null,
    /** When the reader last saw the latest batch. */
    @Serializable(InstantMillisSerializer::class)
    val seenBatchAt: Instant? = null,
    /** Per-seed retraction refresh dates, remembered for the TTL and pruned. */
    val retractionLookups: Map<String, @Serializable(InstantMillisSerializer::class) Instant> = emptyMap(),
) {

    /**
     * Whether this seed's retraction lookup is due, judged by the paper TTL
     * of its last remembered lookup.
     */
    fun retractionLookupIsDue(seedId: String, now: Instant): Boolean =
        FollowUpSchedule.paperIsDue(retractionLookups[seedId], now)

    /**
     * Absorbs a seed's retraction lookup: replaces that seed's retractions
     * with the fresh answer (including "none now") and records the refresh
     * date. Any outcome other than Completed leaves the state untouched.
     */
    fun absorbRetraction(
        of: String,
        report: FollowUpReport,
        at: Instant,
    ): FollowUpScreenState {
        // A failed or partial lookup must not erase known retractions or reset this seed's refresh
        // date.
        if (report.outcome != FollowUpReport.Outcome.Completed) return this
        return copy(
            events = ordered(
                events.filterNot { it.seedId == of && it.kind == FollowUpLibraryEvent.Kind.Retracted } +
                    report.retractions.filter { it.seedId == of }
            ),
            retractionLookups = retractionLookups + (of to at),
        ).forgetRetractionLookups(at)
    }

    // Keeps lookups that are within the clock lead of now and whose paper
    // TTL has not lapsed; the rest are forgotten.
    fun forgetRetractionLookups(now: Instant): FollowUpScreenState {
        val kept = retractionLookups.filterValues {
            // Dates more than CLOCK_LEAD ahead of now are dropped, so a skewed clock cannot pin a
            // lookup as fresh.
            it.timeIntervalSince(now) <= FollowUpSchedule.CLOCK_LEAD &&
                !FollowUpSchedule.paperIsDue(it, now)
        }
        // Caps the file: at most MAX_RETRACTION_LOOKUPS seeds are remembered, e.g. 501 kept
        // entries shrink to 500.
        val bounded = if (kept.size <= MAX_RETRACTION_LOOKUPS) {
            kept
        } else {
            // Overflow: the stalest leave first, ties broken by seed id.
            kept.entries.toList()
                .sortedByOrder { a, b ->
                    when {
                        // Later lookup dates rank first, so the stalest fall past the cut; equal
                        // dates keep the smaller seed id.
                        a.value != b.value -> a.value > b.value
                        else -> a.key < b.key
                    }
                }
                .take(MAX_RETRACTION_LOOKUPS)
                .associate { it.key to it.value }
        }
        return copy(retractionLookups = bounded)
    }

    /**
     * Takes over the reader's changes: dismissals (union) and the "seen"
     * date advanced to the later of the two values. Everything else is kept
     * from this state.
     */
    fun takeReadersChanges(from: FollowUpScreenState): FollowUpScreenState {
        val seen = from.seenBatchAt
        return copy(
            dismissed = dismissed + from.dismissed,
            seenBatchAt = if (seen != null && seen > (seenBatchAt ?: Instant.MIN)) seen else seenBatchAt,
        )
    }

    /**
     * Absorbs a pass outcome. Completed replaces the events of every asked
     * kind with the fresh read. Stopped merges: fresh events replace entries
     * with the same id, all others are kept. NetworkOff/Deferred change
     * nothing.
     */
    fun absorb(report: FollowUpReport, options: FollowUpEngine.Options): FollowUpScreenState {
        val fresh = report.retractions + report.publishedVersions
        return when (report.outcome) {
            FollowUpReport.Outcome.NetworkOff,
            is FollowUpReport.Outcome.Deferred,
            -> this

            // Only kinds named in options are replaced; events of kinds the pass was not asked
            // about survive untouched.
            FollowUpReport.Outcome.Completed -> copy(
                events = ordered(events.filterNot { it.kind.asked(options) } + fresh),
            )

            is FollowUpReport.Outcome.Stopped -> {
                val merged = LinkedHashMap<String, FollowUpLibraryEvent>()
                // Existing entries go in first so fresh events overwrite them; putIfAbsent keeps
                // the first of any duplicate ids already stored.
                events.forEach { merged.putIfAbsent(it.id, it) }
                fresh.forEach { merged[it.id] = it }
                copy(events = ordered(merged.values.toList()))
            }
        }
    }

    companion object {
        /**
         * Written into every file even when default, because version is marked Required.
         */
        const val CURRENT_VERSION = 1

        const val MAX_RETRACTION_LOOKUPS = 500

        const val FILE_NAME = "followups-screen.json"

        /**
         * The when must stay exhaustive over Kind, so a new kind forces a decision here.
         */
        private fun FollowUpLibraryEvent.Kind.asked(options: FollowUpEngine.Options): Boolean = when (this) {
            is FollowUpLibraryEvent.Kind.PublishedVersion -> FollowUpEngine.Options.PUBLISHED_VERSIONS in options
            FollowUpLibraryEvent.Kind.Retracted -> FollowUpEngine.Options.RETRACTIONS in options
        }

        /**
         * Dedupes by id (first occurrence wins) and sorts by id, so the saved JSON order is stable
         * across passes.
         */
        private fun ordered(events: List<FollowUpLibraryEvent>): List<FollowUpLibraryEvent> =
            events.distinctBy { it.id }.sortedBy { it.id }
    }
}
