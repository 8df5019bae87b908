/*
 * Decodes a page of works from a JSON body: bytes are read as UTF-8, the root must be an object,
 * each "results" entry becomes a work, and a missing array gives an empty list.
 */
package com.bradania.discovery

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

data class OpenAlexPage(
    val count: Int,
    val results: List<OpenAlexWork>,
) {
    companion object {
        fun decode(data: ByteArray): OpenAlexPage = decode(data.toString(Charsets.UTF_8))

        fun decode(text: String): OpenAlexPage {
            val root = Json.parseToJsonElement(text) as? JsonObject
                ?: throw SerializationException("not an object")
            val results = OpenAlexJson.array(root, "results")?.map { OpenAlexJson.work(OpenAlexJson.asObject(it)) }
                ?: emptyList()
            // Without a meta object or its count, the count falls back to results.size, so 3
            // results give 3.
            val count = OpenAlexJson.obj(root, "meta")?.let { OpenAlexJson.int(it, "count") }
                ?: results.size
            return OpenAlexPage(count = count, results = results)
        }
    }
}
