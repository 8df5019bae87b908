package com.bradania.discovery

import java.time.Instant

/**
 * Failure reasons for an OpenAlex call.
 */
sealed class OpenAlexError : Exception() {
    /** Network lookup is turned off. */
    data object NetworkLookupOff : OpenAlexError()
    /** Requests are being throttled; [retryAt] is when a retry may be attempted, if known. */
    data class RateLimited(val retryAt: Instant?) : OpenAlexError()
    /** The credit budget is used up; [resetAt] is when it resets, if known. */
    data class BudgetExhausted(val resetAt: Instant?) : OpenAlexError()
    /** The call limit has been reached. */
    data object CallLimit : OpenAlexError()
    /** The request needs a plan that is not available. */
    data object PlanRequired : OpenAlexError()
    /**
     * The response carried an unexpected status code, kept as [status].
     */
    data class BadStatus(val status: Int) : OpenAlexError()
    /**
     * The response arrived but could not be read into the expected shape.
     */
    data object MalformedResponse : OpenAlexError()
}
