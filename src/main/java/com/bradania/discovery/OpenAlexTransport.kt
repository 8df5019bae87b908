/*
 * Sends one request and suspends until its response is available.
 */
package com.bradania.discovery

interface OpenAlexTransport {
    suspend fun send(request: OpenAlexRequest): OpenAlexResponse
}
