@file:UseSerializers(serializerClasses = [InstantMillisSerializer::class])

package com.bradania.discovery

import kotlinx.serialization.UseSerializers

/** `null` when the string is null or contains only whitespace and newlines, otherwise the string itself. */
internal fun String?.nilIfBlank(): String? =
    if (this != null && trimmingWhitespacesAndNewlines().isNotEmpty()) this else null
