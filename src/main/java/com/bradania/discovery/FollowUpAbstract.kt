package com.bradania.discovery

/** Abstract text for the work identified by [workId]. */
data class FollowUpAbstract(
    val workId: String,
    val text: String,
)
