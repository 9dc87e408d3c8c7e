/*
 * Fixes, by exact value, how each marshaller converts host JSON and call results, and how
 * castToParamType fits an argument to a parameter type. ExternalServiceStub uses MarshallerV1 for
 * protocol version 1 and MarshallerV2 otherwise, and FunctionStore.invoke applies castToParamType
 * to every argument, so a changed expectation here changes what hosts send and receive.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common.castToParamType
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.MarshallerV1
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v2.MarshallerV2
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that calls rest on: V1 and V2 marshalling both ways and castToParamType. */
@RunWith(RobolectricTestRunner::class)
class MarshallingTest {
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun v1UnmarshallsPlainJson() {
        val v1 = MarshallerV1()
        assertEquals("true", v1.unmarshall(json("\"true\"")))
        assertEquals(true, v1.unmarshall(json("true")))
        assertEquals(7, v1.unmarshall(json("7")))
        // 3000000000 is beyond Int's 2147483647, so V1 gives a Double rather than a Long.
        assertEquals(3.0E9, v1.unmarshall(json("3000000000")))
        assertNull(v1.unmarshall(json("null")))
        assertEquals(mapOf("a" to 1), v1.unmarshall(json("""{"a":1}""")))
        assertNull(v1.unmarshall(json("[1]")))
    }

    @Test
    fun v1MarshallsAndFormatsResults() {
        val v1 = MarshallerV1()
        // A Unit result, from a function without one, reaches the host as the text null.
        assertEquals("null", v1.formatInvokeResult(v1.marshall(Unit)))
        assertEquals("\"a\\\"b\"", v1.formatInvokeResult(v1.marshall("a\"b")))
        assertEquals("2.5", v1.formatInvokeResult(v1.marshall(2.5)))
        // A JSONObject result comes out as empty text, and a byte array is refused outright.
        assertEquals("", v1.formatInvokeResult(v1.marshall(JSONObject().put("a", 1))))
        assertThrows(IllegalArgumentException::class.java) { v1.marshall(ByteArray(1)) }
    }

    @Test
    fun v2UnmarshallsTypedValues() {
        val v2 = MarshallerV2()
        fun typed(type: String, value: String) = v2.unmarshall(json("""{"type":"$type","value":$value}"""))
        assertEquals(5L, typed("integer", "5"))
        // A number with no fraction comes back as Long, so 3.0 gives 3L while 3.5 stays Double.
        assertEquals(3L, typed("number", "3.0"))
        assertEquals(3.5, typed("number", "3.5"))
        assertArrayEquals(byteArrayOf(1, 2), typed("binary", "\"AQI=\"") as ByteArray)
        assertNull(typed("string", "null"))
        // The type name json and a value without the type wrapper both throw.
        assertThrows(IllegalArgumentException::class.java) { typed("json", "\"{}\"") }
        assertThrows(IllegalArgumentException::class.java) { v2.unmarshall(JsonPrimitive(1)) }
    }

    @Test
    fun v2MarshallsWithTypeNames() {
        val v2 = MarshallerV2()
        assertEquals(json("""{"type":"integer","value":1}"""), v2.marshall(1))
        // Int is tagged integer but Long is tagged number, and Unit (void) is kept apart from
        // null.
        assertEquals(json("""{"type":"number","value":1}"""), v2.marshall(1L))
        assertEquals(json("""{"type":"void","value":null}"""), v2.marshall(Unit))
        assertEquals(json("""{"type":"null","value":null}"""), v2.marshall(null))
        assertEquals(json("""{"type":"binary","value":"AQI="}"""), v2.marshall(byteArrayOf(1, 2)))
        assertEquals("""{"type":"string","value":"x"}""", v2.formatInvokeResult(v2.marshall("x")))
    }

    @Test
    fun castToParamTypeConvertsAndRefuses() {
        assertEquals(true, castToParamType(2L, typeOf<Boolean>()))
        // Boolean coercion makes 2L true and empty text false, and null becomes false unless the
        // type is nullable.
        assertEquals(false, castToParamType("", typeOf<Boolean>()))
        assertEquals(false, castToParamType(null, typeOf<Boolean>()))
        assertNull(castToParamType(null, typeOf<Boolean?>()))
        // Int truncates 2.9 to 2 and takes true as 1, yet the text 2.9 throws, and Int 1 is not
        // widened to Long.
        assertEquals(2, castToParamType(2.9, typeOf<Int>()))
        assertEquals(1, castToParamType(true, typeOf<Int>()))
        assertEquals(4.0, castToParamType("4", typeOf<Double>()))
        assertEquals("3", castToParamType(3, typeOf<String>()))
        // A null String stays null although the type is non-null, and text becomes bytes by
        // encoding its characters, not by reading them as hex.
        assertNull(castToParamType(null, typeOf<String>()))
        assertArrayEquals("ab".toByteArray(), castToParamType("ab", typeOf<ByteArray>()) as ByteArray)
        assertThrows(NumberFormatException::class.java) { castToParamType("2.9", typeOf<Int>()) }
        assertThrows(RuntimeException::class.java) { castToParamType(1, typeOf<Long>()) }
        assertThrows(RuntimeException::class.java) { castToParamType(listOf(1), typeOf<Int>()) }
    }
}
