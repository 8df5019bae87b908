package com.bradania.discovery

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer

/**
 * `Content` on disk, under the one rule every follow-up file lives by: a
 * file we cannot read is a file we start over.
 */
abstract class FollowUpFile<Content : Any>(val file: File) {

    internal abstract val serializer: KSerializer<Content>
    internal abstract val currentVersion: Int
    internal abstract fun version(of: Content): Int
    internal abstract fun fresh(): Content

    /**
     * What is on disk, or a fresh one if there is nothing, what cannot be
     * read, or what was written under a version we no longer read.
     */
    fun load(): Content {
        // Missing file, bad UTF-8 and malformed JSON all land in the catch below and yield a fresh
        // value instead of failing.
        val content = try {
            val text = file.readText(Charsets.UTF_8)
            FollowUpJson.decode(serializer, text)
        } catch (_: Exception) {
            return fresh()
        }
        // A file from any other version, older or newer, is dropped whole; nothing is migrated.
        return if (version(content) == currentVersion) content else fresh()
    }

    /** [state] to disk, by replacing the file. */
    @Throws(IOException::class)
    fun save(state: Content) {
        val data = FollowUpJson.encode(serializer, state)
        val directory = file.absoluteFile.parentFile
        // mkdirs can return false when another writer made the directory first, so isDirectory is
        // checked again before failing.
        if (directory != null && !directory.isDirectory) {
            if (!directory.mkdirs() && !directory.isDirectory)
                throw IOException("cannot make ${directory.name}")
        }
        // The temporary file sits in the target directory so the move stays on one file system and
        // can be atomic.
        val temporary = File.createTempFile(".${file.name}.", ".tmp", directory)
        try {
            temporary.writeText(data, Charsets.UTF_8)
            // Atomic where the file system allows it, a plain replace where it does not.
            try {
                Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path no longer exists and this delete does
            // nothing; after a failure it removes the partial file.
            temporary.delete()
        }
    }
}
