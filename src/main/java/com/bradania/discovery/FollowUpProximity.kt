package com.bradania.discovery

/**
 * Finds the nearest theme for follow-up candidates based on their abstracts.
 */
interface FollowUpProximity {
    /** Whether this implementation needs the candidates' abstracts. */
    val wantsAbstracts: Boolean

    /** Nearest theme per candidate, keyed by candidate; candidates without a match have no entry. */
    suspend fun nearestThemes(to: List<FollowUpAbstract>): Map<String, FollowUpThemeMatch>
}
