package com.bradania.discovery

import java.time.Instant
import kotlinx.coroutines.runBlocking
import openalex.OpenAlexStandIn

/**
 * A fixed instant, so results that depend on the present time stay the same from run to run.
 */
internal val NOW: Instant = Instant.parse("2026-12-12T12:00:00Z")

/** Runs [body] against a stand-in started for it alone. */
internal fun standIn(budgetUSD: Double = 0.01, body: suspend (url: String) -> Unit) {
    val server = OpenAlexStandIn(budgetUSD = budgetUSD).start()
    try {
        runBlocking { body(server.url) }
    } finally {
        // Runs even when the body throws, so a failing test still frees its port.
        server.stop()
    }
}

/** Answers each request with the next of [answers], keeping the requests. */
internal class ScriptedTransport(vararg answers: OpenAlexResponse) : OpenAlexTransport {
    private val left = ArrayDeque(answers.toList())
    val urls = mutableListOf<String>()

    override suspend fun send(request: OpenAlexRequest): OpenAlexResponse {
        urls += request.url
        // Throws NoSuchElementException once the answers run out, so an unexpected extra request
        // fails the test.
        return left.removeFirst()
    }
}

internal fun response(status: Int, body: String = "", vararg headers: Pair<String, String>) =
    OpenAlexResponse(status, mapOf(*headers), body.toByteArray())

/** A page of works with the given ids, and the count the API reports. */
internal fun page(count: Int, vararg ids: String) = response(
    200, """{"meta":{"count":$count},"results":[${ids.joinToString(",") { """{"id":"https://openalex.org/$it"}""" }}]}""",
)

internal fun paper(id: String, weight: Double = 1.0, annotations: Int = 0, ink: Int = 0) =
    FollowUpCitedPaper(id, "Paper $id", annotations, ink, emptyList(), weight = weight)

internal fun followUp(
    id: String,
    score: Double = 1.0,
    publicationDate: String? = null,
    createdDate: String? = null,
    cites: List<FollowUpCitedPaper> = emptyList(),
    theme: FollowUpThemeMatch? = null,
) = FollowUp(id, null, "Title $id", null, null, publicationDate, createdDate, null, false, null, null, score, cites, theme, null)
