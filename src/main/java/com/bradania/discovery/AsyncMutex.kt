package com.bradania.discovery

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serialises access to a shared store so concurrent callers never interleave a
 * load-mutate-save across an async dispatch. The mutex is not reentrant: nested calls deadlock.
 */
class AsyncMutex {
    private val mutex = Mutex()

    suspend fun <T> withLock(body: suspend () -> T): T {
        // The lock is released even when body throws, so a failed call never leaves later callers
        // blocked.
        mutex.withLock { return body() }
    }
}
