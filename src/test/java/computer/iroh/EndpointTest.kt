/*
 * Checks an endpoint from binding to destruction: key-derived identity, bound sockets and address,
 * dialing and accepting with ALPN matching, external addresses and relays, traffic counters,
 * shutdown and use after release. Servers accept on a separate coroutine started before the client
 * dials, because acceptNext and accept suspend until a connection arrives. Each test binds fresh
 * endpoints, so counters and address lists start empty.
 */
package computer.iroh

import kotlinx.coroutines.async
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class EndpointTest {
    @Test
    fun bindAndReadAnEndpoint() = test {
        // A fixed 32-byte key makes the id reproducible: binding twice with it gives the same id,
        // and a fresh random key gives another id. A 31-byte key is rejected.
        val key = ByteArray(32) { it.toByte() }
        val endpoint = Endpoint.bind(EndpointOptions(secretKey = key))
        assertArrayEquals(key, endpoint.secretKey())
        assertTrue(Regex("[0-9a-f]{64}").matches(endpoint.id()))
        assertEquals(endpoint.id(), Endpoint.bind(EndpointOptions(secretKey = key)).id())
        assertNotEquals(endpoint.id(), Endpoint.bind(EndpointOptions()).id())
        assertTrue(endpoint.boundSockets().single().startsWith("127.0.0.1:"))
        // With no relay set, addr() carries the id, a null relay URL and the bound sockets.
        assertEquals(EndpointAddr(endpoint.id(), null, endpoint.boundSockets()), endpoint.addr())
        fails<IrohException> { Endpoint.bind(EndpointOptions(secretKey = ByteArray(31))) }
    }

    @Test
    fun connectAndAccept() = test {
        val server = Endpoint.bind(EndpointOptions())
        server.setAlpns(listOf(ALPN))
        val client = Endpoint.bind(EndpointOptions())
        val accepted = async { server.acceptNext()!!.accept() }
        assertEquals(server.id(), client.connect(server.addr(), ALPN).remoteId())
        assertEquals(client.id(), accepted.await().remoteId())
        // After a connection, each side can report the other's address; an endpoint it never
        // dialed gives null.
        assertEquals(server.addr(), client.remoteAddr(server.id()))
        assertEquals(client.addr(), server.remoteAddr(client.id()))
        assertNull(client.remoteAddr(Endpoint.bind(EndpointOptions()).id()))

        // This address has a relay URL and no direct addresses, yet the deferred connect() still
        // completes.
        val connecting = client.connectPending(EndpointAddr(server.id(), "https://relay.example", listOf()), ALPN)
        val second = async { server.acceptNext()!!.accept() }
        assertEquals(Side.CLIENT, connecting.connect().side())
        assertEquals(Side.SERVER, second.await().side())
    }

    @Test
    fun connectFailsWithoutRoutePeerOrAlpn() = test {
        val server = Endpoint.bind(EndpointOptions(alpns = listOf(ALPN)))
        val client = Endpoint.bind(EndpointOptions())
        // Dialing fails for an unknown ALPN, for an address with no relay and no direct addresses,
        // and for an id that doesn't match the server.
        assertTrue(fails<IrohException> { client.connect(server.addr(), "other".toByteArray()) }.contains("ALPN"))
        fails<IrohException> { client.connect(EndpointAddr(server.id(), null, listOf()), ALPN) }
        fails<IrohException> { client.connect(server.addr().copy(id = "0".repeat(64)), ALPN) }
    }

    @Test
    fun addressesAndRelays() = test {
        val endpoint = Endpoint.bind(EndpointOptions())
        // online() is started first and stays pending until a relay is inserted.
        val online = async { endpoint.online() }
        endpoint.addExternalAddr("host.example:4433")
        assertEquals(endpoint.boundSockets() + "host.example:4433", endpoint.addr().directAddresses)
        fails<IrohException> { endpoint.addExternalAddr("host.example") }
        // removeExternalAddr reports whether the address was present, so a second removal returns
        // false.
        assertTrue(endpoint.removeExternalAddr("host.example:4433"))
        assertFalse(endpoint.removeExternalAddr("host.example:4433"))
        assertEquals(endpoint.boundSockets(), endpoint.addr().directAddresses)

        assertFalse(online.isCompleted)
        // An ftp relay URL is rejected while the https ones are taken.
        fails<IrohException> { endpoint.insertRelay(RelayConfig("ftp://relay.example")) }
        endpoint.insertRelay(RelayConfig("https://relay.example"))
        endpoint.insertRelay(RelayConfig("https://second.example"))
        online.await()
        // The first inserted relay becomes the address's relay URL; removing it falls back to the
        // second relay.
        assertEquals("https://relay.example", endpoint.addr().relayUrl)
        assertTrue(endpoint.removeRelay("https://relay.example"))
        assertFalse(endpoint.removeRelay("https://relay.example"))
        assertEquals("https://second.example", endpoint.addr().relayUrl)
    }

    @Test
    fun statsFollowTheTraffic() = test {
        val (client, server, dialed, accepted) = link()
        dialed.sendDatagram(ByteArray(7))
        accepted.readDatagram()
        // Counters come in a fixed order: opened, accepted, bytes sent, bytes received. The 7-byte
        // datagram counts as sent on the client and as received on the server.
        assertEquals(listOf(1uL, 0uL, 7uL, 0uL), client.stats().values.map { it.value })
        assertEquals(listOf(0uL, 1uL, 0uL, 7uL), server.stats().values.map { it.value })
        assertEquals(listOf("connections_opened", "connections_accepted", "bytes_sent", "bytes_received"), client.stats().keys.toList())
    }

    @Test
    fun shutdown() = test {
        val (client, server, dialed) = link()
        // Shutting down the server closes only that endpoint. Its acceptNext then yields null, the
        // client's connection reports a close by peer, and new dials fail.
        server.shutdown()
        assertTrue(server.isClosed())
        assertFalse(client.isClosed())
        assertNull(server.acceptNext())
        assertTrue(dialed.closed().startsWith("closed by peer"))
        fails<IrohException> { client.connect(server.addr(), ALPN) }
    }

    @Test
    fun releasedObjectsThrow() = test {
        val (client, _, dialed) = link()
        val stream = dialed.openBi()
        // Released objects throw IllegalStateException on later use, both a closed stream and a
        // destroyed endpoint.
        stream.close()
        fails<IllegalStateException> { stream.send() }
        client.destroy()
        fails<IllegalStateException> { client.id() }
    }
}
