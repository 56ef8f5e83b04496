/*
 * Runs an echo demo in one process. A server endpoint accepts one connection, echoes a
 * bidirectional stream and then a datagram, and returns the connection's close description. The
 * client sends the command-line text, or "hello" when there is none, both ways and prints the
 * replies. It then closes with code 0 and shuts both endpoints down.
 */
package computer.iroh

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val text = args.joinToString(" ").ifEmpty { "hello" }
    val alpn = "example/echo".toByteArray()
    val server = Endpoint.bind(EndpointOptions(alpns = listOf(alpn)))
    val client = Endpoint.bind(EndpointOptions())
    // The server side runs concurrently with the client, so the accept is pending while the client
    // dials.
    val echo = async {
        val conn = server.acceptNext()!!.accept()
        val stream = conn.acceptBi()
        val received = stream.recv().readToEnd(65536u)
        println("server received on the stream: ${received.decodeToString()}")
        stream.send().apply { writeAll(received); finish() }
        val datagram = conn.readDatagram()
        println("server received the datagram: ${datagram.decodeToString()}")
        conn.sendDatagram(datagram)
        // closed() waits for the client's close and yields its description, which main prints
        // after await.
        conn.closed()
    }
    val conn = client.connect(server.addr(), alpn)
    val stream = conn.openBi()
    stream.send().apply { writeAll(text.toByteArray()); finish() }
    println("client got back on the stream: ${stream.recv().readToEnd(65536u).decodeToString()}")
    conn.sendDatagram(text.toByteArray())
    println("client got back the datagram: ${conn.readDatagram().decodeToString()}")
    conn.close(0, "done".toByteArray())
    println("server saw: ${echo.await()}")
    client.shutdown()
    server.shutdown()
}
