// The app's part of a follow-up check, run against the OpenAlex stand-in (stubs/): it reads a small
// library, runs the check, prints the report and keeps the follow-ups screen's state.
package example

import com.bradania.discovery.DiscoveryLog
import com.bradania.discovery.FollowUpBandStore
import com.bradania.discovery.FollowUpEngine
import com.bradania.discovery.FollowUpNetworkPath
import com.bradania.discovery.FollowUpReason
import com.bradania.discovery.FollowUpSeed
import com.bradania.discovery.FollowUpStore
import com.bradania.discovery.FollowUpTheme
import com.bradania.discovery.HttpURLConnectionOpenAlexTransport
import com.bradania.discovery.OpenAlexClient
import com.bradania.discovery.OpenAlexRequest
import com.bradania.discovery.OpenAlexResponse
import com.bradania.discovery.OpenAlexTransport
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Shape of one library entry in the JSON file. A missing optional field decodes to null or 0
 * through these defaults. The fields are copied by position into FollowUpSeed in library(), so
 * their order has to match that constructor.
 */
@Serializable
private class Seed(
    val id: String,
    val title: String,
    val firstAuthor: String? = null,
    val doi: String? = null,
    val arxiv: String? = null,
    val annotationCount: Int = 0,
    val inkPageCount: Int = 0,
)

/**
 * Because documentIds is a Set, an id listed twice in the file collapses to one.
 */
@Serializable
private class Theme(val title: String, val documentIds: Set<String>)

/**
 * Neither list has a default, so the default Json rejects a file that lacks "seeds" or "themes" or
 * that carries any unknown key.
 */
@Serializable
private class Library(val seeds: List<Seed>, val themes: List<Theme>)

/** HttpURLConnectionOpenAlexTransport, each request sent to [worksURL] in place of OpenAlex's own. */
class Redirected(private val worksURL: String) : OpenAlexTransport {
    /**
     * Every redirected request goes through this one real transport.
     */
    private val http = HttpURLConnectionOpenAlexTransport()

    /**
     * Strips OpenAlexClient.WORKS_URL from the front and puts worksURL in its place, keeping the
     * query string, so WORKS_URL + "?filter=x" goes out as worksURL + "?filter=x". The copy keeps
     * the request's other fields. A URL that does not start with WORKS_URL is left whole and gets
     * worksURL prepended to all of it.
     */
    override suspend fun send(request: OpenAlexRequest): OpenAlexResponse =
        http.send(request.copy(url = worksURL + request.url.removePrefix(OpenAlexClient.WORKS_URL)))
}

/** The library read from the file the app would take it from. */
fun library(file: File): Pair<List<FollowUpSeed>, List<FollowUpTheme>> {
    // Throws if the file is missing or if its JSON does not match Library.
    val library = Json.decodeFromString<Library>(file.readText())
    // lastOpenedAt is not set here, so it keeps FollowUpSeed's default. Every theme starts with an
    // empty third list.
    return library.seeds.map {
        FollowUpSeed(it.id, it.title, it.firstAuthor, it.doi, it.arxiv, it.annotationCount, it.inkPageCount)
    } to library.themes.map { FollowUpTheme(it.title, it.documentIds, emptyList()) }
}

/** Arguments: the state folder, then the library file (example/library.json). */
fun main(args: Array<String>) = runBlocking {
    // The first argument is required; without it error() throws with the usage text.
    val folder = File(args.firstOrNull() ?: error("usage: <state folder> [library.json]"))
    // This is the endpoint that Redirected swaps in for OpenAlexClient.WORKS_URL.
    val works = System.getenv("OPENALEX_URL") ?: error("OPENALEX_URL names the works endpoint on this machine")
    // The library path is optional. Its default is relative, so it resolves against the working
    // directory.
    val (seeds, themes) = library(File(args.getOrElse(1) { "example/library.json" }))
    // Log lines go to stderr, which leaves stdout holding only the report.
    DiscoveryLog.route { category, message -> System.err.println("[$category] $message") }
    // Network is always allowed and the path is always unmetered, so the citing scan is never held
    // back. The key lambda is read on each call and yields null when the variable is unset.
    val engine = FollowUpEngine(
        store = FollowUpStore(File(folder, FollowUpStore.FILE_NAME)),
        transport = Redirected(works),
        networkAllowed = { true },
        apiKey = { System.getenv("OPENALEX_API_KEY") },
        networkPath = { FollowUpNetworkPath(isMetered = false) },
    )
    // isDue and latestBatch read what earlier runs saved in the state folder, before this run
    // writes anything.
    println("due: ${engine.isDue()}")
    val latest = engine.latestBatch()
    println("latest batch: " + (latest?.let { "${it.shown.map { f -> f.id }} (checked ${it.checkedAt})" } ?: "none"))

    val report = engine.run(seeds, themes)
    println("outcome: ${report.outcome}, ${report.calls} calls, ${report.newCandidateCount} new")
    for (followUp in report.followUps) {
        println("  ${followUp.id}  %.2f  \"${followUp.title}\" (${followUp.venue}, ${followUp.publicationDate})".format(followUp.score))
        // FollowUpReason.reasons yields Cites first, then AlsoCites, then NearTheme, as PolicyTest
        // expects.
        for (reason in FollowUpReason.reasons(followUp)) println("      " + line(reason))
    }
    println("more: ${report.more.map { it.id }}")
    // isNew marks events that no earlier run has announced.
    for (event in report.retractions) println("retracted: ${event.seedId} (${event.workId})${if (event.isNew) " new" else ""}")
    for (event in report.publishedVersions) println("published version: ${event.seedId} ${event.kind}${if (event.isNew) " new" else ""}")

    // The screen state lives in its own file next to the engine's store.
    val screens = FollowUpBandStore(File(folder, FollowUpBandStore.FILE_NAME))
    // With ALL, a Completed report replaces the kept events of every kind, while a NetworkOff or
    // Deferred report leaves the state as it was.
    var screen = screens.load().absorb(report, FollowUpEngine.Options.ALL)
    for (seed in seeds) {
        // A seed is due when it has never been looked up or its last lookup is at least seven days
        // old.
        if (!screen.retractionLookupIsDue(seed.id, Instant.now())) continue
        // A completed lookup that finds no retraction clears that seed's retraction event and
        // records when the lookup ran.
        screen = screen.absorbRetraction(seed.id, engine.retraction(seed), Instant.now())
    }
    // The state is saved only after all the lookups, so a throw partway through leaves the file
    // from the last run.
    screens.save(screen)
    println("events kept:")
    for (event in screen.events) println("  ${event.id}")
}

/**
 * The when has no else branch, so it compiles only while these cases cover every FollowUpReason. A
 * new reason kind needs a branch here.
 */
private fun line(reason: FollowUpReason): String = when (reason) {
    is FollowUpReason.Cites -> "cites \"${reason.paper.title}\"" + when (val detail = reason.detail) {
        is FollowUpReason.CitedDetail.Annotations -> ", ${detail.count} passages"
        is FollowUpReason.CitedDetail.Handwriting -> ", ${detail.pages} ink pages"
        FollowUpReason.CitedDetail.None -> ""
    }
    is FollowUpReason.AlsoCites -> "and ${reason.count} more of your papers"
    is FollowUpReason.NearTheme -> "near ${reason.theme}"
}
