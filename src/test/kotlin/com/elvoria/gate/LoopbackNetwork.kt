/*
 * Shadows android.net.Network for the tests that list it in @Config, replacing only
 * openConnection.
 */
package com.elvoria.gate

import android.net.Network
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * The JVM lacks what Network.openConnection needs: this opens the URL directly, and only on
 * loopback, so that LAN discovery of a /24 never reaches a real subnet.
 */
@Implements(Network::class)
class LoopbackNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection {
        if (!InetAddress.getByName(url.host).isLoopbackAddress) throw IOException("not loopback: ${url.host}")
        return url.openConnection()
    }
}
