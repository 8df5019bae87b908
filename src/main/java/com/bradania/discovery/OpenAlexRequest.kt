/*
 * Holds a call's URL, headers and timeout; header lookup ignores case and returns the first
 * matching entry.
 */
package com.bradania.discovery

import kotlin.time.Duration

data class OpenAlexRequest(
    val url: String,
    val headers: Map<String, String>,
    val timeout: Duration,
) {
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}
