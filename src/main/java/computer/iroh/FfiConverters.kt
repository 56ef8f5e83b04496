/*
 * Converts values between Kotlin types and the forms passed to the native library: plain scalars,
 * Long handles, or RustBuffers holding a big-endian byte encoding. Each converter pairs lift and
 * lower, for values passed directly, with read, write and allocationSize, for values nested inside
 * a buffer. Compound converters (optional, sequence, map and records) call their inner converters'
 * read and write in a fixed order, so both directions must keep the same field order.
 * lowerIntoRustBuffer sizes its buffer from allocationSize before writing, so allocationSize must
 * not count fewer bytes than write emits.
 */
package computer.iroh

import java.nio.ByteBuffer

interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): Long
    fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * The buffer is allocated at allocationSize, and len is then set to the bytes actually
     * written. Example: a 3-byte ByteArray needs 4 + 3 = 7 bytes, and len ends at 7.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        val bbuf = rbuf.asByteBuffer()
        write(value, bbuf)
        rbuf.len = bbuf.position().toLong()
        return rbuf
    }

    /**
     * rbuf is freed even when read throws, so a caller gives up rbuf by passing it here.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        try {
            return read(rbuf.asByteBuffer())
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte reads as true, while lower emits only 0 or 1.
     */
    override fun lift(value: Byte) = value.toInt() != 0
    override fun lower(value: Boolean): Byte = if (value) 1 else 0
    override fun read(buf: ByteBuffer) = lift(buf.get())
    override fun allocationSize(value: Boolean) = 1L
    override fun write(value: Boolean, buf: ByteBuffer) { buf.put(lower(value)) }
}

object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int) = value
    override fun lower(value: Int) = value
    override fun read(buf: ByteBuffer) = buf.getInt()
    override fun allocationSize(value: Int) = 4L
    override fun write(value: Int, buf: ByteBuffer) { buf.putInt(value) }
}

object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long) = value
    override fun lower(value: Long) = value
    override fun read(buf: ByteBuffer) = buf.getLong()
    override fun allocationSize(value: Long) = 8L
    override fun write(value: Long, buf: ByteBuffer) { buf.putLong(value) }
}

object FfiConverterULong : FfiConverter<ULong, Long> {
    /**
     * Reinterprets the bits without a range check. ULong.MAX_VALUE lowers to -1 and lifts back to
     * ULong.MAX_VALUE.
     */
    override fun lift(value: Long) = value.toULong()
    override fun lower(value: ULong) = value.toLong()
    override fun read(buf: ByteBuffer) = lift(buf.getLong())
    override fun allocationSize(value: ULong) = 8L
    override fun write(value: ULong, buf: ByteBuffer) { buf.putLong(lower(value)) }
}

object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    /**
     * A top-level string buffer holds raw UTF-8 bytes with no length prefix, so the length comes
     * from len. The buffer is freed afterwards, even if decoding fails.
     */
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            return ByteArray(value.len.toInt()).also { value.asByteBuffer().get(it) }.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return RustBuffer.alloc(bytes.size.toLong()).also { it.asByteBuffer().put(bytes) }
    }

    /**
     * Inside a larger buffer a string is length-prefixed like a ByteArray, unlike the bare
     * top-level form handled by lift and lower.
     */
    override fun read(buf: ByteBuffer) = FfiConverterByteArray.read(buf).toString(Charsets.UTF_8)
    /**
     * Counts UTF-8 bytes, not chars: "é" needs 4 + 2 = 6 bytes.
     */
    override fun allocationSize(value: String) = 4L + value.toByteArray(Charsets.UTF_8).size
    override fun write(value: String, buf: ByteBuffer) = FfiConverterByteArray.write(value.toByteArray(Charsets.UTF_8), buf)
}

object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    /**
     * Reads a 4-byte length and then that many bytes. A length that runs past the buffer's end
     * makes ByteBuffer.get throw.
     */
    override fun read(buf: ByteBuffer) = ByteArray(buf.getInt()).also { buf.get(it) }
    override fun allocationSize(value: ByteArray) = 4L + value.size
    override fun write(value: ByteArray, buf: ByteBuffer) { buf.putInt(value.size).put(value) }
}

