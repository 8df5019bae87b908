/*
 * Adapts the generic FollowUpFile persistence to FollowUpState by supplying its serializer,
 * current version 1, the version a state carries, and a default-constructed starting state.
 */
package com.bradania.discovery

import java.io.File
import kotlinx.serialization.KSerializer

/** On-device store for the watcher's state. */
class FollowUpStore(file: File) : FollowUpFile<FollowUpState>(file) {
    override val serializer: KSerializer<FollowUpState> get() = FollowUpState.serializer()
    override val currentVersion = 1
    override fun version(of: FollowUpState) = of.version
    override fun fresh() = FollowUpState()

    companion object {
        const val FILE_NAME = "followups.json"
    }
}
