/*
 * Binds the shared follow-up file storage to FollowUpScreenState by supplying its serializer, its
 * current schema version, how to read the version stored in a value, and a default-constructed
 * empty state.
 */
package com.bradania.discovery

import java.io.File

import kotlinx.serialization.KSerializer

/** File-backed, versioned store for [FollowUpScreenState]. */
class FollowUpBandStore(file: File) :
    FollowUpFile<FollowUpScreenState>(file) {

    override val serializer: KSerializer<FollowUpScreenState> get() = FollowUpScreenState.serializer()
    override val currentVersion: Int get() = FollowUpScreenState.CURRENT_VERSION
    override fun version(of: FollowUpScreenState) = of.version
    override fun fresh() = FollowUpScreenState()

    companion object {
        const val FILE_NAME = "followups-screen.json"
    }
}
