package com.bradania.discovery

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.Serializable

/**
 * Pacing for follow-up lookups.
 *
 * Each paper is looked up at most once per [INTERVAL]. A failed citing attempt at the same access
 * level is not retried sooner than [RETRY_GAP].
 */
object FollowUpSchedule {
    /** Weekly per-paper cadence. */
    val INTERVAL: Duration = 7.days

    /** A paper that failed at this access level is not retried sooner than this. */
    val RETRY_GAP: Duration = 6.hours

    /** One day of clock lead. */
    val CLOCK_LEAD: Duration = 1.days

    /**
     * Whether a paper's lookup is due. A missing or future-dated last lookup counts as due;
     * otherwise the paper is due once [INTERVAL] has passed.
     */
    fun paperIsDue(lastLookup: Instant?, now: Instant): Boolean =
        lastLookup == null || now < lastLookup || now.timeIntervalSince(lastLookup) >= INTERVAL

    /**
     * Whether the citing pass should run. It only runs with full access, and not within
     * [RETRY_GAP] of the last attempt at the same access level.
     */
    fun isDue(
        access: FollowUpAccess,
        citingDue: Boolean,
        lastAttempt: Attempt?,
        now: Instant,
    ): Boolean {
        // Any access level other than full skips the citing pass outright, so citingDue and
        // lastAttempt matter only at full access.
        if (access != FollowUpAccess.FULL) return false
        // The gap applies only when the last attempt ran at this same access level; an attempt at
        // another level, or one dated after now, does not hold the pass back.
        return if (lastAttempt != null &&
            lastAttempt.access == access &&
            now >= lastAttempt.at &&
            now.timeIntervalSince(lastAttempt.at) < RETRY_GAP
        ) {
            // With RETRY_GAP of 6 hours, an attempt at 09:00 blocks the pass until 15:00, and it
            // is allowed again from 15:00 on.
            false
        } else {
            citingDue
        }
    }

    /** The last citing attempt and the access level it ran at. */
    @Serializable
    data class Attempt(
        @Serializable(with = InstantMillisSerializer::class) val at: Instant,
        val access: FollowUpAccess,
    )
}
