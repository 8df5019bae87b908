package com.bradania.discovery

/**
 * A theme given back to the model for synthesis: its title, the library papers it groups, and
 * notes from those papers.
 */
data class FollowUpTheme(
    val title: String,
    val documentIds: Set<String>,
    val notes: List<String>,
)
