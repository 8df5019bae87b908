package com.bradania.discovery

import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

/**
 * A work record from OpenAlex, reduced to the fields this app reads.
 */
data class OpenAlexWork(
    val id: String,
    val doi: String? = null,
    val title: String? = null,
    val publicationDate: String? = null,
    val createdDate: String? = null,
    val type: String? = null,
    val isRetracted: Boolean = false,
    val citedByCount: Int? = null,
    val referencedWorks: List<String> = emptyList(),
    val firstAuthor: String? = null,
    val authors: List<String> = emptyList(),
    val primaryLocation: Location? = null,
    val locations: List<Location> = emptyList(),
    val abstract: String? = null,
) {

    /** The primary place (if any) followed by every other place. */
    val places: List<Location>
        get() = listOfNotNull(primaryLocation) + locations

    /**
     * Both conditions must hold on the primary place; a published version in a repository does not
     * count.
     */
    val isPublishedInVenue: Boolean
        get() = primaryLocation?.isPublishedVersion == true && primaryLocation.isVenue

    /**
     * The primary place counts as open access on its flag alone, while other places also need a
     * PDF URL.
     */
    val isOpenAccess: Boolean
        get() = primaryLocation?.isOpenAccess == true ||
            locations.any { it.isOpenAccess == true && it.pdfURL != null }

    /** Parsed PDF URL of the first open-access place that yields one. */
    val openPDFURL: String?
        get() = places
            .filter { it.isOpenAccess == true }
            .firstNotNullOfOrNull { WebURL.parse(it.pdfURL) }

    /** Every distinct DOI on the work. */
    val allDOIs: Set<String>
        get() = LinkedHashSet<String>().apply {
            // Insertion order puts location DOIs before the work's own DOI; duplicates keep their
            // first position.
            locations.forEach { it.doi?.let(::add) }
            doi?.let(::add)
            primaryLocation?.doi?.let(::add)
        }

    /** The distinct arXiv ids found across all places. */
    val arxivIDs: Set<String>
        get() = places.mapNotNullTo(LinkedHashSet()) { it.arxivID }

    data class Location(
        /** The place's id; arXiv's own OAI record uses `pmh:oai:arxiv.org:<id>`. */
        val id: String? = null,
        val doi: String? = null,
        val landingPageURL: String? = null,
        val pdfURL: String? = null,
        val isOpenAccess: Boolean? = null,
        val version: String? = null,
        val sourceName: String? = null,
        val sourceType: String? = null,
    ) {
        /** Same arXiv-id rule as [OpenAlexWork.arxivIDs], for one place. */
        val arxivID: String?
            get() = id?.takeIf { it.lowercase().startsWith(ARXIV_RECORD_PREFIX) }
                ?.substring(ARXIV_RECORD_PREFIX.length)?.lowercase()
                ?: FollowUpIdentity.arxivID(doi)
                ?: FollowUpIdentity.arxivID(landingPageURL)

        val isPublishedVersion: Boolean
            get() = version == "publishedVersion"

        val isVenue: Boolean
            get() = sourceType == "journal" || sourceType == "conference"

        private companion object {
            /** OpenAlex's id scheme for arXiv's own OAI records, compared lowercase. */
            const val ARXIV_RECORD_PREFIX = "pmh:oai:arxiv.org:"
        }
    }

    companion object {
        /** Grapheme bound for a decoded abstract. */
        const val ABSTRACT_LIMIT = 2000

        /** True while decoded abstracts are kept whole instead of bounded. */
        val keepsWholeAbstract: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

        /**
         * The flag rides the coroutine context, so it holds across suspension and thread switches
         * within block and reverts afterwards.
         */
        suspend fun <T> keepingWholeAbstracts(block: suspend () -> T): T =
            withContext(keepsWholeAbstract.asContextElement(true)) { block() }

        /** Decode `abstract_inverted_index` (term → positions) into prose. */
        fun abstract(fromInvertedIndex: Map<String, List<Int>>): String? {
            val words = HashMap<Int, String>()
            for ((word, positions) in fromInvertedIndex) {
                for (position in positions) {
                    // Negative positions are dropped; if two terms claim one position, the term
                    // met last in map iteration wins.
                    if (position >= 0) words[position] = word
                }
            }
            // An index with no usable position yields null rather than an empty string.
            if (words.isEmpty()) return null
            // Gaps in the position sequence are closed up, so positions 0, 1 and 5 yield three
            // words joined by single spaces.
            val text = words.keys.sorted().mapNotNull { words[it] }.joinToString(" ")
            // Bounding is skipped only inside keepingWholeAbstracts; elsewhere text longer than
            // 2000 graphemes is cut to its first 2000, so a multi-code-point character is never
            // split.
            return if (!keepsWholeAbstract.get() && Graphemes.count(text) > ABSTRACT_LIMIT) {
                Graphemes.prefix(text, ABSTRACT_LIMIT)
            } else {
                text
            }
        }
    }
}
