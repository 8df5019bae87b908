package com.bradania.discovery

import java.net.SocketTimeoutException
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Client for the OpenAlex works list.
 *
 * Fetches pages of works by filter, counts the calls and the reported
 * cost, reads the key's budget from the rate-limit headers, waits out
 * rate limits and server errors within the configured bounds, and drops
 * a spent API key to continue keyless. The call count and the budget are
 * guarded by a lock.
 */
class OpenAlexClient(
    val settings: Settings = Settings(),
    private val transport: OpenAlexTransport = HttpURLConnectionOpenAlexTransport(),
    private val permission: () -> Boolean,
    private val sleep: suspend (Duration) -> Unit = { delay(it) },
    private val now: () -> Instant = { Instant.now() }
) {
    /** Page size, caps, budget reserve, retries and timeouts of a client. */
    data class Settings(
        val apiKey: String? = null,
        val perPage: Int = 200,
        val orLimit: Int = 100,
        val maxPages: Int = 50,
        val maxCalls: Int = 120,
        val reserveUSD: Double = 0.0005,
        val retries: Int = 2,
        val timeoutRetries: Int = 1,
        val concurrentPages: Int = 3,
        val longestWait: Duration = 10.seconds,
        val timeout: Duration = 20.seconds
    )

    /** The last-read budget state of the key. */
    data class Budget(
        val remainingUSD: Double? = null,
        val prepaidUSD: Double? = null,
        val resetAt: Instant? = null
    ) {
        /** The remaining balance plus the prepaid balance, if a remaining balance is known. */
        val availableUSD: Double?
            get() = remainingUSD?.let { it + (prepaidUSD ?: 0.0) }
    }

    /**
     * What one fetch returned. truncated is true when pages were left
     * out because of the page cap; count is the total the API reported.
     */
    data class Fetch(
        val works: List<OpenAlexWork>,
        val truncated: Boolean,
        val count: Int = 0
    )

    private val lock = Any()
    private var sent: Int = 0
    private var cost: Double = 0.0
    private var known: Budget = Budget()
    // A blank or whitespace-only key means keyless calls from the start.
    private var key: String? = settings.apiKey?.trimmingWhitespacesAndNewlines()?.takeIf { it.isNotEmpty() }
    private var dropped: Boolean = false

    internal val calls: Int get() = synchronized(lock) { this.sent }
    internal val costUSD: Double get() = synchronized(lock) { this.cost }
    internal val budget: Budget get() = synchronized(lock) { this.known }

    /** The key in use (null for keyless calls). */
    internal val apiKey: String? get() = synchronized(lock) { this.key }

    /** True once the key was dropped (the client stays keyless). */
    internal val droppedKey: Boolean get() = synchronized(lock) { this.dropped }

    /** Works for the given DOIs; DOIs that cannot be put in a filter are skipped. */
    suspend fun worksByDOI(dois: List<String>, select: List<String>): List<OpenAlexWork> {
        // Skipped DOIs yield no works and no error.
        val filterable = dois.filter(Companion::isFilterable)
        return works(filterable, { doiFilter(it) }, select)
    }

    /** Works for the given OpenAlex ids. */
    suspend fun worksById(ids: List<String>, select: List<String>): List<OpenAlexWork> =
        works(ids, { idFilter(it) }, select)

    /** Works citing the given ids, published on or after fromDay. */
    suspend fun citing(ids: List<String>, fromDay: String, select: List<String>): Fetch =
        all(citesFilter(ids, fromDay), select)

    private suspend fun works(
        anchors: List<String>,
        filter: (List<String>) -> String,
        select: List<String>
    ): List<OpenAlexWork> {
        val merged = mutableListOf<OpenAlexWork>()
        // Batches run one after another. Each batch may still fetch pages concurrently.
        for (batch in chunked(anchors, settings.orLimit)) {
            // Only the works are kept; the truncation flag of each batch is not passed on.
            val fetched = all(filter(batch), select)
            merged += fetched.works
        }
        return merged
    }

    /**
     * All pages for one filter, at most maxPages (never more than
     * settings.maxPages). The first page gives the total; the pages
     * after it are fetched in groups of concurrentPages until a page
     * is the last one or the cap is reached.
     */
    suspend fun all(
        filter: String,
        select: List<String>,
        sort: String? = null,
        maxPages: Int? = null
    ): Fetch {
        // The per-call cap can only lower settings.maxPages and is never below 1. For example, 80
        // becomes 50, and 0 becomes 1.
        val cap = maxOf(1, minOf(maxPages ?: settings.maxPages, settings.maxPages))
        val first = page(filter, select, 1, sort)
        val works = first.results.toMutableList()
        if (isLast(first, 1)) return Fetch(works, false, first.count)
        // For example, a count of 1050 at 200 per page needs 6 pages. With a cap of 5 the result
        // is truncated.
        val needed = ceil(first.count.toDouble() / settings.perPage).toInt()
        val last = minOf(needed, cap)
        val width = maxOf(1, settings.concurrentPages)
        var next = 2
        while (next <= last) {
            // With width 3 and last 6, the groups are pages 2..4 and then 5..6.
            val numbers = (next..minOf(last, next + width - 1)).toList()
            val answers = pages(numbers, filter, select, sort)
            // Answers are walked in page order, so a short page ends the fetch and any later pages
            // of its group are dropped.
            for ((number, answer) in numbers.zip(answers)) {
                works += answer.results
                if (isLast(answer, number)) return Fetch(works, false, first.count)
            }
            next += numbers.size
        }
        // Cut off only if the reported total needs more pages than the cap allows.
        return Fetch(works, needed > cap, first.count)
    }

    // The product is taken as Long so that number times perPage cannot overflow. A short page or a
    // reached total both end the list, for example page 5 × 200 ≥ a count of 1000.
    private fun isLast(page: OpenAlexPage, number: Int): Boolean =
        page.results.size < settings.perPage || 1L * number * settings.perPage >= page.count

    /** Fetches a set of pages at the same time (order kept), a single
     * page without starting a scope. */
    private suspend fun pages(
        numbers: List<Int>,
        filter: String,
        select: List<String>,
        sort: String?
    ): List<OpenAlexPage> {
        // A single page is fetched directly. Several run in one coroutineScope, where a failing
        // page cancels its siblings.
        if (numbers.size < 2) return numbers.map { page(filter, select, it, sort) }
        return coroutineScope {
            numbers.map { async { page(filter, select, it, sort) } }.awaitAll()
        }
    }

    private fun dropKey(why: String): Boolean {
        // Returns false when there was no key left to drop, so callers can tell a drop from a
        // spent keyless client.
        if (key == null) return false
        key = null
        dropped = true
        known = Budget()
        // Called under the lock from both checkBeforeSending and verdict.
        DiscoveryLog.record(LOG, "openalex key dropped: $why")
        return true
    }

    /**
     * One request for one page. Checks the caps and the budget before
     * sending, retries timeouts up to timeoutRetries, waits out rate
     * limits and server errors (see verdict), and reads the budget
     * headers of every response.
     */
    suspend fun page(
        filter: String,
        select: List<String>,
        page: Int,
        sort: String? = null
    ): OpenAlexPage {
        var attempt = 0
        var timeouts = 0
        while (true) {
            var sentKey: String? = null
            // The cap check and the increment share one lock with building the request, so
            // concurrent pages can never send more than maxCalls between them. The key is read
            // here, so a request built after a drop goes out keyless.
            val request = synchronized(lock) {
                checkBeforeSending()
                sent++
                sentKey = key
                OpenAlexRequest(
                    url(filter, select, settings.perPage, page, key, sort),
                    mapOf(
                        "User-Agent" to USER_AGENT,
                        "Accept" to "application/json"
                    ),
                    settings.timeout
                )
            }
            // Cancellation is rethrown untouched. A retried timeout does not advance attempt, so
            // it neither lengthens the backoff nor uses up the rate-limit retries, but it still
            // counts toward maxCalls.
            val response = try {
                transport.send(request)
            } catch (error: OpenAlexError) {
                throw error
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error.isTimeout() && timeouts < settings.timeoutRetries && currentCoroutineContext().isActive) {
                    timeouts++
                    DiscoveryLog.record(LOG, "openalex request timed out, asked again")
                    continue
                }
                DiscoveryLog.recordFailure(LOG, "openalex request", error.javaClass.simpleName)
                throw error
            }
            // Decoding happens outside the lock. Non-2xx bodies are not decoded.
            val decoded = if (response.statusCode in 200..299) response.body.decodedOrNull() else null
            // The headers are read before the verdict, so a 429 that reports a spent balance is
            // judged on the numbers it carries, not on older ones.
            when (val decision = synchronized(lock) {
                // An answer to a key dropped since then is stale: its budget is not read.
                if (sentKey == key) read(response)
                verdict(response, decoded, attempt)
            }) {
                is Verdict.Page -> return decision.page
                // The key was just dropped: ask again keyless.
                Verdict.AskAgain -> Unit
                is Verdict.Wait -> {
                    attempt++
                    sleep(decision.wait)
                }
            }
        }
    }

    private sealed class Verdict {
        class Page(val page: OpenAlexPage) : Verdict()
        class Wait(val wait: Duration) : Verdict()
        data object AskAgain : Verdict()
    }

    private fun verdict(response: OpenAlexResponse, decoded: OpenAlexPage?, attempt: Int): Verdict {
        val code = response.statusCode
        if (code in 200..299) {
            val cost = response.number("X-RateLimit-Cost-USD") ?: LIST_COST
            // The cost is added before the body is checked, so an unreadable success is still
            // charged.
            this@OpenAlexClient.cost += cost
            if (decoded == null) {
                DiscoveryLog.recordFailure(LOG, "openalex answer", "unreadable")
                throw OpenAlexError.MalformedResponse
            }
            return Verdict.Page(decoded)
        }
        if (code == 429) {
            // A plan refusal is not fixed by retrying.
            if (response.body.isPlanRefusal()) {
                DiscoveryLog.recordFailure(LOG, "openalex 429", "plan upgrade required")
                throw OpenAlexError.PlanRequired
            }
            // Less than one assumed call is left.
            val left = known.availableUSD
            if (left != null && left < LIST_COST) {
                // A spent key is dropped once and the request asked again keyless.
                if (dropKey("429, key spent")) return Verdict.AskAgain
                DiscoveryLog.recordFailure(LOG, "openalex budget", "429, spent")
                throw OpenAlexError.BudgetExhausted(known.resetAt)
            }
            val retryAfter = response.seconds("Retry-After")
            // Retry-After wins over backoff. With the defaults, attempt 0 waits 1s and attempt 1
            // waits 2s. A Retry-After of 30s exceeds longestWait (10s), so it throws with a stop
            // of 60s. A value of 90s would report 90s.
            val wait = retryAfter ?: backoff(attempt)
            if (attempt < settings.retries && wait <= settings.longestWait) {
                return Verdict.Wait(wait)
            }
            DiscoveryLog.recordFailure(LOG, "openalex 429", "wait ${wait.inWholeSeconds}s")
            // The reported stop lasts at least SHORTEST_STOP.
            throw OpenAlexError.RateLimited(now().addingTimeInterval(maxOf(wait, SHORTEST_STOP)))
        }
        // Server errors use only the backoff and share the attempt count with rate limits.
        if (code in 500..599 && attempt < settings.retries) return Verdict.Wait(backoff(attempt))
        DiscoveryLog.recordFailure(LOG, "openalex status", code.toString())
        throw OpenAlexError.BadStatus(code)
    }

    /** Stops a request when lookups are off, the call cap is reached or
     * the known budget is below the reserve plus one call's cost (a key
     * is dropped first, if there is one). */
    private fun checkBeforeSending() {
        if (!permission()) throw OpenAlexError.NetworkLookupOff
        if (sent >= settings.maxCalls) throw OpenAlexError.CallLimit
        val left = known.availableUSD ?: return
        // With the defaults this stops below 0.0005 + 0.0001 = 0.0006 USD.
        if (left < settings.reserveUSD + LIST_COST) {
            // dropKey clears the known budget, so later checks see no balance and return early
            // until new headers arrive.
            if (dropKey("key's reserve reached")) return
            DiscoveryLog.recordFailure(LOG, "openalex budget", "reserve reached")
            throw OpenAlexError.BudgetExhausted(known.resetAt)
        }
    }

    /** Updates the known budget from the rate-limit headers that are present. */
    private fun read(response: OpenAlexResponse) {
        response.number("X-RateLimit-Remaining-USD")?.let { known = known.copy(remainingUSD = it) }
        response.number("X-RateLimit-Prepaid-Remaining-USD")
            ?.let { known = known.copy(prepaidUSD = it) }
        // The reset header is taken as seconds from now, not as a timestamp.
        response.seconds("X-RateLimit-Reset")?.let { known = known.copy(resetAt = now().addingTimeInterval(it)) }
    }

    companion object {
        const val LOG: String = "followups"
        const val WORKS_URL: String = "https://api.openalex.org/works"

        const val USER_AGENT: String = "Discovery (https://discovery.example)"

        /** Cost assumed for a call whose response does not report one. */
        private const val LIST_COST: Double = 0.0001

        /** The shortest stop reported for a rate limit that is not waited out. */
        private val SHORTEST_STOP: Duration = 60.seconds

        /** Upper bound for waits read from headers. */
        internal val LONGEST_HEADER_WAIT: Duration = 24.hours

        /** 2^attempt seconds. */
        private fun backoff(attempt: Int): Duration =
            2.0.pow(attempt).seconds

        private fun Exception.isTimeout(): Boolean =
            this is SocketTimeoutException || this is OpenAlexConnectionLostException

        /** The decoded page, or null if the body does not decode. */
        private fun ByteArray.decodedOrNull(): OpenAlexPage? = try {
            OpenAlexPage.decode(this)
        } catch (error: Exception) {
            null
        }

        /** True when the body is a JSON object whose "error" string
         * mentions "plan upgrade". */
        private fun ByteArray.isPlanRefusal(): Boolean {
            // A body that is not JSON or not an object is never treated as a plan refusal.
            val root = try {
                Json.parseToJsonElement(String(this, Charsets.UTF_8)) as? JsonObject
            } catch (error: Exception) {
                null
            } ?: return false
            val error = root["error"] as? JsonPrimitive ?: return false
            // The match is case-insensitive.
            return error.isString && error.content.lowercase().contains("plan upgrade")
        }

        /** A finite number from a header, or null. */
        private fun OpenAlexResponse.number(name: String): Double? =
            header(name)?.let { SwiftDouble.parse(it.trimmingWhitespaces()) }?.takeIf { it.isFinite() }

        /** Seconds from a header, clamped to 0..LONGEST_HEADER_WAIT. */
        private fun OpenAlexResponse.seconds(name: String): Duration? =
            number(name)?.coerceIn(0.0, LONGEST_HEADER_WAIT.inWholeSeconds.toDouble())?.seconds

        /** The request URL for one page; sort and a non-blank key are added when given. */
        fun url(
            filter: String,
            select: List<String>,
            perPage: Int,
            page: Int,
            apiKey: String?,
            sort: String? = null
        ): String {
            val items = mutableListOf(
                "filter=${Rfc3986.encoded(filter)}",
                "select=${select.joinToString(",") { Rfc3986.encoded(it) }}",
                "per_page=$perPage",
                "page=$page"
            )
            if (!sort.isNullOrEmpty()) {
                items += "sort=${Rfc3986.encoded(sort)}"
            }
            val clear = apiKey?.trimmingWhitespacesAndNewlines()
            // The key is trimmed again here because url is public and can receive an untrimmed
            // key.
            if (!clear.isNullOrEmpty()) items += "api_key=${Rfc3986.encoded(clear)}"
            return "$WORKS_URL?${items.joinToString("&")}"
        }

        internal fun doiFilter(dois: List<String>): String = "doi:${dois.joinToString("|")}"

        internal fun idFilter(ids: List<String>): String = "openalex:${ids.joinToString("|")}"

        internal fun citesFilter(ids: List<String>): String = "cites:${ids.joinToString("|")}"

        /** Works citing ids, published on or after fromDay. */
        internal fun citesFilter(ids: List<String>, fromDay: String): String =
            "${citesFilter(ids)},from_publication_date:$fromDay"

        /** A DOI containing a comma or a pipe cannot be put in a filter. */
        internal fun isFilterable(doi: String): Boolean = ',' !in doi && '|' !in doi

        /**
         * A size of zero or below puts everything in one batch instead of failing as List.chunked
         * would.
         */
        internal fun <T> chunked(items: List<T>, size: Int): List<List<T>> =
            if (size <= 0) listOf(items) else items.chunked(size)

        /** UTC yyyy-MM-dd, as used by the publication date filter. */
        fun day(date: Instant): String {
            // Locale.ROOT keeps the digits ASCII whatever the default locale is.
            val utc = date.atOffset(ZoneOffset.UTC)
            return "%04d-%02d-%02d".format(
                Locale.ROOT,
                utc.year,
                utc.monthValue,
                utc.dayOfMonth
            )
        }
    }
}
