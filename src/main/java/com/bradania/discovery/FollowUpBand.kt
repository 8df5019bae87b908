package com.bradania.discovery

/**
 * The prominent top band for the current document, derived from the event list; dismissed
 * events are skipped. Retraction outranks a published version on the same doc. Pure.
 */
sealed class FollowUpBand {
    abstract val eventId: String

    data class Retracted(override val eventId: String, val highlights: Int) : FollowUpBand()

    data class PublishedVersion(
        override val eventId: String,
        val doi: String,
        val venue: String?,
    ) : FollowUpBand()

    companion object {
        fun band(
            documentId: String?,
            events: List<FollowUpLibraryEvent>,
            dismissed: Set<String>,
            access: FollowUpAccess,
            highlightCount: Int,
        ): FollowUpBand? {
            // A null or empty document id yields no band.
            if (documentId.isNullOrEmpty()) return null
            // Events for other documents and dismissed ids are dropped first, so a dismissed
            // retraction lets a published version show instead.
            val open = events.filter { it.seedId == documentId && it.id !in dismissed }
            if (access.showsRetractions) {
                open.firstOrNull { it.kind == FollowUpLibraryEvent.Kind.Retracted }?.let {
                    // A negative highlight count is clamped to zero, e.g. -3 becomes 0.
                    return Retracted(it.id, maxOf(0, highlightCount))
                }
            }
            if (access.showsPublishedVersions) {
                // The first matching event in list order wins when several published versions
                // exist.
                for (e in open) if (e.kind is FollowUpLibraryEvent.Kind.PublishedVersion) {
                    return PublishedVersion(e.id, e.kind.doi, e.kind.venue.nilIfBlank())
                }
            }
            return null
        }
    }
}