open class FfiConverterOptional<T : Any>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * One tag byte comes first: 0 means null and any other value means an encoded value follows.
     * Example: "ab" is written as 1, then length 2, then two bytes, which is 1 + 4 + 2 = 7.
     */
    override fun read(buf: ByteBuffer) = if (buf.get().toInt() == 0) null else inner.read(buf)
    override fun allocationSize(value: T?) = 1L + (value?.let { inner.allocationSize(it) } ?: 0L)
    override fun write(value: T?, buf: ByteBuffer) {
        buf.put(if (value == null) 0 else 1)
        value?.let { inner.write(it, buf) }
    }
}

open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * The element count is read as a 4-byte Int, then the elements in order. A count of 0 gives an
     * empty list.
     */
    override fun read(buf: ByteBuffer) = List(buf.getInt()) { inner.read(buf) }
    override fun allocationSize(value: List<T>) = 4L + value.sumOf { inner.allocationSize(it) }
    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

/**
 * Named singletons give each nested type one shared converter instance that other converters can
 * refer to.
 */
object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
object FfiConverterOptionalULong : FfiConverterOptional<ULong>(FfiConverterULong)
object FfiConverterOptionalTypeSecretKey : FfiConverterOptional<SecretKey>(FfiConverterTypeSecretKey)
object FfiConverterOptionalTypeEndpointAddr : FfiConverterOptional<EndpointAddr>(FfiConverterTypeEndpointAddr)
object FfiConverterOptionalTypeIncoming : FfiConverterOptional<Incoming>(FfiConverterTypeIncoming)
object FfiConverterSequenceString : FfiConverterSequence<String>(FfiConverterString)
object FfiConverterSequenceByteArray : FfiConverterSequence<ByteArray>(FfiConverterByteArray)
object FfiConverterSequenceTypePathSnapshot : FfiConverterSequence<PathSnapshot>(FfiConverterTypePathSnapshot)

object FfiConverterMapStringTypeCounterStats : FfiConverterRustBuffer<Map<String, CounterStats>> {
    /**
     * write emits entries in the map's iteration order. On read, a repeated key keeps the last
     * value, since associate overwrites earlier ones. A count of 0 makes the range 1..0 empty.
     */
    override fun read(buf: ByteBuffer) = (1..buf.getInt()).associate { FfiConverterString.read(buf) to FfiConverterTypeCounterStats.read(buf) }
    override fun allocationSize(value: Map<String, CounterStats>) =
        4L + value.entries.sumOf { FfiConverterString.allocationSize(it.key) + FfiConverterTypeCounterStats.allocationSize(it.value) }
    override fun write(value: Map<String, CounterStats>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterTypeCounterStats.write(v, buf)
        }
    }
}

/**
 * Objects cross as Long handles. lift wraps a received handle in a new Kotlin object, and lower
 * passes the handle returned by the clone function rather than the object's own stored handle.
 */
open class FfiConverterObject<T : Any>(private val make: (Long) -> T, private val clone: (T) -> Long) : FfiConverter<T, Long> {
    override fun lift(value: Long) = make(value)
    override fun lower(value: T) = clone(value)
    override fun read(buf: ByteBuffer) = lift(buf.getLong())
    override fun allocationSize(value: T) = 8L
    override fun write(value: T, buf: ByteBuffer) { buf.putLong(lower(value)) }
}

/**
 * Each lift passes the UniffiWithHandle marker and the received handle to the object's
 * constructor. Each lower obtains a fresh handle through uniffiCloneHandle.
 */
object FfiConverterTypeEndpoint : FfiConverterObject<Endpoint>({ Endpoint(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
object FfiConverterTypeConnection : FfiConverterObject<Connection>({ Connection(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
object FfiConverterTypeSendStream : FfiConverterObject<SendStream>({ SendStream(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
object FfiConverterTypeServicesClient : FfiConverterObject<ServicesClient>({ ServicesClient(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
object FfiConverterTypeBiStream : FfiConverterObject<BiStream>({ BiStream(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
object FfiConverterTypeRecvStream : FfiConverterObject<RecvStream>({ RecvStream(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
object FfiConverterTypeIncoming : FfiConverterObject<Incoming>({ Incoming(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
object FfiConverterTypeConnecting : FfiConverterObject<Connecting>({ Connecting(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
object FfiConverterTypeWatchHandle : FfiConverterObject<WatchHandle>({ WatchHandle(UniffiWithHandle, it) }, { it.uniffiCloneHandle() })
