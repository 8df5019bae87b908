package com.bradania.discovery

import java.time.Instant
import kotlin.math.log10
import kotlin.math.log2

/**
 * The follow-up scorer's ranking constants, gathered in one tunable struct. The defaults form the
 * starting profile.
 */
data class FollowUpWeights(
    /** Base follow-up likeness, everything else held equal. */
    val base: Double = 1.0,
    /** Lasting reader investment in the source: its margin notes and handwriting layers. */
    val annotation: Double = 0.5,
    val handwriting: Double = 1.0,
    /** A flat bonus when the source shares any theme with the active folios' substrate. */
    val theme: Double = 1.5,
    /** Mild positive signal that the reader has opened the source before. */
    val openedRecently: Double = 1.0,
    val recentDays: Double = 30.0,
    /** Small recall lift for older opens. Never-opened and overdue are treated equally. */
    val openedLately: Double = 0.5,
    val lateDays: Double = 90.0,
    /**
     * OpenAlex citation-magnitude down-weight: an optional factor
     * `1 / (1 + log10(1 + cited_by / scale))` that, magnitude-only and log-damped, counts citations.
     * Null turns the factor off.
     */
    val classicScale: Double? = 500.0,
    /** A source reached by several activity-cited works gains over a one-off mention. */
    val multiCite: Double = 1.5,
    /** The theme-proximity neighborhood score (cosine): [proximity] is the ceiling (top match); below
     *  [proximityFloor] a result isn't a neighbor and the term contributes nothing. */
    val proximity: Double = 2.0,
    val proximityFloor: Float = 0.5f,
) {
    /** Base plus annotation, handwriting, theme, and optional small-value recall terms. */
    fun weight(of: FollowUpSeed, themes: List<String>, now: Instant): Double {
        // With defaults, an unopened source with 3 notes, ink pages and a theme scores 1 + 0.5 *
        // log2(4) + 1 + 1.5 = 4.5.
        var w = base
        // Lasting reader investment, log-damped: each extra note counts progressively less.
        w += annotation * log2(1.0 + maxOf(0, of.annotationCount))
        if (of.inkPageCount > 0) w += handwriting
        if (themes.isNotEmpty()) w += theme
        // Only the small-value recall term reads the last open.
        val last = of.lastOpenedAt
        if (last != null) {
            // Fractional days, so an open 30.5 days ago falls past the recent window and into the
            // later one.
            val days = now.secondsSince(last) / SECONDS_PER_DAY
            when {
                // The windows are checked in order, so only one recall term is added: recent wins
                // over late.
                days <= recentDays -> w += openedRecently
                days <= lateDays -> w += openedLately
            }
        }
        return w
    }

    /** The optional reach factor over OpenAlex `cited_by_count`, in (0, 1], or 1 when off / no count. */
    fun classicFactor(citedByCount: Int?): Double {
        val scale = classicScale
        // A null, zero or negative scale turns the factor off rather than dividing by it.
        if (scale == null || scale <= 0.0) return 1.0
        val cites = citedByCount ?: return 1.0
        if (cites <= 0) return 1.0
        // With the default scale of 500, 500 citations give 1 / (1 + log10(2)) ≈ 0.77, and 4500
        // give 1 / (1 + 1) = 0.5.
        return 1.0 / (1.0 + log10(1.0 + cites / scale))
    }

    /** The OpenAlex signal for one source: each surfaced work's weight, summed, with the multi-cite
     *  edge when it reaches the source more than once. */
    fun citationScore(cited: List<FollowUpCitedPaper>): Double {
        val sum = cited.sumOf { it.weight }
        // The multiplier applies to the whole sum once two or more works are present, not per
        // extra work.
        return if (cited.size >= 2) sum * multiCite else sum
    }

    /** The theme-proximity neighborhood score: [proximity] scaled from the floor (0) to the top (1) by
     *  how much the match clears [proximityFloor]; 0 when it doesn't clear it — not a neighbor. */
    fun proximityScore(match: FollowUpThemeMatch?): Double {
        val m = match ?: return 0.0
        // A floor of 1 or more would make the divisor below zero or negative, so it scores nothing
        // instead.
        if (!isNear(m) || proximityFloor >= 1f) return 0.0
        // Linear from the floor: with the defaults (proximity 2.0, floor 0.5), similarity 0.75
        // scores 2.0 * 0.25 / 0.5 = 1.0, and 1.0 scores the full 2.0.
        return proximity * (m.similarity - proximityFloor) / (1f - proximityFloor)
    }

    /** Whether a theme match clears the proximity floor, i.e. counts as a neighboring theme at all. */
    fun isNear(match: FollowUpThemeMatch): Boolean = match.similarity >= proximityFloor

    companion object {
        /** The starting profile. */
        val STANDARD: FollowUpWeights = FollowUpWeights()
    }
}
