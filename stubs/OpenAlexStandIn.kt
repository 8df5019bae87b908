// Stands in for the OpenAlex works API, which cannot be reached here. It serves GET /works on
// 127.0.0.1 from a data file of works in OpenAlex's own shape (stubs/works.json) and computes every
// answer from the request: the filter clauses, select, per_page and page, and an API key's budget.
package openalex

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The works of [data], served with a budget of [budgetUSD] for each API key, of which every call
 * costs [costUSD].
 */
class OpenAlexStandIn(
    data: File = File("stubs/works.json"),
    private val budgetUSD: Double = 0.01,
    private val costUSD: Double = 0.0001,
) {
    private val works: List<JsonObject> = Json.parseToJsonElement(data.readText()).jsonArray.map { it.jsonObject }
    private val remaining = HashMap<String, Double>()
    private lateinit var server: HttpServer

    /** The works endpoint, once started. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/works"

    /** Starts serving on [port]; 0 takes a free one. */
    fun start(port: Int = 0): OpenAlexStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // One thread answers every request in turn, so the budgets need no lock.
        server.createContext("/works") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val name = it.substringBefore('=')
            decoded(name) to decoded(it.substringAfter('=', ""))
        }
        if (exchange.requestMethod != "GET" || exchange.requestURI.path != "/works") {
            return send(exchange, 404, error("not found"))
        }
        val perPage = (query["per_page"] ?: "25").toIntOrNull()?.takeIf { it in 1..200 }
        val page = (query["page"] ?: "1").toIntOrNull()?.takeIf { it >= 1 }
        val clauses = query["filter"].orEmpty().split(',').filter { it.isNotEmpty() }
            .map { it.substringBefore(':') to it.substringAfter(':', "") }
        // Only these four filters are known here. A filter the real API accepts, such as
        // publication_year, gives 400 in this stub.
        if (perPage == null || page == null || clauses.any { it.first !in FILTERS }) {
            return send(exchange, 400, error("invalid query"))
        }
        query["api_key"]?.let { key ->
            val left = remaining[key] ?: budgetUSD
            val paid = left >= costUSD
            remaining[key] = if (paid) left - costUSD else left
            exchange.responseHeaders.add("X-RateLimit-Remaining-USD", remaining.getValue(key).toString())
            if (!paid) return send(exchange, 429, error("the key's budget is spent"))
            exchange.responseHeaders.add("X-RateLimit-Cost-USD", costUSD.toString())
        }
        val matching = works.filter { work -> clauses.all { (name, value) -> matches(work, name, value) } }
        val select = query["select"]?.split(',')
        // Results come in data-file order, while the real API can sort them by a sort parameter,
        // which this stub ignores.
        val results = matching.drop((page - 1) * perPage).take(perPage)
            .map { work -> if (select == null) work else JsonObject(work.filterKeys { it in select }) }
        send(exchange, 200, buildJsonObject {
            putJsonObject("meta") {
                put("count", matching.size)
                put("page", page)
                put("per_page", perPage)
            }
            put("results", JsonArray(results))
        })
    }

    private fun matches(work: JsonObject, name: String, value: String): Boolean = when (name) {
        "doi" -> doi(text(work, "doi")) in value.split('|').map(::doi)
        "openalex" -> id(text(work, "id")) in value.split('|').map(::id)
        "cites" -> (work["referenced_works"] as? JsonArray).orEmpty()
            .any { id(it.jsonPrimitive.content) in value.split('|').map(::id) }
        // Days written yyyy-MM-dd compare as text.
        else -> text(work, "publication_date")?.let { it >= value } == true
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        val FILTERS = setOf("doi", "openalex", "cites", "from_publication_date")

        fun decoded(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

        fun error(message: String) = buildJsonObject { put("error", message) }

        fun text(work: JsonObject, key: String): String? = (work[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        fun doi(value: String?): String? = value?.lowercase()?.removePrefix("https://doi.org/")

        fun id(value: String?): String? = value?.substringAfterLast('/')?.uppercase()
    }
}

/** Serves on the port that the first argument gives; then the data file and a key's budget in USD. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: error("usage: <port> [works.json] [budget USD]")
    val standIn = OpenAlexStandIn(File(args.getOrElse(1) { "stubs/works.json" }), args.getOrNull(2)?.toDouble() ?: 0.01)
    println("OpenAlex stand-in: ${standIn.start(port).url}")
}
