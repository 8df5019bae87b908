package com.bradania.discovery

import java.io.IOException

/**
 * Connection lost while reading, as opposed to a refused connection: a server that cut the link,
 * or a stream that ended short.
 */
class OpenAlexConnectionLostException(cause: Throwable? = null) :
    IOException("connection lost", cause)
