package com.bradania.discovery

/** The seeds in a stable order, ascending by id. */
internal fun List<FollowUpSeed>.sortedById(): List<FollowUpSeed> = sortedBy { it.id }
