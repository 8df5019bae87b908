package com.bradania.discovery

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One already-cited paper on which the scholar has annotated — a follow-up candidate.
 *
 * [annotationCount] is its total anchors, [inkPageCount] its annotated pages, [lastOpenedAt] when it was
 * last opened, and [themes] the themes attached to it.
 */
@Serializable
data class FollowUpCitedPaper(
    val seedId: String,
    val title: String,
    val annotationCount: Int,
    val inkPageCount: Int,
    val themes: List<String>,
    @Serializable(with = InstantMillisSerializer::class) val lastOpenedAt: Instant? = null,
    /** The paper's cited-by count; null when unknown. */
    val citedByCount: Int? = null,
    /** Ordering weight: heavier papers come first. */
    val weight: Double,
) {
    /**
     * Strict predicate: it returns false when a paper is compared with itself or with an equal
     * weight and id. A NaN weight never goes first, since NaN differs from every weight and any
     * greater-than comparison with it is false.
     */
    companion object {
        /** True when [a] goes before [b]: the heavier one first, ties broken by id ascending. */
        fun heavierFirst(a: FollowUpCitedPaper, b: FollowUpCitedPaper): Boolean =
            if (a.weight != b.weight) a.weight > b.weight else a.seedId < b.seedId
    }
}
