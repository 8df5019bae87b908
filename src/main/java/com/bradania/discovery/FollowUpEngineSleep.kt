package com.bradania.discovery

import kotlin.time.Duration
import kotlinx.coroutines.delay

/** The engine's default sleep: a real [delay] wait. */
internal val followUpEngineSleep: suspend (Duration) -> Unit = { delay(it) }
