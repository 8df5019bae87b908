package com.bradania.discovery

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** The JSON that the follow-up files are written in. */
internal object FollowUpJson {
    fun <T> encode(serializer: KSerializer<T>, value: T): String = Json.encodeToString(serializer, value)

    /**
     * Text of the wrong shape throws SerializationException; callers decide what that means.
     */
    fun <T> decode(serializer: KSerializer<T>, text: String): T = Json.decodeFromString(serializer, text)
}
