/*
 * Bridges java.time.Instant and Kotlin Duration with offsets, signed differences and days fixed at
 * 86,400 seconds.
 */
package com.bradania.discovery

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal fun Instant.addingTimeInterval(interval: Duration): Instant =
    interval.toComponents { seconds, nanoseconds -> plusSeconds(seconds).plusNanos(nanoseconds.toLong()) }

/**
 * The nano part may be negative and the sum stays exact: 1.2 s minus 0.9 s gives 1 s − 700 ms =
 * 0.3 s.
 */
internal fun Instant.timeIntervalSince(other: Instant): Duration =
    (epochSecond - other.epochSecond).toDuration(DurationUnit.SECONDS) +
        (nano - other.nano).toDuration(DurationUnit.NANOSECONDS)

internal fun Instant.secondsSince(other: Instant): Double =
    (epochSecond - other.epochSecond) +
        (nano - other.nano) / 1_000_000_000.0

const val SECONDS_PER_DAY = 86_400.0

/**
 * days(1.5) is 129,600 seconds, with no calendar adjustment.
 */
internal fun days(count: Double): Duration = (count * SECONDS_PER_DAY).toDuration(DurationUnit.SECONDS)
