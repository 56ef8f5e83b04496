/*
 * Defines the data records exchanged with the native library, together with their buffer
 * converters. Each record converter reads and writes its fields in declaration order through the
 * field converters, and its allocationSize is the sum of theirs. A change to a record's fields
 * must therefore be made in read, write and allocationSize together. EndpointId and SecretKey are
 * aliases, so they use the String and ByteArray encodings unchanged.
 */
package computer.iroh

import java.nio.ByteBuffer

typealias EndpointId = String
typealias FfiConverterTypeEndpointId = FfiConverterString

typealias SecretKey = ByteArray
typealias FfiConverterTypeSecretKey = FfiConverterByteArray

class IrohException(message: String) : kotlin.Exception(message) {
    /**
     * Lifts the error buffer as a top-level string, which frees the buffer, and uses it as the
     * exception message.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<IrohException> {
        override fun lift(error_buf: RustBuffer.ByValue) = IrohException(FfiConverterString.lift(error_buf))
    }
}

enum class Side { CLIENT, SERVER }

object FfiConverterTypeSide : FfiConverterRustBuffer<Side> {
    /**
     * Variants are 1-based on the wire: CLIENT is 1 and SERVER is 2. Any other number makes
     * entries[...] throw IndexOutOfBoundsException.
     */
    override fun read(buf: ByteBuffer) = Side.entries[buf.getInt() - 1]
    override fun allocationSize(value: Side) = 4L
    override fun write(value: Side, buf: ByteBuffer) { buf.putInt(value.ordinal + 1) }
}

/**
 * Encoded as the id, then the optional relayUrl, then the address list. Example: id "ab", no relay
 * and no addresses take 6 + 1 + 4 = 11 bytes.
 */
data class EndpointAddr(var id: EndpointId, var relayUrl: String?, var directAddresses: List<String>)

object FfiConverterTypeEndpointAddr : FfiConverterRustBuffer<EndpointAddr> {
    override fun read(buf: ByteBuffer) =
        EndpointAddr(FfiConverterTypeEndpointId.read(buf), FfiConverterOptionalString.read(buf), FfiConverterSequenceString.read(buf))
    override fun allocationSize(value: EndpointAddr) = FfiConverterTypeEndpointId.allocationSize(value.id) +
        FfiConverterOptionalString.allocationSize(value.relayUrl) + FfiConverterSequenceString.allocationSize(value.directAddresses)
    override fun write(value: EndpointAddr, buf: ByteBuffer) {
        FfiConverterTypeEndpointId.write(value.id, buf)
        FfiConverterOptionalString.write(value.relayUrl, buf)
        FfiConverterSequenceString.write(value.directAddresses, buf)
    }
}

/**
 * The defaults encode as a 0 tag for the key and a count of 0 for alpns, which is 1 + 4 = 5 bytes.
 */
data class EndpointOptions(var secretKey: SecretKey? = null, var alpns: List<ByteArray> = listOf())

object FfiConverterTypeEndpointOptions : FfiConverterRustBuffer<EndpointOptions> {
    override fun read(buf: ByteBuffer) = EndpointOptions(FfiConverterOptionalTypeSecretKey.read(buf), FfiConverterSequenceByteArray.read(buf))
    override fun allocationSize(value: EndpointOptions) =
        FfiConverterOptionalTypeSecretKey.allocationSize(value.secretKey) + FfiConverterSequenceByteArray.allocationSize(value.alpns)
    override fun write(value: EndpointOptions, buf: ByteBuffer) {
        FfiConverterOptionalTypeSecretKey.write(value.secretKey, buf)
        FfiConverterSequenceByteArray.write(value.alpns, buf)
    }
}

data class RelayConfig(var url: String)

object FfiConverterTypeRelayConfig : FfiConverterRustBuffer<RelayConfig> {
    override fun read(buf: ByteBuffer) = RelayConfig(FfiConverterString.read(buf))
    override fun allocationSize(value: RelayConfig) = FfiConverterString.allocationSize(value.url)
    override fun write(value: RelayConfig, buf: ByteBuffer) = FfiConverterString.write(value.url, buf)
}

data class ConnectionStats(var bytesSent: ULong, var bytesReceived: ULong)

object FfiConverterTypeConnectionStats : FfiConverterRustBuffer<ConnectionStats> {
    override fun read(buf: ByteBuffer) = ConnectionStats(FfiConverterULong.read(buf), FfiConverterULong.read(buf))
    /**
     * Two fixed 8-byte ULongs.
     */
    override fun allocationSize(value: ConnectionStats) = 16L
    override fun write(value: ConnectionStats, buf: ByteBuffer) {
        FfiConverterULong.write(value.bytesSent, buf)
        FfiConverterULong.write(value.bytesReceived, buf)
    }
}

data class PathSnapshot(var remoteAddr: String, var isSelected: Boolean)

object FfiConverterTypePathSnapshot : FfiConverterRustBuffer<PathSnapshot> {
    override fun read(buf: ByteBuffer) = PathSnapshot(FfiConverterString.read(buf), FfiConverterBoolean.read(buf))
    /**
     * The string's size plus one byte for the Boolean.
     */
    override fun allocationSize(value: PathSnapshot) = FfiConverterString.allocationSize(value.remoteAddr) + 1L
    override fun write(value: PathSnapshot, buf: ByteBuffer) {
        FfiConverterString.write(value.remoteAddr, buf)
        FfiConverterBoolean.write(value.isSelected, buf)
    }
}

data class CounterStats(var value: ULong, var description: String)

object FfiConverterTypeCounterStats : FfiConverterRustBuffer<CounterStats> {
    override fun read(buf: ByteBuffer) = CounterStats(FfiConverterULong.read(buf), FfiConverterString.read(buf))
    /**
     * Eight bytes for value, which comes first, then the length-prefixed description, in the same
     * order as read and write.
     */
    override fun allocationSize(value: CounterStats) = 8L + FfiConverterString.allocationSize(value.description)
    override fun write(value: CounterStats, buf: ByteBuffer) {
        FfiConverterULong.write(value.value, buf)
        FfiConverterString.write(value.description, buf)
    }
}

data class DiagnosticsSummary(var addr: EndpointAddr, var reportId: String?)

object FfiConverterTypeDiagnosticsSummary : FfiConverterRustBuffer<DiagnosticsSummary> {
    /**
     * addr is nested with no tag of its own, while reportId carries the optional tag byte.
     */
    override fun read(buf: ByteBuffer) = DiagnosticsSummary(FfiConverterTypeEndpointAddr.read(buf), FfiConverterOptionalString.read(buf))
    override fun allocationSize(value: DiagnosticsSummary) =
        FfiConverterTypeEndpointAddr.allocationSize(value.addr) + FfiConverterOptionalString.allocationSize(value.reportId)
    override fun write(value: DiagnosticsSummary, buf: ByteBuffer) {
        FfiConverterTypeEndpointAddr.write(value.addr, buf)
        FfiConverterOptionalString.write(value.reportId, buf)
    }
}

data class ServicesOptions(var apiSecret: String)

object FfiConverterTypeServicesOptions : FfiConverterRustBuffer<ServicesOptions> {
    override fun read(buf: ByteBuffer) = ServicesOptions(FfiConverterString.read(buf))
    override fun allocationSize(value: ServicesOptions) = FfiConverterString.allocationSize(value.apiSecret)
    override fun write(value: ServicesOptions, buf: ByteBuffer) = FfiConverterString.write(value.apiSecret, buf)
}
