/*
 * Exercises a live connection pair built by link(): bidirectional and unidirectional streams,
 * stream priority, reset and stop, datagram size and buffer limits, concurrency and receive-window
 * limits, connection facts and statistics, and closing. Each test builds its own endpoints, so no
 * state carries between tests. Many checks depend on call order, such as finishing a send before
 * the peer reads to end, or reading a datagram to free buffer space.
 */
package computer.iroh

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ConnectionTest {
    @Test
    fun streams() = test {
        val (_, _, dialed, accepted) = link()
        val stream = dialed.openBi()
        val send = stream.send()
        // write reports how many bytes it accepted, here all five bytes of "hello".
        assertEquals(5uL, send.write("hello".toByteArray()))
        send.writeAll(" world".toByteArray())
        send.finish()
        val incoming = accepted.acceptBi()
        // readToEnd returns once the sender has finished, and its argument caps the bytes read;
        // the 11 bytes fit under 100.
        assertEquals("hello world", incoming.recv().readToEnd(100u).decodeToString())
        incoming.send().apply { writeAll("back".toByteArray()); finish() }
        assertEquals("back", stream.recv().readToEnd(100u).decodeToString())
        assertEquals("0", send.id())

        val uni = accepted.openUni()
        assertEquals("3", uni.id())
        uni.writeAll(ByteArray(10))
        uni.finish()
        // Ten bytes against a cap of nine make readToEnd throw, with a message naming the limit.
        assertTrue(fails<IrohException> { dialed.acceptUni().readToEnd(9u) }.contains("limit"))
    }

    @Test
    fun steerASendStream() = test {
        val (_, _, dialed, accepted) = link()
        val reset = dialed.openUni()
        assertEquals(0, reset.priority())
        reset.setPriority(7)
        assertEquals(7, reset.priority())
        reset.writeAll(byteArrayOf(1))
        // Resetting after a write discards the stream, so the peer's read fails with the reset
        // code in its message.
        reset.reset(3u)
        assertTrue(fails<IrohException> { accepted.acceptUni().readToEnd(10u) }.contains("reset by peer with code 3"))

        val stopped = dialed.openUni()
        stopped.writeAll(byteArrayOf(1))
        // The receiver stops with code 9, the sender reads that code from stopped(), and later
        // writes throw.
        accepted.acceptUni().stop(9u)
        assertEquals(9uL, stopped.stopped())
        fails<IrohException> { stopped.write(byteArrayOf(2)) }

        val read = dialed.openUni()
        read.writeAll(byteArrayOf(1))
        read.finish()
        accepted.acceptUni().readToEnd(10u)
        // A stream that was read to completion was never stopped, so stopped() gives null.
        assertNull(read.stopped())
    }

    @Test
    fun datagrams() = test {
        val (_, _, dialed, accepted) = link()
        assertEquals(1200uL, dialed.maxDatagramSize())
        dialed.sendDatagram("one".toByteArray())
        // The queued datagram "one" takes 3 bytes of the 65536-byte buffer, leaving 65533; after
        // both datagrams are read, the full space returns.
        assertEquals(65533uL, dialed.datagramSendBufferSpace())
        dialed.sendDatagramWait("two".toByteArray())
        assertEquals("one", accepted.readDatagram().decodeToString())
        assertEquals("two", accepted.readDatagram().decodeToString())
        assertEquals(65536uL, dialed.datagramSendBufferSpace())
        fails<IrohException> { dialed.sendDatagram(ByteArray(1201)) }

        // 54 datagrams of 1200 bytes use 64800 bytes and leave 736, too little for one more. The
        // plain send then fails with "full", while sendDatagramWait suspends until a read frees
        // space.
        repeat(54) { dialed.sendDatagram(ByteArray(1200)) }
        assertTrue(fails<IrohException> { dialed.sendDatagram(ByteArray(1200)) }.contains("full"))
        val waiting = async { dialed.sendDatagramWait(ByteArray(1200)) }
        delay(100)
        assertFalse(waiting.isCompleted)
        accepted.readDatagram()
        waiting.await()
    }

    @Test
    fun connectionFacts() = test {
        val (client, server, dialed, accepted) = link()
        assertArrayEquals(ALPN, accepted.alpn())
        assertEquals(server.id(), dialed.remoteId())
        assertEquals(Side.CLIENT, dialed.side())
        assertEquals(Side.SERVER, accepted.side())
        assertNotEquals(dialed.stableId(), accepted.stableId())
        assertTrue(dialed.rtt()!! > 0uL)
        assertEquals(listOf(PathSnapshot(server.boundSockets()[0], true)), dialed.paths())
        assertEquals(listOf(PathSnapshot(client.boundSockets()[0], true)), accepted.paths())
        dialed.sendDatagram(ByteArray(10))
        accepted.readDatagram()
        dialed.openUni().apply { writeAll(ByteArray(5)); finish() }
        // The 15 bytes are the 10-byte datagram plus the 5 stream bytes; the receiver counts the
        // same 15 as received.
        assertEquals(ConnectionStats(15u, 0u), dialed.stats())
        assertEquals(ConnectionStats(0u, 15u), accepted.stats())
    }

    @Test
    fun flowLimits() = test {
        val (_, _, dialed, accepted) = link()
        // With one bi stream allowed and no uni streams, the second openBi and the openUni both
        // stay suspended until the first stream is finished and drained.
        accepted.setMaxConcurrentBiStreams(1u)
        val first = dialed.openBi()
        val second = async { dialed.openBi() }
        accepted.setMaxConcurrentUniStreams(0u)
        val uni = async { dialed.openUni() }
        delay(100)
        assertFalse(second.isCompleted || uni.isCompleted)
        first.send().finish()
        accepted.acceptBi().recv().readToEnd(10u)
        second.await()
        accepted.setMaxConcurrentUniStreams(1u)

        // A 10-byte receive window lets write accept only 10 of the 100 bytes offered.
        accepted.setReceiveWindow(10u)
        assertEquals(10uL, uni.await().write(ByteArray(100)))
    }

    @Test
    fun close() = test {
        val (_, _, dialed, accepted) = link()
        assertNull(dialed.closeReason())
        // The accept starts before close so the test can check that a pending acceptBi fails with
        // IrohException once the connection closes.
        val pending = async { runCatching { accepted.acceptBi() } }
        dialed.close(42, "bye".toByteArray())
        // The close description differs by side: "locally" on the closer and "by peer" on the
        // other end, both with the code and reason.
        assertEquals("closed locally with code 42: bye", dialed.closed())
        assertEquals("closed by peer with code 42: bye", accepted.closed())
        assertEquals(accepted.closed(), accepted.closeReason())
        assertTrue(pending.await().exceptionOrNull() is IrohException)
        assertEquals(listOf<PathSnapshot>(), dialed.paths())
        fails<IrohException> { dialed.sendDatagram(byteArrayOf(1)) }
    }
}
