package com.bradania.discovery

import java.io.EOFException
import java.net.BindException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * An [OpenAlexTransport] over the platform HTTP client `java.net.HttpURLConnection`.
 */
class HttpURLConnectionOpenAlexTransport : OpenAlexTransport {

    /**
     * Sends one GET and returns its status, headers and body; a refused connection surfaces as the
     * platform exception, a cut one as OpenAlexConnectionLostException, and a timeout of the whole
     * exchange as SocketTimeoutException.
     */
    override suspend fun send(request: OpenAlexRequest): OpenAlexResponse {
        // The whole exchange is bounded at three times the request timeout, and given up on with
        // `SocketTimeoutException`: the per-read timeouts alone do not bound a body that keeps
        // trickling in.
        return withTimeoutOrNull(request.timeout * 3) { exchange(request) }
            ?: throw SocketTimeoutException("no whole answer within ${request.timeout * 3}")
    }

    private suspend fun exchange(request: OpenAlexRequest): OpenAlexResponse {
        // Opening only configures the connection; nothing is sent until read touches responseCode.
        val connection = withContext(Dispatchers.IO) { open(request) }
        // The whole of the call is the read, so cancelling it has to be able to reach the read:
        // disconnecting a `HttpURLConnection` is the one thing Java exposes that does it.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { connection.disconnect() }
            // The read runs on its own IO task so this coroutine stays suspended and cancellable
            // while it blocks.
            Dispatchers.IO.asExecutor().execute {
                continuation.resumeWith(runCatching { read(connection) })
            }
        }
    }

    private fun open(request: OpenAlexRequest): HttpURLConnection {
        val connection =
            URI(request.url).toURL().openConnection() as HttpURLConnection
        // The platform takes an Int of milliseconds where zero means no limit, so the value is
        // held between 1 and Int.MAX_VALUE: a zero or sub-millisecond timeout becomes 1 ms rather
        // than infinite.
        val millis = request.timeout.inWholeMilliseconds.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
        connection.requestMethod = "GET"
        connection.connectTimeout = millis
        connection.readTimeout = millis
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        return connection
    }

    /**
     * Blocks until the whole body is read; callers run it off the caller's thread.
     */
    internal fun read(connection: HttpURLConnection): OpenAlexResponse {
        try {
            val code = connection.responseCode
            // A negative code means the reply was not valid HTTP.
            if (code < 0) throw OpenAlexError.MalformedResponse
            // Status 400 and above put the body on errorStream, which can be null, hence the empty
            // body fallback.
            val source = if (code >= 400) connection.errorStream else connection.inputStream
            val body = source?.use { it.readBytes() } ?: ByteArray(0)
            val headers = buildMap {
                // The status line is listed under a null name and is left out; repeated headers
                // are joined with ", ".
                connection.headerFields.forEach { (name, values) ->
                    if (name != null) put(name, values.joinToString(", "))
                }
            }
            return OpenAlexResponse(code, headers, body)
        } catch (lost: SocketException) {
            // Refused or unreachable: no connection was made, so none was lost.
            if (lost is ConnectException ||
                lost is NoRouteToHostException ||
                lost is PortUnreachableException ||
                lost is BindException
            ) {
                // Rethrown as is, so callers can tell a connection never made from one lost.
                throw lost
            }
            // Any other `SocketException` behind a read is connection loss.
            throw OpenAlexConnectionLostException(lost)
        } catch (lost: EOFException) {
            // The stream ended short: cut by the net, not an empty body.
            throw OpenAlexConnectionLostException(lost)
        }
    }
}
