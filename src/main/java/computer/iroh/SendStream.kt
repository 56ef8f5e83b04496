/*
 * Wraps a native send-stream handle so Kotlin code can call its methods as suspend functions and
 * free it exactly once. Each method borrows the stored handle through callWithHandle, which raises
 * a shared call counter, makes a cloned handle and starts a native call on it. uniffiRustCallAsync
 * then drives that call using the poll, complete and free callbacks, and turns the result into a
 * Kotlin value. The cleaner action frees the stored handle when the counter reaches zero, either
 * on destroy or when the object becomes unreachable.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Both real constructors register a cleaner, so a caller who never calls close or destroy still
 * has the native object freed once this instance becomes unreachable.
 */
public open class SendStream: Disposable, AutoCloseable, SendStreamInterface
{

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // UniffiCleanAction holds only the handle, so registering it does not keep this instance
        // reachable, and the cleaner can still run.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object: the clean action skips it, and uniffiCloneHandle
        // throws on it.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, and each call in progress adds 1. For example, a call
    // in progress makes it 2, destroy brings it to 1, and the end of the call brings it to 0,
    // which frees the handle.
    private val callCounter = AtomicLong(1)

    // Calling this a second time does nothing, because the flag lets only the first call remove
    // the owner's count.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Closing is destroy. A use block or try-with-resources therefore gives up this object's
    // count, and any calls still running keep the handle alive until they finish.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // The counter is held only while block runs, and block receives a cloned handle, not the
    // stored one. For the suspend methods below, the count is therefore released as soon as the
    // native call has been started, before its result is awaited.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has run and every call has finished, so the cleaner may already
            // have freed the handle.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops the increment at Long.MAX_VALUE so that c + 1 cannot wrap to a negative
            // number.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // If uniffiCloneHandle or block throws, the finally block still takes back the
            // increment, so the counter stays balanced.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs at most once per registration, either from destroy or from the cleaner after the
         * object is unreachable.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, there is nothing to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_sendstream(handle, status)
            }
        }
    }

    // Each call asks the native side for a new handle to the same stream, which is passed to one
    // method call.
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_sendstream(handle, status)
        }
    }

    // Results arrive as void futures, and the lift lambda maps them to Unit. Native errors are
    // converted by IrohException.ErrorHandler.
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    override suspend fun `finish`() {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_finish(
                uniffiHandle
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        { Unit },
        IrohException.ErrorHandler
    )
    }
    
    // The string comes back in a Rust buffer and is lifted by FfiConverterString. This method
    // declares no @Throws and passes UniffiNullRustCallStatusErrorHandler where the others pass
    // IrohException.ErrorHandler.
    override suspend fun `id`(): kotlin.String {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_id(
                uniffiHandle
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
    
    // The native side returns an i32, which FfiConverterInt lifts to a Kotlin Int.
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    override suspend fun `priority`(): kotlin.Int {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_priority(
                uniffiHandle
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_i32(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_i32(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_i32(future) },
        // lift function
        { FfiConverterInt.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    override suspend fun `reset`(`errorCode`: kotlin.ULong) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_reset(
                uniffiHandle,
                FfiConverterULong.lower(`errorCode`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        { Unit },
        IrohException.ErrorHandler
    )
    }
    
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    override suspend fun `setPriority`(`priority`: kotlin.Int) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_set_priority(
                uniffiHandle,
                FfiConverterInt.lower(`priority`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        { Unit },
        IrohException.ErrorHandler
    )
    }
    
    // The result is returned as a Rust buffer, and FfiConverterOptionalULong lifts it to either
    // null or a ULong value.
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    override suspend fun `stopped`(): kotlin.ULong? {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_stopped(
                uniffiHandle
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalULong.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    // The array is lowered into a native buffer for the call, and the u64 result is lifted to a
    // ULong.
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    override suspend fun `write`(`buf`: kotlin.ByteArray): kotlin.ULong {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_write(
                uniffiHandle,
                FfiConverterByteArray.lower(`buf`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
        // lift function
        { FfiConverterULong.lift(it) },
        // Error FFI converter
        IrohException.ErrorHandler,
    )
    }
    
    // Takes the same lowered buffer as write, but completes with no value, through the void poll,
    // complete and free functions.
    @Throws(IrohException::class, kotlin.coroutines.cancellation.CancellationException::class)
    override suspend fun `writeAll`(`buf`: kotlin.ByteArray) {
        return uniffiRustCallAsync(
        callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_iroh_ffi_fn_method_sendstream_write_all(
                uniffiHandle,
                FfiConverterByteArray.lower(`buf`),
            )
        },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
        { Unit },
        IrohException.ErrorHandler
    )
    }
    
    
    companion object
    
}
