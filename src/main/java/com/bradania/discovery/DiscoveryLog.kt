package com.bradania.discovery

/**
 * Diagnostic trace for the discovery engine. One routing point: the platform wires a [Sink],
 * then every trace line recorded by the engine is passed to it. Silent until a sink is wired.
 * Lines are tagged with a category so a stream can be filtered per concern.
 */
object DiscoveryLog {
    /** Receives every engine trace line, already tagged with its category. */
    fun interface Sink {
        fun record(category: String, message: String)
    }

    /**
     * Volatile so a sink wired on one thread is seen by engine threads recording on others.
     */
    @Volatile
    private var sink: Sink? = null

    /** Wire the platform sink. */
    fun route(to: Sink) {
        sink = to
    }

    /**
     * Lines recorded before a sink is wired are dropped, not buffered.
     */
    internal fun record(category: String, message: String) {
        sink?.record(category, message)
    }

    /** Record a failure line, prefixed with "! " and followed by [detail] when it is not empty. */
    internal fun recordFailure(category: String, what: String, detail: String = "") =
        record(category, "! $what${if (detail.isEmpty()) "" else " · $detail"}")
}
