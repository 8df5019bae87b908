package com.bradania.discovery

import kotlinx.serialization.Serializable

/** One theme-substrate similarity used to rank follow-up candidates. */
@Serializable
data class FollowUpThemeMatch(val theme: String, val similarity: Float)
