package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.Marshaller
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * type conversion for external service V1
 */
internal class MarshallerV1 : Marshaller {
    /**
     * unmarshall value sent to external service to object
     *
     * @param jsonValue json string sent to external service
     * @return value for object
     */
    override fun unmarshall(jsonValue: JsonElement): Any? {
        // Arrays reach the last branch and unmarshall to null.
        return when (jsonValue) {
            is JsonPrimitive -> {
                // Order matters. isString comes first so "true" or "1" inside quotes stay strings.
                // JsonNull must come before the fallback, which would throw on it. A value outside
                // the Int range or with a fraction gives a Double, e.g. 3000000000 becomes 3.0E9
                // and 1.0 becomes 1.0.
                when {
                    // string
                    jsonValue.isString -> jsonValue.content
                    // null
                    jsonValue is JsonNull -> null
                    // boolean
                    jsonValue.booleanOrNull != null -> jsonValue.boolean
                    // integer
                    jsonValue.intOrNull != null -> jsonValue.int
                    // number
                    else -> jsonValue.double
                }
            }
            // object
            is JsonObject ->
                jsonValue.asSequence()
                    .map { e -> Pair(e.key, unmarshall(e.value)) }
                    .toMap()
            // unknown
            else -> null
        }
    }

    /**
     * marshall except of String to String for external service.
     *
     * @param rawValue value string
     * @return value string for external service.
     */
    override fun marshall(rawValue: Any?): JsonElement {
        // Unit and null both marshall to JSON null.
        return when (rawValue) {
            // null
            is Unit -> JsonNull
            null -> JsonNull
            // boolean
            is Boolean -> JsonPrimitive(rawValue)
            // number
            is Number -> JsonPrimitive(rawValue)
            // string
            is String -> JsonPrimitive(rawValue)
            // json array
            is JSONArray -> Json.parseToJsonElement(rawValue.toString()) as JsonArray
            // json object
            is JSONObject -> Json.parseToJsonElement(rawValue.toString()) as JsonObject
            // unsupported types
            else -> throw IllegalArgumentException("unhandled type '${rawValue.javaClass}'")
        }
    }

    /**
     * format returned value of invoke function. string value as "xxxx" and others.
     *
     * @param invokeResult returned value of invoke function
     * @return formatted string
     */
    override fun formatInvokeResult(invokeResult: JsonElement): String {
        // Objects always format to an empty string.
        return when (invokeResult) {
            // object
            is JsonObject -> ""
            // array
            is JsonArray -> invokeResult.toString()
            // other primitive
            is JsonPrimitive -> {
                // JsonNull is a non-string primitive, so it formats as bare null, as numbers and
                // booleans do.
                if (!invokeResult.isString) {
                    invokeResult.content
                } else {
                    // Strings are quoted and escaped, e.g. a"b becomes "a\"b".
                    JSONObject.quote(invokeResult.content)
                }
            }
            // unsupported values
            else -> throw IllegalStateException()
        }
    }
}
