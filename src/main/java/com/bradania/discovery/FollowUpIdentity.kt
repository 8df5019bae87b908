package com.bradania.discovery

/**
 * The identities the follow-up keys on.
 */
internal object FollowUpIdentity {

    private val DOI_PREFIXES = listOf("https://doi.org/", "http://doi.org/",
                                      "https://dx.doi.org/", "http://dx.doi.org/", "doi:")

    private const val ARXIV_DOI_PREFIX = "10.48550/arxiv."

    private val ARXIV_LINK = Regex("""arxiv\.org/(?:abs|pdf)/([a-z\-.]+/\p{Nd}{7}|\p{Nd}{4}\.\p{Nd}{4,5})""")

    private val VERSION = Regex("""v\p{Nd}+$""")

    /** A canonical `10.x/y` from a DOI in any of the shapes one arrives in. */
    fun doi(raw: String?): String? {
        raw ?: return null
        var value = raw.trimmingWhitespacesAndNewlines()
        if (value.isEmpty()) return null
        for (prefix in DOI_PREFIXES) {
            if (value.lowercase().startsWith(prefix)) {
                value = value.substring(prefix.length)
            }
        }
        // DOIs compare case-insensitively, so the key is lower-cased: "DOI:10.1000/ABC" becomes
        // "10.1000/abc".
        value = value.trimmingWhitespaces().lowercase()
        // A registrant prefix, a slash, and a non-empty suffix.
        if (!value.startsWith("10.") || value.indexOf('/') < 0 || value.indexOf('/') + 1 >= value.length)
            return null
        return value
    }

    /** The DOI arXiv assigns the identifier [arxiv], without its version. */
    fun arxivDOI(arxiv: String): String? {
        // Only a trailing "v" and digits go: "2101.00001v3" gives "10.48550/arxiv.2101.00001".
        val id = withoutVersion(arxiv.trimmingWhitespacesAndNewlines().lowercase())
        return if (id.isEmpty()) null else ARXIV_DOI_PREFIX + id
    }

    /**
     * The arXiv identifier inside [inURLOrDOI], from an arXiv DOI or an
     * arxiv.org link; a link's version suffix is dropped.
     */
    fun arxivID(inURLOrDOI: String?): String? {
        val text = inURLOrDOI?.lowercase() ?: return null
        // The arXiv DOI form is tried first, and that path keeps any version suffix the DOI
        // carries.
        doi(text)?.let { d ->
            if (d.startsWith(ARXIV_DOI_PREFIX)) return d.substring(ARXIV_DOI_PREFIX.length)
        }
        val match = ARXIV_LINK.find(text) ?: return null
        val whole = match.value
        // The match begins "arxiv.org/abs/", so dropping two segments keeps the identifier,
        // including an old-style "hep-th/9901001".
        val identifier = whole.split("/").drop(2).joinToString("/")
        return withoutVersion(identifier)
    }

    private fun withoutVersion(id: String): String = VERSION.replace(id, "")

    /** The last path component of an OpenAlex id, upper-cased. */
    fun openAlexID(raw: String): String {
        val trimmed = raw.trimmingWhitespacesAndNewlines()
        val last = trimmed.split('/').lastOrNull { it.isNotEmpty() } ?: trimmed
        return last.uppercase()
    }

    /** A title reduced to its words, whatever it looked like going in. */
    fun titleKey(title: String?): String? {
        if (title == null) return null
        val words = mutableListOf<String>()
        val word = StringBuilder()
        for (cluster in Graphemes.clusters(SwiftFolding.fold(title))) {
            // Only a cluster's first code point decides, so a letter followed by combining marks
            // stays within the word.
            val cp = cluster.codePointAt(0)
            // A word is a run of clusters that start with a letter or a number.
            if (Character.isAlphabetic(cp) || isNumber(cp)) {
                word.append(cluster)
            } else if (word.isNotEmpty()) {
                words.add(word.toString())
                word.setLength(0)
            }
        }
        if (word.isNotEmpty()) words.add(word.toString())
        val key = words.joinToString(" ")
        return if (key.isEmpty()) null else key
    }

    // The Nd, Nl and No categories.
    private fun isNumber(cp: Int): Boolean =
        when (Character.getType(cp)) {
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            Character.LETTER_NUMBER.toInt(),
            Character.OTHER_NUMBER.toInt() -> true
            else -> false
        }

    /**
     * The family name out of an author name in either order OpenAlex writes
     * them in, folded the way [titleKey] folds a title.
     */
    fun familyName(name: String?): String? {
        if (name == null) return null
        val trimmed = name.trimmingWhitespacesAndNewlines()
        if (trimmed.isEmpty()) return null
        val comma = trimmed.indexOf(',')
        // Without a comma the last word is the family name ("Ada Lovelace"); with a comma the part
        // before it is ("Lovelace, Ada").
        val family = if (comma < 0) trimmed.split(' ').lastOrNull { it.isNotEmpty() } ?: trimmed
                     else trimmed.substring(0, comma)
        return titleKey(family)
    }

    /**
     * A key shared by the versions of one paper: its title key and its first
     * author's family name. Null where it cannot be formed safely: a short
     * title must never decide that two papers are one.
     */
    fun versionKey(title: String?, firstAuthor: String?): String? {
        val key = titleKey(title) ?: return null
        // Counted in graphemes of the joined key, spaces included, so sixteen means sixteen
        // visible characters.
        if (Graphemes.count(key) < MINIMUM_TITLE_KEY_LENGTH) return null
        val author = familyName(firstAuthor) ?: return null
        // The bar cannot appear inside either part, because titleKey keeps only letters, numbers
        // and single spaces.
        return "$key|$author"
    }

    /** Sixteen graphemes of title. */
    const val MINIMUM_TITLE_KEY_LENGTH = 16

    /**
     * The DOI prefixes that preprint servers' DOIs are registered under.
     */
    val PREPRINT_DOI_PREFIXES = listOf(
        "10.48550/",   // arXiv.org
        "10.2139/ssrn.",  // Social Science Research Network
        "10.21203/rs.",   // Research Square
        "10.20944/preprints",
        "10.31234/",   // PsyArXiv
        "10.31219/",   // OSF Preprints
        "10.31235/",
        "10.26434/chemrxiv",
        "10.22541/au.",   // Authorea
        "10.36227/techrxiv",
        "10.32942/",
        "10.35542/",
    )

    /** Whether [doi] is the preprint copy of a paper rather than an edition of it. */
    fun isPreprintDOI(doi: String): Boolean = PREPRINT_DOI_PREFIXES.any { doi.startsWith(it) }
}
