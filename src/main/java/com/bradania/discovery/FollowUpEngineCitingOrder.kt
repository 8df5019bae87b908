package com.bradania.discovery

/** The ordering rule used to rank citing follow-ups. */
internal val citingPrecedes: (FollowUp, FollowUp) -> Boolean = FollowUpRanking::precedes
