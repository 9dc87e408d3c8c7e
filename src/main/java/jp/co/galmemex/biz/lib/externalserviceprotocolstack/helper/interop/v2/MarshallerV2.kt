package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.Marshaller
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every value is wrapped as an object with a "type" name and a "value".
 */
internal class MarshallerV2 : Marshaller {
    override fun unmarshall(jsonValue: JsonElement): Any? {
        // A malformed wrapper fails with IllegalArgumentException from require.
        require(jsonValue is JsonObject)
        val type = jsonValue["type"]
        require(type is JsonPrimitive)
        require(type.isString)
        val value = jsonValue["value"]
        // The value must be a primitive, so input typed "json" or "void" has no case here and
        // throws.
        require(value is JsonPrimitive)
        // For "string", "binary" and "image", a JSON null value gives null.
        return when (type.content) {
            "string" -> value.contentOrNull
            "binary" -> value.contentOrNull?.let { Base64.decode(it, Base64.DEFAULT) }
            "null" -> null
            "integer" -> value.long
            "number" -> {
                // convert to long when the value has no fraction
                val num = value.double
                // A whole number is narrowed to Long, e.g. 3.0 becomes 3L, while 3.5 stays a
                // Double.
                val lnum = num.toLong()
                when {
                    // convert to Long if there is no decimal
                    num == lnum.toDouble() -> lnum
                    // keep the original if other
                    else -> num
                }
            }
            "boolean" -> value.boolean
            "image" -> value.contentOrNull?.let { img ->
                with(Base64.decode(img, Base64.DEFAULT)) {
                    // BitmapFactory returns null when the bytes are not a decodable image.
                    BitmapFactory.decodeByteArray(this, 0, this.size)
                }
            }
            else -> throw IllegalArgumentException("Unknown param type '${type.content}'.")
        }
    }

    /**
     * generate the result JSON
     *
     * @param type type name
     * @param value return value
     * @return result JSON
     */
    private fun makeResult(type: String, value: Boolean): JsonObject = buildJsonObject {
        put("type", type)
        put("value", value)
    }

    /**
     * generate the result JSON
     *
     * @param type type name
     * @param value return value
     * @return result JSON
     */
    private fun makeResult(type: String, value: Number): JsonObject = buildJsonObject {
        put("type", type)
        put("value", value)
    }

    /**
     * generate the result JSON
     *
     * @param type type name
     * @param value return value
     * @return result JSON
     */
    private fun makeResult(type: String, value: String): JsonObject = buildJsonObject {
        put("type", type)
        put("value", value)
    }

    /**
     * generate the result JSON
     *
     * @param type type name
     * @param value return value
     * @return result JSON
     */
    private fun makeResult(type: String, value: JsonElement): JsonObject = buildJsonObject {
        // This overload lets Unit and null carry a JSON null value.
        put("type", type)
        put("value", value)
    }

    /**
     * The names do not follow Kotlin width. Int, Byte, Short and Char are "integer", but Long and
     * Float are "number".
     */
    override fun marshall(rawValue: Any?): JsonElement {
        return when (rawValue) {
            is Unit -> makeResult("void", JsonNull)
            // Unit and null are told apart only by their type names, "void" and "null".
            null -> makeResult("null", JsonNull)
            is Boolean -> makeResult("boolean", rawValue)
            is Int -> makeResult("integer", rawValue)
            is Double -> makeResult("number", rawValue)
            is ByteArray -> makeResult("binary", Base64.encodeToString(rawValue, Base64.NO_WRAP))
            is String -> makeResult("string", rawValue)
            is Char -> makeResult("integer", rawValue.code)
            is Bitmap -> with(ByteArrayOutputStream()) {
                // PNG is lossless, so the quality argument of 0 has no effect.
                if (!rawValue.compress(Bitmap.CompressFormat.PNG, 0, this)) {
                    throw IllegalArgumentException("cannot compress bitmap to png.")
                }
                // NO_WRAP keeps the Base64 text on one line.
                makeResult("image", Base64.encodeToString(this.toByteArray(), Base64.NO_WRAP))
            }
            is Byte -> makeResult("integer", rawValue)
            is Short -> makeResult("integer", rawValue)
            is Long -> makeResult("number", rawValue)
            is Float -> makeResult("number", rawValue)
            // json array
            is JSONArray -> makeResult("json", rawValue.toString())
            // json object
            is JSONObject -> makeResult("json", rawValue.toString())
            // json array
            is JsonArray -> makeResult("json", rawValue.toString())
            // json object
            is JsonObject -> makeResult("json", rawValue.toString())
            // unsupported types
            else -> throw IllegalArgumentException("Unknown type '${rawValue?.javaClass}'.")
        }
    }
}
