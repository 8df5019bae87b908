package com.bradania.discovery

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Notice a completed follow-up run can produce: either a summary of the new follow-ups or a
 * retraction of a held paper.
 */
sealed class FollowUpNotice {
    /**
     * > Found <count> new follow-ups. First: "<firstTitle>".
     */
    data class Summary(val count: Int, val firstTitle: String) : FollowUpNotice()

    /**
     * > "<title>" was retracted.
     *
     * At most one retraction notice is produced per run.
     */
    data class Retracted(val title: String) : FollowUpNotice()

    companion object {
        /**
         * Decides which notice, if any, a completed run produces.
         *
         * A new retraction takes precedence over the follow-up summary. Each kind is shown only
         * when [access] allows it.
         *
         * @param access what this account is allowed to see
         * @param report the run's result
         * @param title resolves a seed id to the title shown in the "<title>" slot
         */
        fun make(
            access: FollowUpAccess,
            report: FollowUpReport,
            title: (String) -> String?
        ): FollowUpNotice? {
            if (access.showsRetractions) {
                // First new retraction whose seed title resolves to non-blank text; unresolvable
                // titles fall through to the next candidate.
                for (retraction in report.retractions) {
                    if (!retraction.isNew) continue
                    // A seed whose title is null or blank is skipped rather than shown as an empty
                    // quote; if none resolve, the summary is still considered.
                    val seedTitle = title(retraction.seedId).nilIfBlank() ?: continue
                    return Retracted(seedTitle)
                }
            }
            val first = report.followUps.firstOrNull()
            // The summary only needs the first follow-up's title; it is shown only for a completed
            // run, so a new retraction that resolved earlier always wins over it.
            if (access.showsFollowUps && report.outcome == FollowUpReport.Outcome.Completed && first != null) {
                return Summary(report.followUps.size, first.title)
            }
            return null
        }

        /**
         * Fire instant for the background digest: the first local [hour]:00 in [zone] (default
         * 09:00) that lies strictly after [after] + [lead].
         */
        fun fireDate(
            after: Instant,
            zone: ZoneId,
            hour: Int = 9,
            lead: Duration = 1.toDuration(DurationUnit.HOURS)
        ): Instant {
            // Example: after 08:30 with a one-hour lead gives 09:30, so today's 09:00 is too early
            // and tomorrow's 09:00 is chosen.
            val earliest = after.addingTimeInterval(lead)
            var day = earliest.atZone(zone).toLocalDate()
            while (true) {
                val candidate = at(day, hour, zone)
                // Strictly after `after` + lead; otherwise try the next day.
                if (candidate > earliest) return candidate
                day = day.plusDays(1)
            }
        }

        /**
         * `hour:00` on `day` in `zone`. If a DST gap makes that local time non-existent, the
         * instant of the transition is returned. An ambiguous fall-back time resolves to the
         * earlier offset (ZonedDateTime.of's default).
         */
        private fun at(day: LocalDate, hour: Int, zone: ZoneId): Instant {
            val local = day.atTime(LocalTime.of(hour, 0))
            // A gap transition means the local hour is skipped; returning the transition instant
            // keeps the loop from looping on a non-existent time.
            zone.rules.getTransition(local)?.let { transition ->
                if (transition.isGap) return transition.instant
            }
            // Overlap transitions fall through here, so the earlier offset is used and the digest
            // fires once, at the first occurrence.
            return ZonedDateTime.of(local, zone).toInstant()
        }
    }
}
