package com.bradania.discovery

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Ranked follow-ups checked at [checkedAt], plus the cap applied to how many of the
 * candidates are shown up front; the rest are in [more].
 */
@Serializable
data class FollowUpBatch(
    @Serializable(with = InstantMillisSerializer::class)
    val checkedAt: Instant,
    val ranked: List<FollowUp>,
    val cap: Int,
) {
    /**
     * A negative cap counts as zero, so everything lands in more; shown and more always split
     * ranked with nothing lost or repeated.
     */
    val shown: List<FollowUp> get() = ranked.take(maxOf(0, cap))
    val more: List<FollowUp> get() = ranked.drop(maxOf(0, cap))
}
