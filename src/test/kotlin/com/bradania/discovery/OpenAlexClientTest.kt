/*
 * Exercises OpenAlexClient: how it builds URLs, pages through results, retries or gives up,
 * handles a dropped key, and counts calls and cost. It also sends
 * HttpURLConnectionOpenAlexTransport to a real local server. client() always permits the network,
 * records each requested sleep into slept instead of waiting, and reads the fixed clock NOW, so
 * waits and reset times are compared as exact values.
 */
package com.bradania.discovery

import java.net.ConnectException
import java.net.ServerSocket
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Test

class OpenAlexClientTest {
    /**
     * JUnit makes a new test instance for each test method by default, so this list starts empty
     * in each test.
     */
    private val slept = mutableListOf<Duration>()

    private fun client(transport: OpenAlexTransport, settings: OpenAlexClient.Settings = OpenAlexClient.Settings()) =
        OpenAlexClient(settings, transport, { true }, { slept += it }, { NOW })

    @Test
    fun `works by DOI and by id, and citing works, against the stand-in`() = standIn { url ->
        val client = client(example.Redirected(url), OpenAlexClient.Settings(apiKey = " key ", perPage = 2))
        val byDOI = client.worksByDOI(listOf("10.5555/graph.2020", "10.5555/sparse.2021", "10.1/a,b"), listOf("id", "doi"))
        assertEquals(listOf("W300", "W400"), byDOI.map { it.id })
        assertTrue(client.worksById(listOf("W100"), listOf("id", "is_retracted")).single { it.id == "W100" }.isRetracted)
        // The window opens 60 days before NOW, given as a day string.
        val citing = client.citing(listOf("W300"), OpenAlexClient.day(NOW.minusSeconds(60L * 86_400)), listOf("id"))
        assertEquals(listOf("W501", "W504", "W505", "W506", "W507"), citing.works.map { it.id })
        assertEquals(Pair(5, false), citing.count to citing.truncated)
        // Five calls at 0.0001 USD each make the 0.0005 cost asserted next.
        assertEquals(5, client.calls)
        assertEquals(0.0005, client.costUSD, 1e-12)
        assertEquals("2026-12-12", OpenAlexClient.day(NOW))
        // The filter value is percent-encoded (":" to %3A, "|" to %7C), the DOIs are joined by
        // "|", the commas in select stay as they are, and the key is trimmed with "+" becoming
        // %2B.
        assertEquals(
            "${OpenAlexClient.WORKS_URL}?filter=doi%3Aa%7Cb&select=id,doi&per_page=2&page=3&api_key=k%2B1",
            OpenAlexClient.url(OpenAlexClient.doiFilter(listOf("a", "b")), listOf("id", "doi"), 2, 3, " k+1\n"),
        )
    }

    @Test
    fun `pages until a short page, and cuts at maxPages`() = runBlocking {
        val settings = OpenAlexClient.Settings(perPage = 2, maxPages = 2)
        // The first page is full (2 of 3) and the second is short (1), so paging stops after two
        // calls even though maxPages is 5.
        val whole = client(ScriptedTransport(page(3, "W1", "W2"), page(3, "W3")), settings.copy(maxPages = 5)).all("f", listOf("id"))
        assertEquals(listOf("W1", "W2", "W3"), whole.works.map { it.id })
        assertFalse(whole.truncated)
        // maxPages 2 stops after 4 of the 9 works. The page is flagged truncated and still reports
        // the count of 9 from the answer.
        val cut = client(ScriptedTransport(page(9, "W1", "W2"), page(9, "W3", "W4")), settings).all("f", listOf("id"))
        assertEquals(4, cut.works.size)
        assertTrue(cut.truncated)
        assertEquals(9, cut.count)
    }

    @Test
    fun `waits out a 429 and a 5xx, and gives up on a wait that is too long`() = runBlocking {
        // The 429 waits its Retry-After of 3 s and the 503 waits 2 s; the third answer succeeds,
        // and all three sends count as calls.
        val waited = client(ScriptedTransport(response(429, "", "Retry-After" to "3"), response(503), page(1, "W1")))
        assertEquals(listOf("W1"), waited.page("f", listOf("id"), 1).results.map { it.id })
        assertEquals(listOf(3.seconds, 2.seconds), slept)
        assertEquals(3, waited.calls)

        // A Retry-After of 30 s is not waited out. The client throws RateLimited at NOW + 60 s.
        val long = client(ScriptedTransport(response(429, "", "Retry-After" to "30")))
        assertEquals(OpenAlexError.RateLimited(NOW.plusSeconds(60)), assertFailsWith { long.page("f", listOf("id"), 1) })
        // Three 500s in a row end in BadStatus(500).
        val failing = client(ScriptedTransport(response(500), response(500), response(500)))
        assertEquals(OpenAlexError.BadStatus(500), assertFailsWith { failing.page("f", listOf("id"), 1) })
    }

