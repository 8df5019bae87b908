package com.bradania.discovery

import kotlin.math.abs

/**
 * The follow-up ranking's strict total order: score descending, then `publicationDate`
 * descending, then `createdDate` descending, then id ascending. Missing dates compare as empty
 * strings, so they sort after any present date.
 */
object FollowUpRanking {

    /**
     * The ranking components of a [FollowUp].
     */
    data class Key(
        val score: Double,
        val publicationDate: String?,
        val createdDate: String?,
        val id: String,
    ) {
        constructor(followUp: FollowUp) : this(
            score = followUp.score,
            publicationDate = followUp.publicationDate,
            createdDate = followUp.createdDate,
            id = followUp.id,
        )
    }

    /** `true` when [a] outranks [b]. */
    fun precedes(a: FollowUp, b: FollowUp): Boolean = precedes(Key(a), Key(b))

    /** `true` when [a] outranks [b]. Scores within an absolute tolerance of `1e-9` count as equal. */
    fun precedes(a: Key, b: Key): Boolean {
        // Scores within 1e-9 fall through to the date tie-breakers, so float noise does not
        // reorder otherwise equal items.
        if (abs(a.score - b.score) > 1e-9) return a.score > b.score
        val publishedA = a.publicationDate ?: ""
        val publishedB = b.publicationDate ?: ""
        // Dates compare as strings, so this ordering is chronological only when both use the same
        // fixed-width format.
        if (publishedA != publishedB) return publishedA > publishedB
        val createdA = a.createdDate ?: ""
        val createdB = b.createdDate ?: ""
        if (createdA != createdB) return createdA > createdB
        // Ids are distinct per item, so this last step makes the order total and deterministic.
        return a.id < b.id
    }
}
