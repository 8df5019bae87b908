/*
 * Converts each case of FollowUpLibraryEvent.Kind to and from a JSON object with exactly one key,
 * the case name, whose value is an object holding that case's fields. For example, Retracted
 * becomes {"retracted":{}}, and a published version with DOI "10.1/x" and no venue becomes
 * {"publishedVersion":{"doi":"10.1/x"}}. Both directions work only through kotlinx JSON and throw
 * otherwise.
 */
package com.bradania.discovery

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The tagged-union shape of [FollowUpLibraryEvent.Kind], one case with a nested object at a time. */
internal object FollowUpEventKindSerializer : KSerializer<FollowUpLibraryEvent.Kind> {

    override val descriptor = buildClassSerialDescriptor("com.bradania.discovery.FollowUpLibraryEvent.Kind")

    override fun serialize(encoder: Encoder, value: FollowUpLibraryEvent.Kind) {
        // The shape is built as a JSON element tree, so any non-JSON format is refused here.
        val json = encoder as? JsonEncoder ?: throw SerializationException("JSON only")
        json.encodeJsonElement(buildJsonObject {
            when (value) {
                is FollowUpLibraryEvent.Kind.Retracted -> putJsonObject("retracted") {}
                is FollowUpLibraryEvent.Kind.PublishedVersion -> putJsonObject("publishedVersion") {
                    put("doi", value.doi)
                    // A missing venue or date is left out of the object rather than written as
                    // JSON null.
                    value.venue?.let { put("venue", it) }
                    value.publicationDate?.let { put("publicationDate", it) }
                }
            }
        })
    }

    override fun deserialize(decoder: Decoder): FollowUpLibraryEvent.Kind {
        val json = decoder as? JsonDecoder ?: throw SerializationException("JSON only")
        val body = json.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("a kind is one case")
        // An empty object, or one with two case keys, is rejected rather than resolved by picking
        // one.
        if (body.size != 1) throw SerializationException("a kind is one case")
        val (name, payload) = body.entries.first()
        // Even retracted needs an object value, so {"retracted":true} fails; that object's
        // contents are ignored.
        val fields = payload as? JsonObject
            ?: throw SerializationException("a kind's case holds an object")
        return when (name) {
            "retracted" -> FollowUpLibraryEvent.Kind.Retracted
            "publishedVersion" -> FollowUpLibraryEvent.Kind.PublishedVersion(
                OpenAlexJson.string(fields, "doi") ?: throw SerializationException("a published version has a DOI"),
                OpenAlexJson.string(fields, "venue"),
                OpenAlexJson.string(fields, "publicationDate")
            )
            else -> throw SerializationException("not a kind: $name")
        }
    }
}
