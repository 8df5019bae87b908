package com.bradania.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The follow-up tiers, kept as data so the policy reads in one place. */
@Serializable
enum class FollowUpAccess {
    @SerialName("none") NONE,
    @SerialName("retractions") RETRACTIONS,
    @SerialName("full") FULL;

    /**
     * The fetch scope to use once access is resolved. The mapping is total so the policy
     * stays one pure function.
     */
    val options: FollowUpEngine.Options
        get() = when (this) {
            // NONE still maps to a scope, so callers never need a null check before fetching.
            NONE -> FollowUpEngine.Options.NONE
            RETRACTIONS -> FollowUpEngine.Options.RETRACTIONS
            FULL -> FollowUpEngine.Options.ALL
        }

    /** Show the full feed rather than the retraction-only teaser. */
    val showsFollowUps: Boolean get() = this == FULL

    /** Show the preprint → published "Published version" row, part of the full feed. */
    val showsPublishedVersions: Boolean get() = this == FULL

    /** Show the retraction placeholder in the teaser (both unlocked tiers). */
    val showsRetractions: Boolean get() = this != NONE

    companion object {
        /**
         * Where an install's follow-ups stand: nothing unless the library is watched, then the
         * full feed with follow-ups, otherwise retractions only when unlocked.
         */
        fun resolve(hasFollowUps: Boolean, unlocked: Boolean, watchesLibrary: Boolean): FollowUpAccess = when {
            // Watching the library gates everything: even an install with follow-ups resolves to
            // NONE without it.
            !watchesLibrary -> NONE
            // Follow-ups outrank the unlock flag, so FULL wins when both are true.
            hasFollowUps -> FULL
            unlocked -> RETRACTIONS
            else -> NONE
        }
    }
}
