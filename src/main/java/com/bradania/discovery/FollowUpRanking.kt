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
        val scoreA = a.score
        val scoreB = b.score
        // Scores within 1e-9 fall through to the date tie-breakers, so float noise does not
        // reorder otherwise equal items.
        if (abs(scoreA - scoreB) > 1e-9) return scoreA > scoreB
        val primaryA = a.publicationDate ?: ""
        val primaryB = b.publicationDate ?: ""
        // Dates compare as strings, so this ordering is chronological only when both use the same
        // fixed-width format.
        if (primaryA != primaryB) return primaryA > primaryB
        val tertiaryA = a.createdDate ?: ""
        val tertiaryB = b.createdDate ?: ""
        if (tertiaryA != tertiaryB) return tertiaryA > tertiaryB
        // Ids are distinct per item, so this last step makes the order total and deterministic.
        return a.id < b.id
    }
}
