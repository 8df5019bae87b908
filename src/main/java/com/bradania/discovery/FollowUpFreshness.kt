package com.bradania.discovery

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Whether a batch is still one worth reading, on its own.
 */
internal object FollowUpFreshness {

    /**
     * How long a batch is worth showing.
     */
    val SHOWN_FOR: Duration = 14.toDuration(DurationUnit.DAYS)

    /**
     * Whether [batch], judged on its own, is worth showing now.
     */
    fun isCurrent(batch: FollowUpBatch?, now: Instant): Boolean {
        batch ?: return false
        // Positive when checkedAt lies in the past; negative when checkedAt is ahead of now.
        val age = now.timeIntervalSince(batch.checkedAt)
        // A checkedAt further in the future than the clock lead allows is not current.
        if (age < -FollowUpSchedule.CLOCK_LEAD) return false
        // Strict: a batch exactly fourteen days old is no longer current.
        return age < SHOWN_FOR
    }

    /**
     * [batch] as something to show, or null: no batch, one too old to show,
     * or one with no candidates.
     */
    fun shown(batch: FollowUpBatch?, now: Instant): FollowUpBatch? =
        if (batch != null && isCurrent(batch, now) && batch.ranked.isNotEmpty()) batch else null
}
