package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

import android.graphics.Bitmap
import kotlin.reflect.KType

/**
 * convert value to expected type.
 *
 * @param value value
 * @param expected expected type
 * @return converted value
 */
internal fun castToParamType(value: Any?, expected: KType): Any? {
    // Dispatch uses only the classifier, so any other target such as Long, Float or List throws;
    // nullability matters only when the value is null.
    return when (expected.classifier) {
        Boolean::class -> when (value) {
            // A null becomes false unless the parameter type is nullable.
            null -> if (expected.isMarkedNullable) null else false
            // boolean
            is Boolean -> value
            // number -> 0 is false, other is true
            is Number -> value.toDouble() != 0.0
            // string -> empty is false, other is true
            is String -> 0 < value.length
            // other is error
            else -> throw RuntimeException("unhandled type")
        }
        // Numbers truncate, e.g. 2.9 becomes 2; strings must be integer text, so "2.9" throws
        // NumberFormatException.
        Int::class -> when (value) {
            null -> if (expected.isMarkedNullable) null else 0
            // boolean -> true is 1, false is 0
            is Boolean -> if (value) 1 else 0
            // number
            is Number -> value.toInt()
            // string
            is String -> value.toInt()
            // other is error
            else -> throw RuntimeException("unhandled type")
        }
        Double::class -> when (value) {
            null -> if (expected.isMarkedNullable) null else 0.0
            // boolean -> true is 1.0, false is 0.0
            is Boolean -> if (value) 1.0 else 0.0
            // number
            is Number -> value.toDouble()
            // string
            is String -> value.toDouble()
            // other is error
            else -> throw RuntimeException("unhandled type")
        }
        // Null stays null even when the target type is not nullable; ByteArray and Bitmap behave
        // the same way.
        String::class -> when (value) {
            null -> null
            // string
            is String -> value
            // number
            is Number -> value.toString()
            // boolean
            is Boolean -> value.toString()
            // other is error
            else -> throw RuntimeException("unhandled type")
        }
        ByteArray::class -> when (value) {
            null -> null
            // string -> byte array of utf-8
            is String -> value.toByteArray()
            // byte[]
            is ByteArray -> value
            // other is error
            else -> throw RuntimeException("unhandled type")
        }
        Bitmap::class -> when (value) {
            null -> null
            // bitmap
            is Bitmap -> value
            // other is error
            else -> throw RuntimeException("unhandled type")
        }
        // unknown type is error
        else -> throw RuntimeException("unhandled type")
    }
}
