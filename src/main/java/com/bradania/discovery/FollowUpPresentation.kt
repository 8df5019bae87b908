@file:UseSerializers(serializerClasses = [InstantMillisSerializer::class])

package com.bradania.discovery

import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** `null` when the string is null or contains only whitespace and newlines, otherwise the string itself. */
internal fun String?.nilIfBlank(): String? =
    if (this != null && trimmingWhitespacesAndNewlines().isNotEmpty()) this else null

/** One follow-up as shown: a new work citing papers of the library. */
@Serializable
data class FollowUp(
    val id: String,
    val doi: String?,
    val title: String,
    val firstAuthor: String?,
    val venue: String?,
    val publicationDate: String?,
    val createdDate: String?,
    val type: String?,
    val isOpenAccess: Boolean,
    val pdfURL: String?,
    val landingURL: String?,
    val score: Double,
    val cites: List<FollowUpCitedPaper>,
    val nearestTheme: FollowUpThemeMatch?,
    val abstract: String?,
)

/** A change to a paper of the library: it was retracted, or a published version appeared. */
@Serializable
data class FollowUpLibraryEvent(
    val seedId: String,
    val workId: String,
    @Serializable(with = FollowUpEventKindSerializer::class) val kind: Kind,
    val isNew: Boolean,
) {
    /** One per seed and kind, and per DOI for a published version. */
    val id: String
        get() = when (kind) {
            Kind.Retracted -> "$seedId|retracted"
            is Kind.PublishedVersion -> "$seedId|published|${kind.doi}"
        }

    sealed class Kind {
        data object Retracted : Kind()

        data class PublishedVersion(val doi: String, val venue: String?, val publicationDate: String?) : Kind()
    }
}

/** What the watcher keeps between checks; `FollowUpState()` is the empty state. */
@Serializable
data class FollowUpState(
    @Required
    val version: Int = 1,
    val lastCheckAt: Instant? = null,
    val lastStatusAt: Instant? = null,
    val notBefore: Instant? = null,
    /** The work each lookup DOI resolved to (null for a miss), and when. */
    val resolutions: Map<String, Resolution> = emptyMap(),
    /** Works already offered, with their publication day. */
    val seen: Map<String, String> = emptyMap(),
    /** Ids of the events already announced. */
    val announced: Set<String> = emptySet(),
    val latest: FollowUpBatch? = null,
) {
    @Serializable
    data class Resolution(val workId: String?, val at: Instant, val citedByCount: Int? = null)
}
