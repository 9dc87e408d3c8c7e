package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.FunctionStore
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.Marshaller
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.MarshallerV1
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2.MarshallerV2
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.json.JSONArray
import org.json.JSONObject

/**
 * The binder that the host binds to.
 *
 * The host says hello (TRANSACTION_HELLO: its protocol version, its params as JSON array text and
 * its callback binder) and then calls functions by name (TRANSACTION_INVOKE: the name and the
 * arguments as JSON array text). Each reply is a status, STATUS_OK or STATUS_ERROR, and a text: the
 * result, or the error's message. Events (CALLBACK_EVENT: name and JSON object text) and reverse
 * invokes (CALLBACK_REVERSE_INVOKE: name and JSON object text, answered like a call) go to the
 * callback binder.
 */
class ExternalServiceStub private constructor(
    val context: Context,
    private val serviceName: String,
    private val onHandshakingListener: (() -> Unit)?
) : Binder() {
    companion object {
        private const val TAG = "ExternalServiceStub"
        const val TRANSACTION_HELLO = FIRST_CALL_TRANSACTION
        const val TRANSACTION_INVOKE = FIRST_CALL_TRANSACTION + 1
        const val CALLBACK_EVENT = FIRST_CALL_TRANSACTION
        const val CALLBACK_REVERSE_INVOKE = FIRST_CALL_TRANSACTION + 1
        const val STATUS_OK = 0
        const val STATUS_ERROR = 1
        const val MAX_PROTOCOL_VERSION = 3
        const val REVERSE_INVOKE_SUPPORT_VERSION = 3
    }

    class Builder(private val context: Context) {
        private var serviceName = ""
        private var onHandshakingListener: (() -> Unit)? = null

        fun setServiceName(name: String) = apply { serviceName = name }

        fun setOnHandshakingListener(listener: () -> Unit) = apply { onHandshakingListener = listener }

        fun build() = ExternalServiceStub(context, serviceName, onHandshakingListener)
    }

    val functionStore = FunctionStore()

    /** The params of the host's hello. */
    var helloParams: JSONArray? = null
        private set

    /** The protocol version agreed in the hello: the host's, at most MAX_PROTOCOL_VERSION. */
    var usingProtocolVersion = 0
        private set

    @Volatile
    private var callback: IBinder? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val result = when (code) {
            TRANSACTION_HELLO -> runCatching { hello(data.readInt(), data.readString(), data.readStrongBinder()) }
            TRANSACTION_INVOKE -> runCatching { invoke(data.readString()!!, data.readString()) }
            else -> return super.onTransact(code, data, reply, flags)
        }
        result.exceptionOrNull()?.let { Log.w(TAG, "call failed", it) }
        reply?.writeInt(if (result.isSuccess) STATUS_OK else STATUS_ERROR)
        reply?.writeString(result.getOrElse { it.message ?: it.toString() })
        return true
    }

    private fun hello(version: Int, params: String?, host: IBinder?): String {
        require(version >= 1) { "protocol version $version is not supported" }
        usingProtocolVersion = minOf(version, MAX_PROTOCOL_VERSION)
        helloParams = params?.let { JSONArray(it) }
        callback = host
        onHandshakingListener?.invoke()
        return JSONObject().put("serviceName", serviceName).put("protocolVersion", usingProtocolVersion).toString()
    }

    private fun invoke(name: String, argsJson: String?): String {
        val marshaller: Marshaller = if (usingProtocolVersion == 1) MarshallerV1() else MarshallerV2()
        val args = Json.parseToJsonElement(argsJson ?: "[]").jsonArray.map { marshaller.unmarshall(it) }
        return marshaller.formatInvokeResult(marshaller.marshall(functionStore.invoke(name, args)))
    }

    fun postEvent(name: String, args: Map<String, Any?>) = postEvent(EventInfo(name, JSONObject(args).toString()))

    /** Sends an event to the host; before the hello and after dispose it is dropped. */
    fun postEvent(event: EventInfo) {
        val host = callback ?: return
        transact(host, CALLBACK_EVENT, event.name, event.argsJson, FLAG_ONEWAY)
    }

    /**
     * Asks the host to act and waits for its answer.
     *
     * @return the host's answer
     * @throws IllegalStateException below protocol version 3, without a host, or when the host fails
     */
    fun reverseInvoke(name: String, args: Map<String, Any?>): String? {
        check(usingProtocolVersion >= REVERSE_INVOKE_SUPPORT_VERSION) { "reverse invoke needs protocol version $REVERSE_INVOKE_SUPPORT_VERSION" }
        val host = checkNotNull(callback) { "no host to invoke" }
        return transact(host, CALLBACK_REVERSE_INVOKE, name, JSONObject(args).toString(), 0)
    }

    private fun transact(host: IBinder, code: Int, name: String, argsJson: String, flags: Int): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeString(name)
            data.writeString(argsJson)
            host.transact(code, data, reply, flags)
            if (flags == FLAG_ONEWAY) return null
            val status = reply.readInt()
            val text = reply.readString()
            check(status == STATUS_OK) { text ?: "host failed" }
            return text
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /** Stops events and reverse invokes to the host. */
    fun dispose() {
        callback = null
    }
}
