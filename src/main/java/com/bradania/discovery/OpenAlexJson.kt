/*
 * Turns one OpenAlex work JSON object into an OpenAlexWork by reading each field through small
 * typed accessors. Each accessor treats an absent key and JSON null alike as missing, and throws
 * SerializationException on any other type mismatch. work reads the authorships array once and
 * uses it for both the first author and the author list. location is applied to the primary
 * location and to each entry of locations, and ids and DOIs pass through FollowUpIdentity before
 * they are stored.
 */
package com.bradania.discovery

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the part of an OpenAlex work record the follow-up uses.
 *
 * If the record cannot be read whole, `work` throws instead of returning a partial work.
 */
object OpenAlexJson {

    /**
     * Only id is required, since a missing id fails the whole call, and is_retracted defaults to
     * false. The abstract index maps each word to its integer positions, so {"a":[0,2],"b":[1]} is
     * handed on as a=[0,2], b=[1].
     */
    fun work(content: JsonObject): OpenAlexWork {
        val authorships = array(content, "authorships")?.map { asObject(it) }.orEmpty()
        // Prefers the authorship marked "first" and otherwise takes the first one listed, giving
        // null when there are none. Unlike authors, this name is not trimmed, and a blank name is
        // kept.
        val author = authorships.firstOrNull { string(it, "author_position") == "first" }
            ?: authorships.firstOrNull()

        return OpenAlexWork(
            id = FollowUpIdentity.openAlexID(string(content, "id") ?: fail("id")),
            doi = FollowUpIdentity.doi(string(content, "doi")),
            title = string(content, "title"),
            publicationDate = string(content, "publication_date"),
            createdDate = string(content, "created_date"),
            type = string(content, "type"),
            isRetracted = bool(content, "is_retracted") ?: false,
            citedByCount = int(content, "cited_by_count"),
            referencedWorks = array(content, "referenced_works")
                ?.map { asString(it, "referenced_works") }
                .orEmpty()
                .map { FollowUpIdentity.openAlexID(it) },
            firstAuthor = author?.let { obj(it, "author")?.let { name -> string(name, "display_name") } },
            authors = authorships.mapNotNull { authorship ->
                obj(authorship, "author")
                    ?.let { name -> string(name, "display_name") }
                    ?.trimmingWhitespacesAndNewlines()
            }.filter { it.isNotEmpty() },
            primaryLocation = obj(content, "primary_location")?.let { location(it) },
            locations = array(content, "locations")?.map { location(asObject(it)) }.orEmpty(),
            abstract = obj(content, "abstract_inverted_index")?.let { index ->
                OpenAlexWork.abstract(index.mapValues { (word, positions) ->
                    asArray(positions, word).map { asInt(it, word) }
                })
            },
        )
    }

    /**
     * Every field is optional here, and isOpenAccess stays null rather than defaulting to false.
     * When source is missing, both source fields are null.
     */
    private fun location(content: JsonObject): OpenAlexWork.Location {
        val source = obj(content, "source")
        return OpenAlexWork.Location(
            id = string(content, "id"),
            doi = FollowUpIdentity.doi(string(content, "doi")),
            landingPageURL = string(content, "landing_page_url"),
            pdfURL = string(content, "pdf_url"),
            isOpenAccess = bool(content, "is_oa"),
            version = string(content, "version"),
            sourceName = source?.let { string(it, "display_name") },
            sourceType = source?.let { string(it, "type") },
        )
    }

    // A field may be absent or explicitly null; either reads as missing. Anything else that is
    // not what it should be fails the call rather than silently losing a fact.

    fun string(content: JsonObject, key: String): String? =
        present(content, key)?.let { asString(it, key) }

    fun bool(content: JsonObject, key: String): Boolean? {
        val element = present(content, key) ?: return null
        val primitive = element as? JsonPrimitive ?: fail(key)
        // Only the JSON literals true and false are accepted, so a quoted "true" fails.
        if (primitive.isString) fail(key)
        return when (primitive.content) {
            "true" -> true
            "false" -> false
            else -> fail(key)
        }
    }

    /**
     * Missing or null reads as null, while a fractional or out-of-range number throws.
     */
    fun int(content: JsonObject, key: String): Int? = present(content, key)?.let { asInt(it, key) }

    fun obj(content: JsonObject, key: String): JsonObject? {
        val element = present(content, key) ?: return null
        return element as? JsonObject ?: fail(key)
    }

    fun array(content: JsonObject, key: String): JsonArray? =
        present(content, key)?.let { asArray(it, key) }

    /**
     * Array items have no key of their own, so the message uses a generic label.
     */
    fun asObject(element: JsonElement): JsonObject = element as? JsonObject ?: fail("an element")

    private fun present(content: JsonObject, key: String): JsonElement? {
        val element = content[key] ?: return null
        // Returning null here makes an explicit null indistinguishable from an absent key for
        // every accessor above.
        return if (element is JsonNull) null else element
    }

    private fun asArray(element: JsonElement, key: String): JsonArray = element as? JsonArray ?: fail(key)

    private fun asString(element: JsonElement, key: String): String {
        val primitive = element as? JsonPrimitive ?: fail(key)
        // A number or boolean is rejected rather than turned into text, so "title": 5 throws.
        if (!primitive.isString) fail(key)
        return primitive.content
    }

    private fun asInt(element: JsonElement, key: String): Int {
        val primitive = element as? JsonPrimitive ?: fail(key)
        if (primitive.isString || primitive is JsonNull) fail(key)
        // A plain integer literal like 12 returns at once. 12.0 or 1.2e1 fall through to the
        // double path and come back as 12. 12.5 fails as non-whole, and 3e9 fails as above
        // Int.MAX_VALUE.
        primitive.content.toIntOrNull()?.let { return it }
        val number = primitive.content.toDoubleOrNull() ?: fail(key)
        if (number % 1.0 != 0.0 || number < Int.MIN_VALUE || number > Int.MAX_VALUE) fail(key)
        return number.toInt()
    }

    // The response body is never included in the message.
    private fun fail(key: String): Nothing =
        throw SerializationException("OpenAlex's $key is not what it should be")
}
