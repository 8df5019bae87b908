@file:JvmName("FollowUpRankingKt")

package com.bradania.discovery

/**
 * Stable merge sort: [precedes] returns `true` when its first argument must come before its
 * second. Elements that neither precedes keep their input order.
 */
fun <T> List<T>.sortedByOrder(precedes: (T, T) -> Boolean): List<T> {
    // Always returns a fresh list, even for zero or one element, so callers never get the receiver
    // back.
    if (size < 2) return this.toList()
    val mid = size / 2
    val left = subList(0, mid).sortedByOrder(precedes)
    val right = subList(mid, size).sortedByOrder(precedes)
    val out = ArrayList<T>(size)
    var li = 0
    var ri = 0
    while (li < left.size && ri < right.size) {
        // Right is taken only when it strictly precedes left; on a tie left goes first, which
        // keeps the sort stable.
        if (precedes(right[ri], left[li])) out.add(right[ri++]) else out.add(left[li++])
    }
    while (li < left.size) out.add(left[li++])
    while (ri < right.size) out.add(right[ri++])
    return out
}
