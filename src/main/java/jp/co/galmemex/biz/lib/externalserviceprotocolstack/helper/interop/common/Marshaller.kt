package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

import kotlinx.serialization.json.JsonElement

/**
 * Converts the values of a protocol version between their JSON form and objects.
 */
interface Marshaller {
    /**
     * @param jsonValue a value sent by the host
     * @return the value as an object
     */
    fun unmarshall(jsonValue: JsonElement): Any?

    /**
     * @param rawValue a value returned to the host
     * @return the value in JSON form
     */
    fun marshall(rawValue: Any?): JsonElement

    /**
     * @param invokeResult the marshalled result of a call
     * @return the text that the host receives
     */
    fun formatInvokeResult(invokeResult: JsonElement): String = invokeResult.toString()
}
