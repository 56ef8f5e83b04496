/*
 * Checks that watch callbacks on endpoints and connections fire for relay, address, network and
 * path changes, and stop once their handle is closed. Callbacks are plain functions, so they hand
 * values to unlimited channels with trySend, which never suspends, and the test coroutine receives
 * them in order.
 */
package computer.iroh

import kotlinx.coroutines.channels.Channel
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class WatchTest {
    @Test
    fun watchAnEndpoint() = test {
        val endpoint = Endpoint.bind(EndpointOptions())
        val addrs = Channel<EndpointAddr>(Channel.UNLIMITED)
        val homes = Channel<String?>(Channel.UNLIMITED)
        val changes = Channel<Unit>(Channel.UNLIMITED)
        val handles = listOf(
            endpoint.watchAddr(object : AddrChangeCallback { override fun onChange(addr: EndpointAddr) { addrs.trySend(addr) } }),
            endpoint.watchHomeRelay(object : HomeRelayCallback { override fun onChange(url: String?) { homes.trySend(url) } }),
            endpoint.watchNetworkChange(object : NetworkChangeCallback { override fun onChange() { changes.trySend(Unit) } }),
        )
        endpoint.insertRelay(RelayConfig("https://relay.example"))
        assertEquals("https://relay.example", addrs.receive().relayUrl)
        assertEquals("https://relay.example", homes.receive())
        // Inserting a relay changes the address and the home relay but raises no network change.
        assertTrue(changes.tryReceive().isFailure)
        endpoint.addExternalAddr("host.example:1")
        assertEquals(endpoint.addr(), addrs.receive())
        changes.receive()
        // Adding an external address fires the address and network callbacks but not the home
        // relay one.
        assertTrue(homes.tryReceive().isFailure)
        endpoint.removeRelay("https://relay.example")
        // Removing the only relay sets the home relay to null.
        assertNull(homes.receive())
        handles.forEach { it.close() }
    }

    @Test
    fun watchAConnectionsPaths() = test {
        val (_, server, dialed) = link()
        val events = Channel<String>(Channel.UNLIMITED)
        val handles = listOf(
            dialed.watchPaths(object : PathChangeCallback { override fun onChange(paths: List<PathSnapshot>) { events.trySend("paths $paths") } }),
            dialed.watchPathEvents(object : PathEventCallback { override fun onEvent(event: String) { events.trySend(event) } }),
        )
        dialed.close(0, ByteArray(0))
        // The two events may arrive in either order, so they are compared as a set.
        assertEquals(setOf("paths []", "closed ${server.boundSockets()[0]}"), setOf(events.receive(), events.receive()))
        handles.forEach { it.close() }
    }

    @Test
    fun closedWatchHandleGetsNoCalls() = test {
        val endpoint = Endpoint.bind(EndpointOptions())
        val seen = Channel<EndpointAddr>(Channel.UNLIMITED)
        val handle = endpoint.watchAddr(object : AddrChangeCallback { override fun onChange(addr: EndpointAddr) { seen.trySend(addr) } })
        endpoint.addExternalAddr("host.example:1")
        seen.receive()
        handle.close()
        endpoint.addExternalAddr("host.example:2")
        // The closed handle's callback got no call, so the channel stays empty.
        assertTrue(seen.tryReceive().isFailure)
    }
}
