package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Connection : Disposable, AutoCloseable, ConnectionInterface {

    /**
     * Registers the native free with the cleaner, so the handle is released if the object becomes
     * unreachable without close. The clean call in destroy and callWithHandle runs that same
     * action earlier.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Produces an object with no native side: handle 0 and no cleaner. Any method that goes
     * through callWithHandle throws from uniffiCloneHandle.
     */
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the reference the object holds on itself. Each in-flight call adds one. The
     * native free runs only when this reaches 0, which requires destroy plus every call to have
     * finished.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * Idempotent: the compareAndSet lets only the first caller drop the initial reference, so
     * repeated destroy or close calls cannot decrement twice.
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
     * destroy is already guarded by its own compareAndSet. This only lets AutoCloseable use, such
     * as Kotlin's use block, release the handle.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Takes a use reference before running the block, so the native object cannot be freed
     * mid-call. Example: counter 1 goes to 2 for the call; a concurrent destroy drops it to 1; the
     * call's own decrement then reaches 0, and the free runs after the call instead of during it.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Without this check, incrementing at MAX_VALUE would wrap negative and break the zero
            // test that guards the free.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone of the handle, not the stored handle itself. A NoHandle
            // instance therefore fails here, after the counter was raised; the finally block still
            // balances the count.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Returns a new native handle for one call; the stored handle stays owned by this object. Zero
     * is reserved for NoHandle instances.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_connection(handle, status)
        }
    }

    // attempt to accept a bidi stream
    @Throws(IrohException::class) override suspend fun `acceptBi`(): BiStream {
        // The counter is held only while the native future is created, not while it is polled.
        // Destroying the Connection during the await does not block on it.
        return uniffiRustCallAsync(
        callWithHandle {
            handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_accept_bi(
                        handle, 
                    )
            },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeBiStream.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    // attempt to accept a unidirectional stream
    @Throws(IrohException::class) override suspend fun `acceptUni`(): RecvStream {
        return uniffiRustCallAsync(
        callWithHandle {
            handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_accept_uni(
                        handle, 
                    )
            },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeRecvStream.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    // the negotiated application level protocol
    override fun `alpn`(): kotlin.ByteArray {
        return FfiConverterByteArray.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_alpn(
        it, _status)
        }
    })
    }

    // Close the connection immediately with an error code and reason.
    @Throws(IrohException::class) override fun `close`(`errorCode`: kotlin.Long, `reason`: kotlin.ByteArray )
    = 
    callWithHandle {
    // Unlike close() with no arguments, this overload closes the connection on the native side but
    // does not release this object's handle. destroy or close() is still needed afterwards.
    uniffiRustCallWithError(IrohException.ErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_close(
        it,
        FfiConverterLong.lower(`errorCode`),FfiConverterByteArray.lower(`reason`),_status)
}
    }

    // The reason for closing the connection, if it is closed.
    override fun `closeReason`(): kotlin.String? {
        return FfiConverterOptionalString.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_close_reason(
        it, _status)
        }
    })
    }

    // A future that resolves when the connection is closed
    override suspend fun `closed`(): kotlin.String {
        // Uses the null error handler because this call declares no IrohException; the result is
        // lifted from a Rust buffer as a String.
        return uniffiRustCallAsync(
        callWithHandle {
            handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_closed(
                        handle, 
                    )
            },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
        )
    }

    // The amount of space currently available in the datagram send buffer.
    override fun `datagramSendBufferSpace`(): ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_datagram_send_buffer_space(
        it, _status)
        }
    })
    }

    // The maximum size of datagram that can be sent, if datagrams are supported.
    override fun `maxDatagramSize`(): ULong? {
        return FfiConverterOptionalULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_max_datagram_size(
        it, _status)
        }
    })
    }

    // attempt to open a bidi stream
    @Throws(IrohException::class) override suspend fun `openBi`(): BiStream {
        return uniffiRustCallAsync(
        callWithHandle {
            handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_open_bi(
                        handle, 
                    )
            },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeBiStream.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    // attempt to open a unidirectional stream
    @Throws(IrohException::class) override suspend fun `openUni`(): SendStream {
        return uniffiRustCallAsync(
        callWithHandle {
            handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_open_uni(
                        handle, 
                    )
            },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterTypeSendStream.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    // Get the paths to the remote.
    override fun `paths`(): List<PathSnapshot> {
        return FfiConverterSequenceTypePathSnapshot.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_paths(
        it, _status)
        }
    })
    }

    // Receive an unordered application-datagram from the peer.
    @Throws(IrohException::class) override suspend fun `readDatagram`(): kotlin.ByteArray {
        return uniffiRustCallAsync(
        callWithHandle {
            handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_read_datagram(
                        handle, 
                    )
            },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterByteArray.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
        )
    }

    // The peer’s identity
    override fun `remoteId`(): EndpointId {
        return FfiConverterTypeEndpointId.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_remote_id(
        it, _status)
        }
    })
    }

    // Current best estimate of this connection's latency (round-trip-time)
    override fun `rtt`(): ULong? {
        return FfiConverterOptionalULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_rtt(
        it, _status)
        }
    })
    }

    // Send an unordered application-datagram.
    @Throws(IrohException::class) override fun `sendDatagram`(`data`: kotlin.ByteArray )
    = 
    callWithHandle {
    uniffiRustCallWithError(IrohException.ErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_send_datagram(
        it,
        FfiConverterByteArray.lower(`data`),_status)
}
    }

    // Like `sendDatagram`, but suspends until the send completes.
    @Throws(IrohException::class) override suspend fun `sendDatagramWait`(`data`: kotlin.ByteArray )
     {
        return uniffiRustCallAsync(
        callWithHandle {
            handle -> UniffiLib.uniffi_iroh_ffi_fn_method_connection_send_datagram_wait(
                        handle, 
        FfiConverterByteArray.lower(`data`),    )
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

    // Trigger a change in the maximum number of bidirectional streams allowed to be concurrently open
    @Throws(IrohException::class) override fun `setMaxConcurrentBiStreams`(`value`: ULong )
    = 
    callWithHandle {
    uniffiRustCallWithError(IrohException.ErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_bi_streams(
        it,
        FfiConverterULong.lower(`value`),_status)
}
    }

    // Trigger a change in the maximum number of unidirectional streams allowed to be concurrently open
    @Throws(IrohException::class) override fun `setMaxConcurrentUniStreams`(`value`: ULong )
    = 
    callWithHandle {
    uniffiRustCallWithError(IrohException.ErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_uni_streams(
        it,
        FfiConverterULong.lower(`value`),_status)
}
    }

    // Trigger a change in the connection's receive window.
    @Throws(IrohException::class) override fun `setReceiveWindow`(`value`: ULong )
    = 
    callWithHandle {
    uniffiRustCallWithError(IrohException.ErrorHandler) { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_set_receive_window(
        it,
        FfiConverterULong.lower(`value`),_status)
}
    }

    // The side of this connection, client or server
    override fun `side`(): Side {
        return FfiConverterTypeSide.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_side(
        it, _status)
        }
    })
    }

    // A stable identifier for this connection
    override fun `stableId`(): ULong {
        return FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_stable_id(
        it, _status)
        }
    })
    }

    // Statistics for this connection
    override fun `stats`(): ConnectionStats {
        return FfiConverterTypeConnectionStats.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_stats(
        it, _status)
        }
    })
    }

    // Register a callback for path events on this connection.
    override fun `watchPathEvents`(`callback`: PathEventCallback): WatchHandle {
        return FfiConverterTypeWatchHandle.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_watch_path_events(
        it,
        FfiConverterTypePathEventCallback.lower(`callback`),_status)
}
    })
    }

    // Register a callback for selected path changes on this connection.
    override fun `watchPaths`(`callback`: PathChangeCallback): WatchHandle {
        return FfiConverterTypeWatchHandle.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iroh_ffi_fn_method_connection_watch_paths(
        it,
        FfiConverterTypePathChangeCallback.lower(`callback`),_status)
}
    })
    }


    /**
     * A nested, not inner, class holding only the Long, so it keeps no reference to the
     * Connection. A cleaner action that reached the Connection would keep it reachable, and the
     * action would never run.
     */
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A zero handle comes from the NoHandle constructor and has nothing to free. That
            // constructor registers no cleaner, so this is a guard only.
            if (handle == 0L) {
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_connection(handle, status)
            }
        }
    }

    companion object
}
