/*
 * Binds the native library through JNA direct mapping and installs the callback vtables once, when
 * the object is first used. The external functions fall into groups: buffer allocation, future
 * polling, handle clone and free, constructors, object methods and vtable setup. Synchronous
 * entries take a UniffiRustCallStatus as their last argument, which uniffiRustCall or
 * uniffiRustCallWithError checks. Asynchronous entries take no status and return a Long future,
 * whose outcome is read later through the matching complete function. Kotlin types narrow at this
 * boundary: booleans become Byte, unsigned numbers become Long and structured values become
 * RustBuffer.ByValue.
 */
package computer.iroh

import com.sun.jna.Native

@Suppress("FunctionName")
internal object UniffiLib {
    /**
     * Property initializers and init blocks run in source order, so the cleaner exists before the
     * library is registered. Every UniffiHandleObject registers its free action with it.
     */
    val CLEANER = UniffiCleaner.create()

    init {
        // Direct mapping binds each external function below to the native symbol of the same name
        // in the library loaded as "iroh_ffi". @JvmStatic makes them static methods, as direct
        // mapping requires. Registration must happen before any of them is called, including the
        // vtable calls that follow.
        Native.register(UniffiLib::class.java, "iroh_ffi")
        // JNA keeps a callback's function pointer usable only while its Java Callback object stays
        // reachable. These vtables live in fields of singleton converter objects, so they remain
        // reachable.
        uniffi_iroh_ffi_fn_init_callback_vtable_addrchangecallback(FfiConverterTypeAddrChangeCallback.vtable)
        uniffi_iroh_ffi_fn_init_callback_vtable_homerelaycallback(FfiConverterTypeHomeRelayCallback.vtable)
        uniffi_iroh_ffi_fn_init_callback_vtable_networkchangecallback(FfiConverterTypeNetworkChangeCallback.vtable)
        uniffi_iroh_ffi_fn_init_callback_vtable_pathchangecallback(FfiConverterTypePathChangeCallback.vtable)
        uniffi_iroh_ffi_fn_init_callback_vtable_patheventcallback(FfiConverterTypePathEventCallback.vtable)
    }

