/*
 * Declares the public operations on endpoints, connections, send streams and the services client,
 * split into suspending and plain calls. In UniffiLib, the native entries named after the suspend
 * methods take no call status and return a Long, while the entries named after the plain methods
 * take one.
 */
package computer.iroh

interface EndpointInterface {
    suspend fun acceptNext(): Incoming?
    suspend fun addExternalAddr(addr: String)
    fun addr(): EndpointAddr
    fun boundSockets(): List<String>
    suspend fun shutdown()
    suspend fun connect(addr: EndpointAddr, alpn: ByteArray): Connection
    suspend fun connectPending(addr: EndpointAddr, alpn: ByteArray): Connecting
    fun id(): EndpointId
    suspend fun insertRelay(config: RelayConfig)
    fun isClosed(): Boolean
    suspend fun online()
    suspend fun remoteAddr(id: EndpointId): EndpointAddr?
    suspend fun removeExternalAddr(addr: String): Boolean
    suspend fun removeRelay(url: String): Boolean
    fun secretKey(): SecretKey
    fun setAlpns(alpns: List<ByteArray>)
    fun stats(): Map<String, CounterStats>
    fun watchAddr(callback: AddrChangeCallback): WatchHandle
    fun watchHomeRelay(callback: HomeRelayCallback): WatchHandle
    fun watchNetworkChange(callback: NetworkChangeCallback): WatchHandle
}

interface ConnectionInterface {
    suspend fun acceptBi(): BiStream
    suspend fun acceptUni(): RecvStream
    fun alpn(): ByteArray
    /**
     * errorCode is a signed Long, matching the Long errorCode of the native close entry.
     */
    fun close(errorCode: Long, reason: ByteArray)
    fun closeReason(): String?
    suspend fun closed(): String
    /**
     * The native entry returns a Long, so values above Long.MAX_VALUE can only reach this ULong
     * through the bit reinterpretation that FfiConverterULong performs.
     */
    fun datagramSendBufferSpace(): ULong
    fun maxDatagramSize(): ULong?
    suspend fun openBi(): BiStream
    suspend fun openUni(): SendStream
    fun paths(): List<PathSnapshot>
    suspend fun readDatagram(): ByteArray
    fun remoteId(): EndpointId
    fun rtt(): ULong?
    fun sendDatagram(data: ByteArray)
    suspend fun sendDatagramWait(data: ByteArray)
    fun setMaxConcurrentBiStreams(value: ULong)
    fun setMaxConcurrentUniStreams(value: ULong)
    fun setReceiveWindow(value: ULong)
    fun side(): Side
    fun stableId(): ULong
    fun stats(): ConnectionStats
    fun watchPathEvents(callback: PathEventCallback): WatchHandle
    fun watchPaths(callback: PathChangeCallback): WatchHandle
}

interface SendStreamInterface {
    suspend fun finish()
    suspend fun id(): String
    /**
     * Priority is a signed Int, matching the Int parameter of the native set_priority entry.
     */
    suspend fun priority(): Int
    suspend fun reset(errorCode: ULong)
    suspend fun setPriority(priority: Int)
    suspend fun stopped(): ULong?
    suspend fun write(buf: ByteArray): ULong
    suspend fun writeAll(buf: ByteArray)
}

interface ServicesClientInterface {
    suspend fun name(): String?
    suspend fun ping()
    suspend fun pushMetrics()
    suspend fun setName(name: String)
    /**
     * The native entry takes send as a Byte, which is the encoding FfiConverterBoolean uses.
     */
    suspend fun submitNetworkDiagnostics(send: Boolean): DiagnosticsSummary
}
