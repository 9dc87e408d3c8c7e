/*
 * Drives MainService through Host objects, one per bind, and checks the hello handshake, how each
 * protocol version encodes arguments and results, the error texts, and teardown. Every Host made
 * by host() is kept in hosts so the @After step unbinds it. A test that unbinds a host by hand
 * must empty that list first.
 */
package jp.co.galmemex.biz.util.rfid.zebra

import com.zebra.rfid.api3.RFIDReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Bind, hello, calls in each protocol version, getVersion, through MainService. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val hosts = mutableListOf<Host>()

    /**
     * params is the hello's parameter list as JSON text. The test below shows that a leading true
     * is what unlocks the intrinsic calls.
     */
    private fun host(version: Int, params: String = "[]") = Host(version, params).also { hosts.add(it) }

    @After
    fun unbind() = hosts.forEach { it.unbind() }

    @Test
    fun helloServesHighLevelApiAndIntrinsicOnlyWhenParamZeroIsTrue() {
        useDevices("reader RFD8500A 00:11 BLUETOOTH")
        // A host asking for version 5 is answered with protocol 3, the highest version these tests
        // use.
        assertEquals("""{"serviceName":"${MainService::class.java.name}","protocolVersion":3}""", host(5).hello.text)
        for ((params, intrinsic) in listOf("[true]" to true, "[true, 1]" to true, "[false]" to false,
                "[]" to false, "[1]" to false)) {
            val host = host(1, params)
            assertEquals("1.0.0", host.ok("getVersion")!!.trim('"'))
            // The params text is the failure message, so a failing case names itself. getVersion
            // works in every case; only intrinsic.getVersion depends on the flag.
            assertEquals(params, intrinsic, host.call("intrinsic.getVersion").ok)
        }
        // Version 0 is refused at hello.
        assertFalse(host(0).hello.ok)
    }

    @Test
    fun unbindDisposesTheReaderAndStopsEvents() {
        useDevices("reader RFD8500A 00:11 BLUETOOTH")
        val host = host(3)
        host.ok("connect")
        host.unbind()
        // Emptied so that the @After step does not unbind this host a second time.
        hosts.clear()
        host.events.clear()
        // After the host is unbound, a trigger press must bring no event to it.
        RFIDReader.simulateTrigger(true)
        host.idle(0)
        assertTrue(host.events.isEmpty())
        // A new host can still connect, so the unbind released the reader.
        host(3).ok("connect")
    }

    @Test
    fun protocolOneTakesPlainValuesAndFormatsResults() {
        useDevices("reader RFD8500A 00:11 BLUETOOTH")
        val host = host(1, "[true]")
        // Protocol 1 results are bare JSON: a string is quoted, void is null, and a float power
        // comes back as 20.0.
        assertEquals("\"1.0.0\"", host.ok("getVersion"))
        host.fails("ERR004: The reader is not connected.", "getBatteryLevel")
        assertEquals("null", host.ok("connect"))
        host.ok("setRadioPower", "[20]")
        assertEquals("20.0", host.ok("getRadioPower"))
        assertEquals("false", host.ok("intrinsic.setInventoryReportMode", "[\"1\", 0]"))
        // Data is hex. Six digits are a word and a half, so this write is refused.
        host.fails("'words' must be specified in words", "writeSingleTag", "[3, 0, \"ABCDEF\", \"00\"]")
        host.fails("function 'nothing' not found", "nothing")
        host.fails("missing argument 'wordCount' for 'startReadTag'", "startReadTag", "[3, 0]")
        // Plain values are parsed by the parameter's type, so 2.5 fails as an integer's input
        // string.
        host.fails("For input string: \"2.5\"", "setQValue", "[\"2.5\"]")
        assertEquals("0", host.ok("getLinkProfile"))
    }

    @Test
    fun protocolsTwoAndThreeTakeAndGiveTypedValues() {
        useDevices("reader RFD8500A 00:11 BLUETOOTH")
        for (version in 2..3) {
            val host = host(version, "[true]")
            // Versions 2 and 3 wrap each value, void included, as a type and value pair.
            assertEquals("""{"type":"string","value":"1.0.0"}""", host.ok("getVersion"))
            assertEquals("""{"type":"void","value":null}""", host.ok("connect"))
            // A number 4.0 is accepted for the integer Q value and reads back as integer 4.
            host.ok("setQValue", """[{"type":"number","value":4.0}]""")
            assertEquals("""{"type":"integer","value":4}""", host.ok("intrinsic.getQValue"))
            assertEquals("""{"type":"boolean","value":true}""",
                host.ok("setMask", """[{"type":"integer","value":1},{"type":"integer","value":32},""" +
                    """{"type":"integer","value":16},{"type":"string","value":"3074"}]"""))
            // An untyped 4 fails Kotlin's require with its default message.
            host.fails("Failed requirement.", "setQValue", "[4]")
            // Leaves the reader disconnected before the next version's host connects.
            host.ok("disconnect")
        }
    }

    @Test
    fun getVersionIsTheManifestsVersionName() {
        val app = RuntimeEnvironment.getApplication()
        val versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals("1.0.0", versionName)
        // getVersion must give the manifest's versionName, quoted as a protocol 1 string.
        assertEquals("\"$versionName\"", host(1).ok("getVersion"))
    }
}
