/*
 * Helpers for the tests. test runs a body in runBlocking with a 20-second timeout. fails asserts
 * the thrown type and returns its message. link builds two endpoints joined by one connection,
 * accepting on the server concurrently with the client's dial.
 */
package computer.iroh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertTrue

val ALPN = "test/1".toByteArray()

fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000) { block() } }

inline fun <reified T : Throwable> fails(block: () -> Unit): String {
    val e = runCatching { block() }.exceptionOrNull()
    assertTrue(e is T, "expected ${T::class.simpleName}, got $e")
    // A null message becomes an empty string so callers can run contains on it.
    return e!!.message.orEmpty()
}

data class Link(val client: Endpoint, val server: Endpoint, val dialed: Connection, val accepted: Connection)

suspend fun link(): Link = coroutineScope {
    val server = Endpoint.bind(EndpointOptions(alpns = listOf(ALPN)))
    val client = Endpoint.bind(EndpointOptions())
    val accepted = async { server.acceptNext()!!.accept() }
    Link(client, server, client.connect(server.addr(), ALPN), accepted.await())
}
