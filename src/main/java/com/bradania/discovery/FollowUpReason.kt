package com.bradania.discovery

/**
 * One reason line explaining why a follow-up was suggested.
 */
sealed class FollowUpReason {

    /**
     * "Cites…": the first held paper the follow-up cites, plus its annotation/ink detail.
     */
    data class Cites(
        val paper: FollowUpCitedPaper,
        val detail: CitedDetail,
    ) : FollowUpReason()

    /** The number of further held papers cited beyond the first. */
    data class AlsoCites(val count: Int) : FollowUpReason()

    /**
     * "…near <theme>" — the follow-up's nearest theme.
     */
    data class NearTheme(val theme: String) : FollowUpReason()

    /** The detail attached to a Cites reason. */
    sealed class CitedDetail {
        /** "N passages" — the held paper's annotation count. */
        data class Annotations(val count: Int) : CitedDetail()

        /** "N ink pages" — the held paper's handwritten page count. */
        data class Handwriting(val pages: Int) : CitedDetail()

        /** Neither count present. */
        data object None : CitedDetail()
    }

    companion object {
        /**
         * The reasons for [followUp]: a Cites reason for the first cited held paper, an AlsoCites
         * reason for the rest, and the nearest theme when one is present and non-empty.
         */
        fun reasons(followUp: FollowUp): List<FollowUpReason> {
            val reasons = mutableListOf<FollowUpReason>()
            val first = followUp.cites.firstOrNull()
            if (first != null) {
                reasons += Cites(first, detail(of = first))
                // Example: three cited held papers give Cites for the first plus AlsoCites(2); a
                // single one adds no AlsoCites.
                if (followUp.cites.size > 1) reasons += AlsoCites(followUp.cites.size - 1)
            }
            // A theme that is an empty string is dropped, so a match with no name adds no reason
            // line.
            followUp.nearestTheme?.theme?.takeIf { it.isNotEmpty() }?.let { reasons += NearTheme(it) }
            return reasons
        }

        /** Annotations win over handwriting; neither gives [CitedDetail.None]. */
        fun detail(of: FollowUpCitedPaper): CitedDetail = when {
            // Checked first, so a paper with both counts shows only passages; zero or negative
            // counts fall through to the next case.
            of.annotationCount > 0 -> CitedDetail.Annotations(of.annotationCount)
            of.inkPageCount > 0 -> CitedDetail.Handwriting(of.inkPageCount)
            else -> CitedDetail.None
        }
    }
}
