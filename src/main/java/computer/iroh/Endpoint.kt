/*
 * Wraps a native endpoint, referenced by a Long handle, and exposes its operations as Kotlin
 * methods. Each instance method goes through callWithHandle, which pins the object with a
 * reference counter and passes a freshly cloned handle to the native call. Synchronous methods run
 * through uniffiRustCall. Suspending ones hand a native future, plus its poll/complete/free
 * functions, a lift function and an error handler, to uniffiRustCallAsync. Arguments are lowered
 * and results lifted through the FfiConverter objects, and the registered cleaner frees the handle
 * once the counter drops to zero.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Lifetime is shared between destroy/close and callWithHandle through callCounter. Whichever of
 * them brings the counter to zero runs cleanable.clean().
 */
open class Endpoint : Disposable, AutoCloseable, EndpointInterface{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    constructor(noHandle: NoHandle) {
        // With handle 0, uniffiCloneHandle throws InternalException, so every instance method call
        // fails. UniffiCleanAction also skips the free for such objects.
        this.handle = 0
        this.cleanable = null
    }

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // Register a cleaner that frees the Rust handle once this object is cleaned up.
        this.handle = handle
        // The cleanup action captures only the handle value, never this object. Calling
        // cleanable.clean() from destroy or callWithHandle is how the native free is actually
        // triggered.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference, which destroy releases, and each running call
     * adds one more. Example: with one call in flight the counter is 2. destroy drops it to 1, so
     * nothing is freed yet. When the call finishes it reaches 0 and clean() runs.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * Repeated or concurrent calls are no-ops after the first, because only the thread that wins
     * compareAndSet decrements. This keeps the initial count from being released twice.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Lets the object be used in use-blocks. It just delegates to destroy, which is already
     * idempotent on its own.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * A counter of 0 means destroy has run and no call was in flight, so the handle may already be
     * freed and new calls are refused. Once destroyed, every later call throws
     * IllegalStateException.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Guards the increment so c + 1 cannot wrap to a negative value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a clone of the handle, not the stored field. The counter is held for
            // the duration of the block only.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in progress, this decrement is the one that
                // reaches zero and frees the handle.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs at most once per registration, whether through clean() or the cleaner itself.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_endpoint(handle, status)
            }
        }
    }

    /**
     * Fails for objects built with NoHandle. Otherwise it asks the native side for a clone of the
     * stored handle, and callWithHandle passes that clone on to each method.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_endpoint(handle, status)
        }
    }

    
    /**
     * The future yields a buffer that is lifted as an optional Incoming, so null is a normal
     * result. The null error handler means no IrohException is declared here.
     */
    override suspend fun acceptNext(): Incoming? {
        // callWithHandle wraps only the call that creates the future. The counter is released as
        // soon as the future is returned, not when it completes.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_accept_next(
                it,

            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeIncoming.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    /**
     * The void future carries no value, so the lift returns Unit. Native errors surface as
     * IrohException through its ErrorHandler.
     */
    @Throws(IrohException::class)
    override suspend fun addExternalAddr(`addr`: String) {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_add_external_addr(
                it,
                FfiConverterString.lower(`addr`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    /**
     * Synchronous: the native call runs inside callWithHandle, and its return value is lifted into
     * an EndpointAddr.
     */
    override fun addr(): EndpointAddr {
        return FfiConverterTypeEndpointAddr.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_addr(it,  _status)
}
    }
    )
    }
    
    /**
     * The native result is lifted as a sequence of strings.
     */
    override fun boundSockets(): List<String> {
        return FfiConverterSequenceString.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_bound_sockets(it,  _status)
}
    }
    )
    }
    
    /**
     * Calls the native close function. Unlike Kotlin close(), which only releases this object's
     * reference, this one runs the native operation.
     */
    @Throws(IrohException::class)
    override suspend fun shutdown() {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_close(
                it,
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    
    /**
     * The future completes with a u64, which FfiConverterTypeConnection lifts into a Connection.
     * The address and ALPN bytes are lowered before the call.
     */
    @Throws(IrohException::class)
    override suspend fun connect(`addr`: EndpointAddr, `alpn`: ByteArray): Connection {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_connect(
                it,
                FfiConverterTypeEndpointAddr.lower(`addr`),FfiConverterByteArray.lower(`alpn`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeConnection.lift(it) },
        
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    /**
     * Same call shape as connect, but the u64 result is lifted into a Connecting instead of a
     * Connection.
     */
    @Throws(IrohException::class)
    override suspend fun connectPending(`addr`: EndpointAddr, `alpn`: ByteArray): Connecting {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_connect_pending(
                it,
                FfiConverterTypeEndpointAddr.lower(`addr`),FfiConverterByteArray.lower(`alpn`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeConnecting.lift(it) },
        
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    /**
     * Synchronous: the native return value is lifted into an EndpointId.
     */
    override fun id(): EndpointId {
        return FfiConverterTypeEndpointId.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_id(it,  _status)
}
    }
    )
    }
    
    /**
     * The relay config is lowered before the future is created, and failures arrive as
     * IrohException.
     */
    @Throws(IrohException::class)
    override suspend fun insertRelay(`config`: RelayConfig) {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_insert_relay(
                it,
                FfiConverterTypeRelayConfig.lower(`config`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    /**
     * The native value is lifted into a Boolean through FfiConverterBoolean.
     */
    override fun isClosed(): Boolean {
        return FfiConverterBoolean.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_is_closed(it,  _status)
}
    }
    )
    }
    
    /**
     * Completes with no value. No IrohException is declared because the null error handler is
     * used.
     */
    override suspend fun online() {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_online(
                it,
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
        )
    }
    
    /**
     * Yields a buffer lifted as an optional EndpointAddr, so a missing entry comes back as null
     * rather than an exception.
     */
    override suspend fun remoteAddr(`id`: EndpointId): EndpointAddr? {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_remote_addr(
                it,
                FfiConverterTypeEndpointId.lower(`id`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalTypeEndpointAddr.lift(it) },
        
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    }
    
    /**
     * The future's i8 result is lifted into a Boolean through FfiConverterBoolean.
     */
    @Throws(IrohException::class)
    override suspend fun removeExternalAddr(`addr`: String): Boolean {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_remove_external_addr(
                it,
                FfiConverterString.lower(`addr`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    /**
     * Same shape as removeExternalAddr: the URL string is lowered, and the i8 result is lifted to
     * a Boolean.
     */
    @Throws(IrohException::class)
    override suspend fun removeRelay(`url`: String): Boolean {
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_remove_relay(
                it,
                FfiConverterString.lower(`url`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    /**
     * Synchronous: the native value is lifted into a SecretKey.
     */
    override fun secretKey(): SecretKey {
        return FfiConverterTypeSecretKey.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_secret_key(it,  _status)
}
    }
    )
    }
    
    /**
     * Returns nothing: the lowered list of byte arrays is passed in, and the native result is
     * discarded.
     */
    override fun setAlpns(`alpns`: List<ByteArray>) {
            callWithHandle {
        uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_set_alpns(it, 
        FfiConverterSequenceByteArray.lower(`alpns`),_status)
}
    }
    }
    
    /**
     * The native value is lifted as a map from String to CounterStats.
     */
    override fun stats(): Map<String, CounterStats> {
        return FfiConverterMapStringTypeCounterStats.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_stats(it,  _status)
}
    }
    )
    }
    
    /**
     * The callback object is lowered before the native call, and the returned value is lifted into
     * a WatchHandle.
     */
    override fun watchAddr(`callback`: AddrChangeCallback): WatchHandle {
        return FfiConverterTypeWatchHandle.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_watch_addr(it, 
        FfiConverterTypeAddrChangeCallback.lower(`callback`),_status)
}
    }
    )
    }
    
    /**
     * Same pattern as watchAddr, with a HomeRelayCallback.
     */
    override fun watchHomeRelay(`callback`: HomeRelayCallback): WatchHandle {
        return FfiConverterTypeWatchHandle.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_watch_home_relay(it, 
        FfiConverterTypeHomeRelayCallback.lower(`callback`),_status)
}
    }
    )
    }
    
    /**
     * Same pattern as watchAddr, with a NetworkChangeCallback.
     */
    override fun watchNetworkChange(`callback`: NetworkChangeCallback): WatchHandle {
        return FfiConverterTypeWatchHandle.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_endpoint_watch_network_change(it, 
        FfiConverterTypeNetworkChangeCallback.lower(`callback`),_status)
}
    }
    )
    }
    
    companion object {
        
        /**
         * No instance exists yet, so the constructor function is called directly rather than
         * through callWithHandle. The future's u64 result is lifted into a new Endpoint.
         */
        @Throws(IrohException::class)suspend fun bind(`options`: EndpointOptions): Endpoint {
            return uniffiRustCallAsync(
            UniffiLib.uniffi_iroh_ffi_fn_constructor_endpoint_bind(
                FfiConverterTypeEndpointOptions.lower(`options`),
            ),
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeEndpoint.lift(it) },
            
            // Error FFI converter
            IrohException.ErrorHandler,
        )
        }
        

    }
}
