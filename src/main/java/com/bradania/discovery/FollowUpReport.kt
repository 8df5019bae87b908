/*
 * Holds the result of one pass as an Outcome (completed, stopped for a Stop reason, network off,
 * or deferred) with its follow-up lists, library events, call count and cost. Every field but the
 * outcome defaults to empty, false or zero.
 */
package com.bradania.discovery

import java.time.Instant

data class FollowUpReport(
    val outcome: Outcome,
    val followUps: List<FollowUp> = emptyList(),
    val more: List<FollowUp> = emptyList(),
    val citingDeferred: Boolean = false,
    val keylessFallback: Boolean = false,
    val newCandidateCount: Int = 0,
    val publishedVersions: List<FollowUpLibraryEvent> = emptyList(),
    val retractions: List<FollowUpLibraryEvent> = emptyList(),
    val calls: Int = 0,
    val costUSD: Double = 0.0,
) {
    sealed class Outcome {
        data object Completed : Outcome()
        data class Stopped(val stop: Stop) : Outcome()
        data object NetworkOff : Outcome()
        /** The pass was put off until [until]. */
        data class Deferred(val until: Instant) : Outcome()
    }

    /** Why a pass stopped early. */
    sealed class Stop {
        /**
         * The time is nullable, so a Budget or RateLimited stop may carry no known time to resume.
         */
        data class Budget(val resetAt: Instant?) : Stop()
        data class RateLimited(val retryAt: Instant?) : Stop()
        data object CallLimit : Stop()
        data object Failed : Stop()
    }
}
