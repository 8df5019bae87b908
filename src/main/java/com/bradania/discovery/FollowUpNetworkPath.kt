package com.bradania.discovery

/** The network the device is on, as the platform's monitor reports it. */
data class FollowUpNetworkPath(val isMetered: Boolean) {
    /** The citing scan waits for an unmetered network. */
    val allowsScan: Boolean get() = !isMetered
}
