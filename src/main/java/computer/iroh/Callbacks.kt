/*
 * Lets Kotlin objects act as callbacks for the native library. Lowering a callback stores the
 * object in a handle map and passes only its Long key. Each converter's vtable holds JNA callbacks
 * that take such a key, look the object up, lift the argument buffer into Kotlin values and call
 * the matching method. Any Exception thrown by that method is caught and reported through the call
 * status, so it does not unwind into native code. The free entry removes the key, and after that
 * the same key no longer resolves.
 */
package computer.iroh

import com.sun.jna.Callback
import com.sun.jna.Structure
import java.nio.ByteBuffer

interface AddrChangeCallback {
    fun onChange(addr: EndpointAddr)
}

interface HomeRelayCallback {
    fun onChange(url: String?)
}

interface NetworkChangeCallback {
    fun onChange()
}

interface PathChangeCallback {
    fun onChange(paths: List<PathSnapshot>)
}

interface PathEventCallback {
    fun onEvent(event: String)
}

/**
 * Vtable entry for callback methods with no argument. The status is written only when the Kotlin
 * method throws.
 */
internal fun interface UniffiCallbackMethod0 : Callback {
    fun callback(handle: Long, uniffiCallStatus: UniffiRustCallStatus)
}

internal fun interface UniffiCallbackMethod1 : Callback {
    fun callback(handle: Long, arg: RustBuffer.ByValue, uniffiCallStatus: UniffiRustCallStatus)
}

internal fun interface UniffiCallbackFree : Callback {
    fun callback(handle: Long)
}

/**
 * JNA lays out fields in the listed order, so the method pointer comes first and the free pointer
 * second, as the native struct expects.
 */
@Structure.FieldOrder("method", "uniffiFree")
internal class UniffiCallbackVTable(@JvmField var method: Callback?, @JvmField var uniffiFree: Callback?) : Structure()

/**
 * Any Exception becomes code UNIFFI_CALL_UNEXPECTED_ERROR, with its toString lowered as a string
 * into error_buf. Throwables that are not Exceptions are not caught here.
 */
internal inline fun uniffiTraitInterfaceCall(uniffiCallStatus: UniffiRustCallStatus, call: () -> Unit) {
    try {
        call()
    } catch (e: Exception) {
        uniffiCallStatus.code = UniffiRustCallStatus.UNIFFI_CALL_UNEXPECTED_ERROR
        uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

abstract class FfiConverterCallbackInterface<CallbackInterface : Any> : FfiConverter<CallbackInterface, Long> {
    internal val handleMap = UniffiHandleMap<CallbackInterface>()
    internal abstract val vtable: UniffiCallbackVTable
    /**
     * Dropping the key releases the map's reference to the object. A second free with the same key
     * throws from UniffiHandleMap.remove.
     */
    internal val uniffiFree = UniffiCallbackFree { handleMap.remove(it) }

    override fun lift(value: Long) = handleMap.get(value)
    /**
     * Each lower inserts a new entry, so lowering the same object twice gives two keys, for
     * example 1 and then 2.
     */
    override fun lower(value: CallbackInterface) = handleMap.insert(value)
    override fun read(buf: ByteBuffer) = lift(buf.getLong())
    /**
     * Eight bytes, because the key is written as one big-endian Long.
     */
    override fun allocationSize(value: CallbackInterface) = 8L
    override fun write(value: CallbackInterface, buf: ByteBuffer) { buf.putLong(lower(value)) }
}

object FfiConverterTypeAddrChangeCallback : FfiConverterCallbackInterface<AddrChangeCallback>() {
    override val vtable = UniffiCallbackVTable(UniffiCallbackMethod1 { handle, arg, status ->
        uniffiTraitInterfaceCall(status) { lift(handle).onChange(FfiConverterTypeEndpointAddr.lift(arg)) }
    }, uniffiFree)
}

object FfiConverterTypeHomeRelayCallback : FfiConverterCallbackInterface<HomeRelayCallback>() {
    override val vtable = UniffiCallbackVTable(UniffiCallbackMethod1 { handle, arg, status ->
        uniffiTraitInterfaceCall(status) { lift(handle).onChange(FfiConverterOptionalString.lift(arg)) }
    }, uniffiFree)
}

object FfiConverterTypeNetworkChangeCallback : FfiConverterCallbackInterface<NetworkChangeCallback>() {
    override val vtable = UniffiCallbackVTable(UniffiCallbackMethod0 { handle, status ->
        uniffiTraitInterfaceCall(status) { lift(handle).onChange() }
    }, uniffiFree)
}

object FfiConverterTypePathChangeCallback : FfiConverterCallbackInterface<PathChangeCallback>() {
    override val vtable = UniffiCallbackVTable(UniffiCallbackMethod1 { handle, arg, status ->
        uniffiTraitInterfaceCall(status) { lift(handle).onChange(FfiConverterSequenceTypePathSnapshot.lift(arg)) }
    }, uniffiFree)
}

object FfiConverterTypePathEventCallback : FfiConverterCallbackInterface<PathEventCallback>() {
    override val vtable = UniffiCallbackVTable(UniffiCallbackMethod1 { handle, arg, status ->
        uniffiTraitInterfaceCall(status) { lift(handle).onEvent(FfiConverterString.lift(arg)) }
    }, uniffiFree)
}