    /**
     * The buffer pair behind RustBuffer.alloc and RustBuffer.free; both report failure through the
     * status.
     */
    @JvmStatic external fun ffi_iroh_ffi_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun ffi_iroh_ffi_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Each future result type has a poll, complete and free triple with the same suffix, and
     * uniffiRustCallAsync must be given the triple that matches the future's result type. The u64
     * group is used for handle results, as in uniffiConnectionFuture.
     */
    @JvmStatic external fun ffi_iroh_ffi_rust_future_poll_u64(future: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    @JvmStatic external fun ffi_iroh_ffi_rust_future_complete_u64(future: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun ffi_iroh_ffi_rust_future_free_u64(future: Long)
    /**
     * The void complete function returns nothing and only reports through the status.
     */
    @JvmStatic external fun ffi_iroh_ffi_rust_future_poll_void(future: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    @JvmStatic external fun ffi_iroh_ffi_rust_future_complete_void(future: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun ffi_iroh_ffi_rust_future_free_void(future: Long)
    /**
     * rust_buffer futures complete with a buffer that the caller lifts, which also frees it, as
     * RecvStream.readToEnd does through FfiConverterByteArray.
     */
    @JvmStatic external fun ffi_iroh_ffi_rust_future_poll_rust_buffer(future: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    @JvmStatic external fun ffi_iroh_ffi_rust_future_complete_rust_buffer(future: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun ffi_iroh_ffi_rust_future_free_rust_buffer(future: Long)
    /**
     * i8 results come back as a JVM Byte.
     */
    @JvmStatic external fun ffi_iroh_ffi_rust_future_poll_i8(future: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    @JvmStatic external fun ffi_iroh_ffi_rust_future_complete_i8(future: Long, uniffi_out_err: UniffiRustCallStatus): Byte
    @JvmStatic external fun ffi_iroh_ffi_rust_future_free_i8(future: Long)
    /**
     * i32 results come back as an Int.
     */
    @JvmStatic external fun ffi_iroh_ffi_rust_future_poll_i32(future: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long)
    @JvmStatic external fun ffi_iroh_ffi_rust_future_complete_i32(future: Long, uniffi_out_err: UniffiRustCallStatus): Int
    @JvmStatic external fun ffi_iroh_ffi_rust_future_free_i32(future: Long)

    /**
     * One clone and free pair per object type, both with a status. UniffiHandleObject clones
     * before each call through callWithHandle and frees from its cleaner action.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_connection(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_connection(handle: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_endpoint(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_endpoint(handle: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_sendstream(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_sendstream(handle: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_servicesclient(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_servicesclient(handle: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_bistream(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_bistream(handle: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_recvstream(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_recvstream(handle: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_incoming(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_incoming(handle: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_connecting(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_connecting(handle: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_clone_watchhandle(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_free_watchhandle(handle: Long, uniffi_out_err: UniffiRustCallStatus)

    /**
     * Constructors take no call status and return a Long, like the asynchronous method entries.
     * Their options arrive as a lowered RustBuffer.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_constructor_endpoint_bind(options: RustBuffer.ByValue): Long
    /**
     * endpoint is passed as a Long handle, which is the form FfiConverterObject lowers objects to.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_constructor_servicesclient_create(endpoint: Long, options: RustBuffer.ByValue): Long

    /**
     * Endpoint methods. Strings, records and lists are passed as RustBuffers and the receiver as
     * its handle.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_accept_next(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_add_external_addr(handle: Long, addr: RustBuffer.ByValue): Long
    /**
     * Entries that take a status return their value at once. Structured results such as an address
     * or a socket list come back in a RustBuffer to be lifted.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_addr(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_bound_sockets(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_close(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_connect(handle: Long, addr: RustBuffer.ByValue, alpn: RustBuffer.ByValue): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_connect_pending(handle: Long, addr: RustBuffer.ByValue, alpn: RustBuffer.ByValue): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_id(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_insert_relay(handle: Long, config: RustBuffer.ByValue): Long
    /**
     * A Byte that FfiConverterBoolean lifts, so any nonzero value means true.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_is_closed(handle: Long, uniffi_out_err: UniffiRustCallStatus): Byte
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_online(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_remote_addr(handle: Long, id: RustBuffer.ByValue): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_remove_external_addr(handle: Long, addr: RustBuffer.ByValue): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_remove_relay(handle: Long, url: RustBuffer.ByValue): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_secret_key(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_set_alpns(handle: Long, alpns: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_stats(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * callback is a Long key produced by lowering through a callback converter's handle map. The
     * vtable method later looks the object up by that key.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_watch_addr(handle: Long, callback: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_watch_home_relay(handle: Long, callback: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_endpoint_watch_network_change(handle: Long, callback: Long, uniffi_out_err: UniffiRustCallStatus): Long

    /**
     * Connection methods follow the same split. Stream accept and open, closed, read_datagram and
     * send_datagram_wait take no status and return a Long; the rest take a status and answer at
     * once.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_accept_bi(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_accept_uni(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_alpn(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * errorCode goes across as a plain Long and reason as a byte buffer.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_close(handle: Long, errorCode: Long, reason: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_close_reason(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_closed(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_datagram_send_buffer_space(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    /**
     * Optional results such as this one and rtt arrive as a RustBuffer, the form
     * FfiConverterOptional reads with its leading tag byte.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_max_datagram_size(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_open_bi(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_open_uni(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_paths(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_read_datagram(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_remote_id(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_rtt(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_send_datagram(handle: Long, data: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_send_datagram_wait(handle: Long, data: RustBuffer.ByValue): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_bi_streams(handle: Long, value: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_set_max_concurrent_uni_streams(handle: Long, value: Long, uniffi_out_err: UniffiRustCallStatus)
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_set_receive_window(handle: Long, value: Long, uniffi_out_err: UniffiRustCallStatus)
    /**
     * Side arrives in a RustBuffer that holds its 1-based Int, which FfiConverterTypeSide decodes.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_side(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_stable_id(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_stats(handle: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_watch_path_events(handle: Long, callback: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connection_watch_paths(handle: Long, callback: Long, uniffi_out_err: UniffiRustCallStatus): Long

    /**
     * Every send stream entry takes no status and returns a Long, including id and priority.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_sendstream_finish(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_sendstream_id(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_sendstream_priority(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_sendstream_reset(handle: Long, errorCode: Long): Long
    /**
     * priority is the only Int argument in the send stream group.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_sendstream_set_priority(handle: Long, priority: Int): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_sendstream_stopped(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_sendstream_write(handle: Long, buf: RustBuffer.ByValue): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_sendstream_write_all(handle: Long, buf: RustBuffer.ByValue): Long

    /**
     * Services client entries also take no status and return a Long.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_servicesclient_name(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_servicesclient_ping(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_servicesclient_push_metrics(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_servicesclient_set_name(handle: Long, name: RustBuffer.ByValue): Long
    /**
     * send is a Boolean lowered to a Byte.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_servicesclient_submit_network_diagnostics(handle: Long, send: Byte): Long

    /**
     * These two answer synchronously with handles that BiStream lifts into SendStream and
     * RecvStream.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_bistream_send(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_bistream_recv(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    /**
     * sizeLimit is a ULong lowered to a Long, and the future completes with a buffer.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_recvstream_read_to_end(handle: Long, sizeLimit: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_recvstream_stop(handle: Long, errorCode: Long, uniffi_out_err: UniffiRustCallStatus)
    /**
     * Both return the u64 futures that uniffiConnectionFuture drives to a Connection.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_incoming_accept(handle: Long): Long
    @JvmStatic external fun uniffi_iroh_ffi_fn_method_connecting_connect(handle: Long): Long

    /**
     * Each of these is called once, from init, with the vtable held by the matching callback
     * converter object.
     */
    @JvmStatic external fun uniffi_iroh_ffi_fn_init_callback_vtable_addrchangecallback(vtable: UniffiCallbackVTable)
    @JvmStatic external fun uniffi_iroh_ffi_fn_init_callback_vtable_homerelaycallback(vtable: UniffiCallbackVTable)
    @JvmStatic external fun uniffi_iroh_ffi_fn_init_callback_vtable_networkchangecallback(vtable: UniffiCallbackVTable)
    @JvmStatic external fun uniffi_iroh_ffi_fn_init_callback_vtable_pathchangecallback(vtable: UniffiCallbackVTable)
    @JvmStatic external fun uniffi_iroh_ffi_fn_init_callback_vtable_patheventcallback(vtable: UniffiCallbackVTable)
}
