/*
 * Implements the core of the native call protocol. It provides RustBuffer for byte payloads and a
 * call status that each synchronous native call fills and that is checked right after the call. It
 * also holds a handle map that turns Kotlin objects into Long keys and a loop that awaits native
 * futures from coroutines. uniffiRustCall creates a fresh status, runs the call, then throws if
 * the status reports an error. uniffiRustCallAsync polls a future until it is ready, suspending
 * between polls, then completes it and frees it on every exit path.
 */
package computer.iroh

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * JNA maps the fields in this order, which must match the native struct layout.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    /**
     * Views len bytes of native memory, so data must be non-null. The view is valid only until the
     * buffer is freed, and its byte order is set to big-endian every time to match the converters.
     */
    fun asByteBuffer(): ByteBuffer = data!!.getByteBuffer(0, len).order(ByteOrder.BIG_ENDIAN)

    companion object {
        internal fun alloc(size: Long): ByValue = uniffiRustCall { status -> UniffiLib.ffi_iroh_ffi_rustbuffer_alloc(size, status) }

        internal fun free(buf: ByValue) = uniffiRustCall { status -> UniffiLib.ffi_iroh_ffi_rustbuffer_free(buf, status) }
    }
}

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    /**
     * Code 0 is success, 1 is a declared error and 2 is an unexpected one.
     */
    fun isError() = code == UNIFFI_CALL_ERROR
    fun isPanic() = code == UNIFFI_CALL_UNEXPECTED_ERROR

    companion object {
        const val UNIFFI_CALL_ERROR: Byte = 1
        const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2
    }
}

class InternalException(message: String) : kotlin.Exception(message)

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * Used when a call declares no error type, so a CALL_ERROR is unexpected. The buffer is freed
     * and a generic InternalException is thrown.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    // The status is checked only after the call returns, so the return value is discarded when an
    // error is thrown.
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal fun <E : kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        throw InternalException(FfiConverterString.lift(status.error_buf))
    }
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    fun insert(obj: T): Long {
        // Handles start at 1 and only increase, so a removed handle is never issued again.
        val handle = counter.incrementAndGet()
        map[handle] = obj
        return handle
    }

    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}

internal const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()

internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

/**
 * Pending continuations, keyed by the Long passed as callback data to each poll.
 */
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // The entry is removed as it is resumed, so each poll can be answered once. A second
        // callback with the same data throws InternalException.
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

internal suspend fun <T, F, E : kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            // Any result other than POLL_READY means poll again, with a new continuation and a new
            // key.
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        // Runs on success, on an error status and on coroutine cancellation, so the future is
        // freed once in every case.
        freeFunc(rustFuture)
    }
}

interface Disposable {
    fun destroy()
}

/**
 * Marker argument that selects the constructors which adopt an existing handle.
 */
object UniffiWithHandle

object NoHandle

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object {
        fun create(): UniffiCleaner = JavaLangRefCleaner()
    }
}

private class JavaLangRefCleaner : UniffiCleaner {
    /**
     * A single java.lang.ref.Cleaner whose own thread runs the registered actions.
     */
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}

private class JavaLangRefCleanable(val cleanable: java.lang.ref.Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