    @Test
    fun `refusals, a spent key, the call cap and an unreadable answer`() = runBlocking {
        // A 429 whose body asks for a plan upgrade becomes PlanRequired, not a rate limit.
        val plan = client(ScriptedTransport(response(429, """{"error":"Plan Upgrade required"}""")))
        assertEquals(OpenAlexError.PlanRequired, assertFailsWith { plan.page("f", listOf("id"), 1) })

        // A keyed 429 reporting no USD left is retried without the key, and the retry succeeds.
        val spent = ScriptedTransport(response(429, "", "X-RateLimit-Remaining-USD" to "0"), page(1, "W1"))
        val keyed = client(spent, OpenAlexClient.Settings(apiKey = "k"))
        assertEquals(1, keyed.page("f", listOf("id"), 1).results.size)
        assertTrue(keyed.droppedKey)
        assertContains(spent.urls[0], "api_key=k")
        assertFalse("api_key" in spent.urls[1])

        // Pages 2 and 3 go out keyed together; page 3's answer to the dropped key comes in last.
        val together = object : OpenAlexTransport {
            // yield lets the two concurrent page requests interleave, so one can answer after the
            // key has been dropped.
            override suspend fun send(request: OpenAlexRequest): OpenAlexResponse {
                yield()
                return when {
                    "&page=1&" in request.url -> page(3, "W1")
                    "api_key" in request.url -> response(429, "", "X-RateLimit-Remaining-USD" to "0")
                    else -> page(3, "W2")
                }
            }
        }
        // perPage 1 against a count of 3 needs three pages, and all three results arrive even
        // though the keyed pages were refused.
        val shared = client(together, OpenAlexClient.Settings(apiKey = "k", perPage = 1, concurrentPages = 2))
        assertEquals(3, shared.all("f", listOf("id")).works.size)

        // Without a key, the same refusal is final. It becomes BudgetExhausted at NOW plus the 60
        // s reset.
        val keyless = client(ScriptedTransport(response(429, "", "X-RateLimit-Remaining-USD" to "0", "X-RateLimit-Reset" to "60")))
        assertEquals(OpenAlexError.BudgetExhausted(NOW.plusSeconds(60)), assertFailsWith { keyless.page("f", listOf("id"), 1) })

        // A count of 5 at one work per page needs more calls than maxCalls allows.
        val capped = client(ScriptedTransport(page(5, "W1")), OpenAlexClient.Settings(perPage = 1, maxCalls = 1, concurrentPages = 1))
        assertEquals(OpenAlexError.CallLimit, assertFailsWith { capped.all("f", listOf("id")) })

        // A numeric id fails decoding, yet the call is still charged 0.0001.
        val unreadable = client(ScriptedTransport(response(200, """{"results":[{"id":7}]}""")))
        assertEquals(OpenAlexError.MalformedResponse, assertFailsWith { unreadable.page("f", listOf("id"), 1) })
        assertEquals(0.0001, unreadable.costUSD)

        // With permission off, the client throws before it sends anything.
        val off = OpenAlexClient(transport = ScriptedTransport(), permission = { false })
        assertEquals(OpenAlexError.NetworkLookupOff, assertFailsWith { off.page("f", listOf("id"), 1) })
    }

    @Test
    fun `the transport reads status, headers and body, an error's body, and a refused connection`() = standIn { url ->
        val transport = HttpURLConnectionOpenAlexTransport()
        val ok = transport.send(OpenAlexRequest("$url?filter=openalex:W100&select=id&api_key=k", emptyMap(), 5.seconds))
        assertEquals(200, ok.statusCode)
        // The header is found under its lowercase name.
        assertEquals("0.0099", ok.header("x-ratelimit-remaining-usd"))
        assertEquals(listOf("W100"), OpenAlexPage.decode(ok.body).results.map { it.id })
        // An error status comes back as a response with its body; it does not throw.
        val bad = transport.send(OpenAlexRequest("$url?filter=title:x", emptyMap(), 5.seconds))
        assertEquals(400, bad.statusCode)
        assertContains(String(bad.body), "invalid query")
        // Binding port 0 and closing the socket at once leaves a port that refuses connections, so
        // the ConnectException propagates from send.
        val closed = ServerSocket(0).use { it.localPort }
        assertFailsWith<ConnectException> {
            transport.send(OpenAlexRequest("http://127.0.0.1:$closed/works", emptyMap(), 5.seconds))
        }
    }
}
