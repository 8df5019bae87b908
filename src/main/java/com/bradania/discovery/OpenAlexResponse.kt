/*
 * Holds a reply's status, headers and raw body; header lookup ignores case and the first match
 * wins.
 */
package com.bradania.discovery

class OpenAlexResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}
