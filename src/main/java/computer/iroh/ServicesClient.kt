/*
 * Wraps a handle to a Rust-side services client and exposes its asynchronous operations as Kotlin
 * suspend functions. A call counter that starts at 1 keeps the native object alive: each method
 * call raises it around the native call, and destroy removes the initial count, so the native free
 * runs once no holder remains. Each method clones the handle, starts a Rust future with it, and
 * passes the poll, complete and free functions for that result type, a lift and an error handler
 * to uniffiRustCallAsync. The companion create builds a new instance from an endpoint and options.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class ServicesClient : Disposable, AutoCloseable, ServicesClientInterface {

    /**
     * Zero marks a fake object built with NoHandle; cloning rejects it and the clean action skips
     * it.
     */
    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * One count belongs to the object itself and each in-flight call adds one more; zero means the
     * native object has been released and any further call throws.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    constructor(
        @Suppress("UNUSED_PARAMETER")
        withHandle: UniffiWithHandle,
        handle: Long,
    ) {
        this.handle = handle
        // The clean action captures only the handle, so it can free the native object without
        // holding a reference to this wrapper.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any attempt to actually
     * use an object constructed this way will fail as there is no connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    /**
     * Gives each native call its own handle from the Rust side rather than passing this object's
     * handle directly.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_servicesclient(handle, status)
        }
    }

    override fun destroy() {
        // The compare-and-set removes the initial count only once, so two close calls take the
        // counter from 1 to 0 rather than to -1.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time
            if (this.callCounter.decrementAndGet() == 0L) {
                // If a call is still running, the counter stays above zero here, and the call's
                // own finally block performs the clean when it finishes.
                cleanable?.clean()
            }
        }
    }

    /**
     * Delegates to destroy, so the object can be used where an AutoCloseable is expected.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Raises the counter for the duration of block, so a concurrent destroy cannot free the handle
     * mid-call; for example, with one call running the counter is 2, destroy drops it to 1, and
     * the call's finally block drops it to 0 and cleans.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps c + 1 from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The clone happens while the counter is raised, so the handle is still valid between
            // the check above and this call.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Static nested class, so the cleanup action holds no reference to this object.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_servicesclient(handle, status)
            }
        }
    }

    
    @Throws(IrohException::class) @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun name(): kotlin.String? {
        // Only starting the future runs inside callWithHandle; the counter drops back before the
        // future is awaited, and the buffer result is lifted as an optional string.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_name(
                it,
                
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalString.lift(it) },
        // error handler
        IrohException.ErrorHandler,
        )
    }
    
    
    
    @Throws(IrohException::class) @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun ping() {
        // Uses the void variants of the future functions, and the lift discards the empty result
        // as Unit.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_ping(
                it,
                
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // error handler
        IrohException.ErrorHandler,
        )
    }
    
    
    
    @Throws(IrohException::class) @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun pushMetrics() {
        // Same void future handling as ping, with only the native method differing.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_push_metrics(
                it,
                
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // error handler
        IrohException.ErrorHandler,
        )
    }
    
    
    
    @Throws(IrohException::class) @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun setName(`name`: kotlin.String) {
        // The name is lowered to its FFI form before the future starts, and the void result is
        // lifted as Unit.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_set_name(
                it,
                FfiConverterString.lower(`name`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // error handler
        IrohException.ErrorHandler,
        )
    }
    
    
    
    @Throws(IrohException::class) @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun submitNetworkDiagnostics(`send`: kotlin.Boolean): DiagnosticsSummary {
        // The flag is lowered as a boolean, and the returned buffer is lifted into a
        // DiagnosticsSummary.
        return uniffiRustCallAsync(
        callWithHandle {
            UniffiLib.uniffi_iroh_ffi_fn_method_servicesclient_submit_network_diagnostics(
                it,
                FfiConverterBoolean.lower(`send`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterTypeDiagnosticsSummary.lift(it) },
        // error handler
        IrohException.ErrorHandler,
        )
    }
    
    

    companion object {
        @Throws(IrohException::class)
        suspend fun create(endpoint: Endpoint, options: ServicesOptions): ServicesClient {
            // No existing handle is involved, so callWithHandle is not used; the u64 result is the
            // new native handle, and lifting it produces the wrapper.
            return uniffiRustCallAsync(
            UniffiLib.uniffi_iroh_ffi_fn_constructor_servicesclient_create(FfiConverterTypeEndpoint.lower(endpoint),FfiConverterTypeServicesOptions.lower(options),),
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeServicesClient.lift(it) },
            // error handler
            IrohException.ErrorHandler,
            )
        }
    }
    
}
