package com.bradania.discovery

/**
 * The proximity source that produces nothing: it never asks for [FollowUpAbstract]s, so
 * [wantsAbstracts] is false, and it answers every lookup with an empty map.
 */
object NoFollowUpProximity : FollowUpProximity {
    /**
     * False lets callers skip gathering abstracts for this source.
     */
    override val wantsAbstracts: Boolean get() = false
    override suspend fun nearestThemes(to: List<FollowUpAbstract>): Map<String, FollowUpThemeMatch> =
        emptyMap()
}
