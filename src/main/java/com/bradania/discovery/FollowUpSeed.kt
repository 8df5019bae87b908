package com.bradania.discovery

import java.time.Instant

/**
 * One paper the watcher follows: its identity and recency metadata.
 */
data class FollowUpSeed(
    val id: String,
    val title: String,
    val firstAuthor: String? = null,
    val doi: String? = null,
    val arxiv: String? = null,
    val annotationCount: Int = 0,
    val inkPageCount: Int = 0,
    /** When the paper was last opened. */
    val lastOpenedAt: Instant? = null,
) {
    /** The DOI to look the paper up by: its canonical DOI, else the DOI derived from its arXiv
     *  identity; null when neither is usable. */
    val lookupDOI: String?
        get() = FollowUpIdentity.doi(doi) ?: arxiv?.let(FollowUpIdentity::arxivDOI)

    /** Every DOI form by which this paper may be named — canonical DOI plus the arXiv-derived
     *  form. */
    val knownDOIs: Set<String>
        get() = listOfNotNull(FollowUpIdentity.doi(doi), arxiv?.let(FollowUpIdentity::arxivDOI)).toSet()
}
