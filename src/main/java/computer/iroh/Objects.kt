/*
 * Wraps native objects that are referred to by Long handles, and frees each handle either by an
 * explicit destroy or close or by the cleaner after garbage collection. A call counter starts at 1
 * for the object itself. Each callWithHandle raises the counter while its block runs, and the
 * handle is freed when the counter reaches 0. So a destroy during an in-flight call delays the
 * free until that call ends. Each call hands the native side a freshly cloned handle, and the
 * async helper awaits futures that resolve to new Connection objects.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

abstract class UniffiHandleObject internal constructor(
    protected val handle: Long,
    private val cloneFunc: (Long, UniffiRustCallStatus) -> Long,
    freeFunc: (Long, UniffiRustCallStatus) -> Unit,
) : Disposable, AutoCloseable {
    /**
     * The action captures only the handle and the free function, not this wrapper, so the cleaner
     * can run it once the wrapper becomes unreachable.
     */
    protected val cleanable: UniffiCleaner.Cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle, freeFunc))

    private val wasDestroyed = AtomicBoolean(false)
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // compareAndSet lets only the first destroy drop the object's own count. Example: with no
        // call running the counter goes from 1 to 0 and the handle is freed now; during one call
        // it goes from 2 to 1, and the call's finally block frees the handle.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) {
            cleanable.clean()
        }
    }

    @Synchronized
    override fun close() = destroy()

    /**
     * The CAS loop refuses to start a call once the counter is 0, so no block runs after the free.
     * It also stops before the increment would overflow.
     */
    internal fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            // The block receives a cloned handle, never the stored handle itself.
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * Returns the handle that cloneFunc produces from this object's handle. A failing status makes
     * uniffiRustCall throw InternalException.
     */
    fun uniffiCloneHandle(): Long = uniffiRustCall { status -> cloneFunc(handle, status) }

    private class UniffiCleanAction(private val handle: Long, private val freeFunc: (Long, UniffiRustCallStatus) -> Unit) : Runnable {
        override fun run() = uniffiRustCall { status -> freeFunc(handle, status) }
    }
}

/**
 * Used by Incoming.accept and Connecting.connect to drive a u64 future, lift its result into a
 * Connection, and turn an error status into IrohException.
 */
private suspend fun uniffiConnectionFuture(future: Long): Connection = uniffiRustCallAsync(
    future,
    { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
    { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
    { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
    { FfiConverterTypeConnection.lift(it) },
    IrohException.ErrorHandler,
)

open class BiStream(withHandle: UniffiWithHandle, handle: Long) :
    UniffiHandleObject(handle, UniffiLib::uniffi_iroh_ffi_fn_clone_bistream, UniffiLib::uniffi_iroh_ffi_fn_free_bistream) {

    fun send(): SendStream = FfiConverterTypeSendStream.lift(
        callWithHandle { uniffiRustCall { status -> UniffiLib.uniffi_iroh_ffi_fn_method_bistream_send(it, status) } })

    fun recv(): RecvStream = FfiConverterTypeRecvStream.lift(
        callWithHandle { uniffiRustCall { status -> UniffiLib.uniffi_iroh_ffi_fn_method_bistream_recv(it, status) } })
}

open class RecvStream(withHandle: UniffiWithHandle, handle: Long) :
    UniffiHandleObject(handle, UniffiLib::uniffi_iroh_ffi_fn_clone_recvstream, UniffiLib::uniffi_iroh_ffi_fn_free_recvstream) {

    @Throws(IrohException::class)
    suspend fun readToEnd(sizeLimit: ULong): ByteArray = uniffiRustCallAsync(
        callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_read_to_end(it, FfiConverterULong.lower(sizeLimit)) },
        { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
        { FfiConverterByteArray.lift(it) },
        IrohException.ErrorHandler,
    )

    @Throws(IrohException::class)
    fun stop(errorCode: ULong) = callWithHandle {
        uniffiRustCallWithError(IrohException.ErrorHandler) { status ->
            UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_stop(it, FfiConverterULong.lower(errorCode), status)
        }
    }
}

open class Incoming(withHandle: UniffiWithHandle, handle: Long) :
    UniffiHandleObject(handle, UniffiLib::uniffi_iroh_ffi_fn_clone_incoming, UniffiLib::uniffi_iroh_ffi_fn_free_incoming) {

    @Throws(IrohException::class)
    suspend fun accept(): Connection = uniffiConnectionFuture(callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_incoming_accept(it) })
}

open class Connecting(withHandle: UniffiWithHandle, handle: Long) :
    UniffiHandleObject(handle, UniffiLib::uniffi_iroh_ffi_fn_clone_connecting, UniffiLib::uniffi_iroh_ffi_fn_free_connecting) {

    @Throws(IrohException::class)
    suspend fun connect(): Connection = uniffiConnectionFuture(callWithHandle { UniffiLib.uniffi_iroh_ffi_fn_method_connecting_connect(it) })
}

open class WatchHandle(withHandle: UniffiWithHandle, handle: Long) :
    UniffiHandleObject(handle, UniffiLib::uniffi_iroh_ffi_fn_clone_watchhandle, UniffiLib::uniffi_iroh_ffi_fn_free_watchhandle)
