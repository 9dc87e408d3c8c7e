/*
 * Checks the reader features end to end: calls go through Host into MainService, down to
 * ZebraReaderConnection and the reader whose devices each test sets with useDevices. Results
 * arrive in two ways: as call replies, and as named events (DeviceStateChanged, ReadTag,
 * TriggerChanged) gathered in Host.events. take returns one kind of event and clears all of them,
 * so a test clears events just before the step it checks. Every Host is kept in hosts and unbound
 * after each test.
 */
package jp.co.galmemex.biz.util.rfid.zebra

import android.os.Looper
import com.zebra.rfid.api3.ENUM_TRANSPORT
import com.zebra.rfid.api3.RFIDReader
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE
import jp.co.galmemex.biz.util.rfid.tag.Tag
import jp.co.galmemex.biz.util.rfid.zebra.reader.ZebraReaderConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Connection, tag access, masks, radio settings, buzzer, battery and trigger: HighLevelApi down to
 * the reader stand-in, through MainService.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val hosts = mutableListOf<Host>()

    /**
     * Sets up one reader with battery 73 and two tags, in this order. SGTIN has kill, access, TID
     * and user words and RSSI -48.5. OTHER has user word 12345678 and RSSI -61 but no passwords or
     * TID. The tests below rely on this order and these values.
     */
    private fun connected(version: Int = 1, reader: String = "RFD8500A"): Host {
        useDevices("reader $reader 84:C6:92:00:00:01 BLUETOOTH", "battery 73",
            "tag $SGTIN kill=11223344 access=12345678 tid=E2801160 user=00000000 rssi=-48.5",
            "tag $OTHER user=12345678 rssi=-61")
        // Connects before returning, so the connect's DeviceStateChanged events are already in
        // events.
        return Host(version).also { hosts.add(it); it.ok("connect") }
    }

    /** @return the events of this name since the last take, and forgets them */
    private fun Host.take(name: String): List<JSONObject> =
        events.filter { it.first == name }.map { it.second }.also { events.clear() }

    /**
     * Runs one inventory and returns the EPCs read, in order, clearing all events.
     */
    private fun Host.inventory() = ok("inventoryTag").let { take("ReadTag").map { it.getString("epc") } }

    @After
    fun unbind() = hosts.forEach { it.unbind() }

    @Test
    fun connectReportsStatesAndGuardsCalls() {
        val host = connected(version = 3)
        // A connect reports Finding, then Connected.
        assertEquals(listOf("Finding", "Connected"), host.take("DeviceStateChanged").map { it.getString("state") })
        host.fails("ERR001: The reader is already connected.", "connect")
        host.ok("disconnect")
        assertEquals("Disconnected", host.take("DeviceStateChanged").single().getString("state"))
        // Calls that need a reader fail with ERR004 once disconnected, and connect works again
        // afterwards.
        host.fails("ERR004: The reader is not connected.", "inventoryTag")
        host.ok("connect")
    }

    @Test
    fun connectFailsWithoutReaderOrPermissions() {
        // A device list with a tag but no reader gives ERR003.
        useDevices("tag $SGTIN")
        val host = Host(1).also { hosts.add(it) }
        host.fails("ERR003: No reader could be connected.", "connect")
        useDevices("reader RFD8500A 00:01 BLUETOOTH")
        // With one reader listed, connect with argument 2 finds none, while argument 1 connects
        // it.
        host.fails("ERR003: No reader could be connected.", "connect", "[2]")
        host.ok("connect", "[1]")
    }

    @Test
    fun connectIsRefusedWithoutPermissions() {
        useDevices("reader RFD8500A 00:01 BLUETOOTH")
        for (version in listOf(1, 3)) {
            // grant = false withholds the permissions, and connect is refused with ERR901 in
            // protocols 1 and 3 alike.
            val refused = Host(version, grant = false).also { hosts.add(it) }
            refused.fails("ERR901: The permissions needed were not granted.", "connect")
        }
    }

    @Test
    fun lostReaderIsReportedDisconnected() {
        val host = connected()
        host.events.clear()
        // Losing the link reports a single Disconnected and leaves the host disconnected, so a new
        // connect succeeds.
        RFIDReader.simulateConnectionLoss()
        host.idle(0)
        assertEquals("Disconnected", host.take("DeviceStateChanged").single().getString("state"))
        host.fails("ERR004: The reader is not connected.", "getBatteryLevel")
        host.ok("connect")
    }

    @Test
    fun tagsReadJustBeforeTheReaderIsLostAreDelivered() {
        useDevices("reader MC3300R 00:01 BLUETOOTH", "tag $OTHER")
        val epcs = mutableListOf<String>()
        val listener = object : OnScanStateChangedListener, OnReaderStateChangedListener {
            override fun onTagScanned(serial: String, tag: Tag?, data: String?, rssi: Float) { epcs.add(serial) }
            override fun onReadBarcode(barcode_type: Int, data: ByteArray?) {}
            override fun onScannerEvent(data: String?) {}
            override fun onScanTriggerStateChanged(isPull: Boolean) {}
            override fun onReaderStateChanged(state: RFID_DEVICE_STATE) {}
        }
        // Built directly on ZebraReaderConnection, with one listener in both roles, to see tag
        // delivery without MainService.
        val connection = ZebraReaderConnection(RuntimeEnvironment.getApplication(), ENUM_TRANSPORT.ALL, listener, listener)
        connection.startInventoryTag()
        RFIDReader.simulateConnectionLoss()
        // Robolectric runs the main looper's queued work here. OTHER must arrive exactly once,
        // even though the reader was lost right after the inventory began.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(OTHER), epcs)
    }

    @Test
    fun inventoryReportsTagsDecodedAndOnce() {
        val host = connected()
        host.events.clear()
        host.ok("inventoryTag")
        val tags = host.take("ReadTag")
        // Tags come in device-list order, and OTHER's RSSI of -61 passes through unchanged.
        assertEquals(listOf(SGTIN, OTHER), tags.map { it.getString("epc") })
        assertEquals(-61.0, tags[1].getDouble("rssi"), 0.0)
        // Without setTagDecode, no SGTIN fields are added.
        assertFalse(tags[0].has("companyprefix"))
        host.ok("setTagDecode", "[true]")
        host.ok("setDecodeTagEPC", "[61441]")
        host.ok("inventoryTag")
        val decoded = host.take("ReadTag")
        // The SGTIN EPC decodes to filter 3, partition 5, company prefix 0614141, item reference
        // 812345 and serial 6789.
        assertEquals(listOf(3, 5, "0614141", "812345", 6789),
            listOf("filter", "partition", "companyprefix", "itemreference", "serial").map { decoded[0].get(it) })
        // decodedata is the EPC bytes as text, with unprintable ones shown as X: 0x30 gives 0,
        // 0x74 gives t, and 0xF7 gives X.
        assertEquals("0t%{XXN@XXXX", decoded[0].getString("decodedata"))
        // OTHER is not SGTIN-96, so it gets no decoded fields.
        assertFalse(decoded[1].has("companyprefix"))
        host.ok("setTagAccessOnce", "[true]")
        assertEquals("true", host.ok("isTagAccessOnce"))
        host.ok("clearAccessTagList")
        // With access-once on, a tag is reported once until the access list is cleared: 2 tags,
        // then 0, then 2 again.
        assertEquals(2, host.inventory().size)
        assertEquals(0, host.inventory().size)
        host.ok("clearAccessTagList")
        assertEquals(2, host.inventory().size)
    }

    @Test
    fun startReadTagReportsTheWordsRead() {
        val host = connected()
        host.events.clear()
        host.ok("startReadTag", "[2, 0, 2]")
        // Bank 2, word 0, two words reads SGTIN's TID. OTHER, given no TID, is not reported.
        assertEquals(listOf("$SGTIN E2801160"), host.take("ReadTag").map { it.getString("epc") + " " + it.getString("data") })
        // Count 0 reads the whole user bank. With password 0x12345678, only SGTIN, whose access
        // password that is, answers.
        host.ok("startReadTag", "[3, 0, 0, ${0x12345678}]")
        assertEquals(listOf("00000000"), host.take("ReadTag").map { it.getString("data") })
        host.ok("stopAccessTag")
        // Bank 4 does not exist, which is a range error rather than an access error.
        host.fails("ERR005: A parameter is out of range.", "startReadTag", "[4, 0, 1]")
    }

    @Test
    fun writeChangesTagMemory() {
        val host = connected()
        // Writes word abcd at user word 1 of SGTIN with no password. It reads back as 0000ABCD.
        host.ok("writeSingleTag", "[3, 1, \"abcd\", \"$SGTIN\"]")
        // Rewrites the EPC from word 2 of bank 1 with the access password, so SGTIN no longer
        // names any tag.
        host.ok("writeSingleTag", "[1, 2, \"3000000000000000000000AA\", \"$SGTIN\", ${0x12345678}]")
        host.events.clear()
        host.ok("startReadTag", "[3, 0, 2]")
        assertEquals(listOf("3000000000000000000000AA 0000ABCD", "$OTHER 12345678"),
            host.take("ReadTag").map { it.getString("epc") + " " + it.getString("data") })
        // Failures at the tag give ERR007 in three cases: the old EPC matches no tag, password 1
        // is wrong for OTHER, and word 4 lies past OTHER's two user words.
        host.fails("ERR007: The tag could not be accessed.", "writeSingleTag", "[3, 0, \"0000\", \"$SGTIN\"]")
        host.fails("ERR007: The tag could not be accessed.", "writeSingleTag", "[3, 0, \"0000\", \"$OTHER\", 1]")
        host.fails("ERR007: The tag could not be accessed.", "writeSingleTag", "[3, 4, \"0000\", \"$OTHER\"]")
    }

    @Test
    fun lockAndKillNeedTheirPasswords() {
        val host = connected()
        val access = 0x12345678
        // Locking needs the access password.
        host.fails("ERR007: The tag could not be accessed.", "lockSingleTag", "[${0x40}, 1, \"$SGTIN\"]")
        host.ok("lockSingleTag", "[${0x12}, 1, \"$SGTIN\", $access]")
        // After field 1 is locked, writing the EPC words without the password fails, while the
        // user bank stays writable.
        host.fails("ERR007: The tag could not be accessed.", "writeSingleTag", "[1, 2, \"0000\", \"$SGTIN\"]")
        host.ok("writeSingleTag", "[3, 0, \"0001\", \"$SGTIN\"]")
        // Word 7 is the last EPC word, so SGTIN now ends in 0001, the EPC that the kill calls
        // name.
        host.ok("writeSingleTag", "[1, 7, \"0001\", \"$SGTIN\", $access]")
        // Field 4 and an empty EPC are range errors, not tag failures.
        host.fails("ERR005: A parameter is out of range.", "lockSingleTag", "[${0x40}, 4, \"$SGTIN\", $access]")
        host.fails("ERR005: A parameter is out of range.", "lockSingleTag", "[${0x40}, 1, \"\", $access]")
        // OTHER has no kill password, so it cannot be killed; a wrong password fails as well.
        host.fails("ERR007: The tag could not be accessed.", "killSingleTag", "[\"$OTHER\"]")
        host.fails("ERR007: The tag could not be accessed.", "killSingleTag", "[\"${SGTIN.dropLast(4)}0001\", 1]")
        host.ok("killSingleTag", "[\"${SGTIN.dropLast(4)}0001\", ${0x11223344}]")
        host.events.clear()
        // The killed tag is gone from the inventory.
        assertEquals(listOf(OTHER), host.inventory())
    }

    @Test
    fun maskChoosesTheTagsReported() {
        val host = connected()
        host.ok("setSessionFlag", "[1]")
        // Bank 1 from bit 32 for 16 bits is the start of the EPC, after CRC and PC. 3074 matches
        // only SGTIN.
        assertEquals("true", host.ok("setMask", "[1, 32, 16, \"3074\"]"))
        host.events.clear()
        assertEquals(listOf(SGTIN), host.inventory())
        // User word 0 equal to 1234 matches only OTHER. Since only OTHER is reported, this mask
        // replaced the previous one.
        host.ok("setMask", "[3, 0, 16, \"1234\"]")
        assertEquals(listOf(OTHER), host.inventory())
        host.ok("clearMask")
        assertEquals(listOf(SGTIN, OTHER), host.inventory())
        // An 8-bit mask is refused.
        host.fails("ERR005: A parameter is out of range.", "setMask", "[1, 32, 8, \"30\"]")
    }

    @Test
    fun radioSettingsReadBackAndRefuseOutOfRange() {
        val host = connected()
        val range = "ERR005: A parameter is out of range."
        for ((setter, getter, value) in listOf(Triple("setRadioChannel", "getRadioChannel", "21"),
                Triple("setRadioPower", "getRadioPower", "20.5"), Triple("setQValue", "getQValue", "4"),
                Triple("setTxTime", "getTxTime", "300"), Triple("setSessionFlag", "getSessionFlag", "2"),
                Triple("setLinkProfile", "getLinkProfile", "3"))) {
            host.ok(setter, "[$value]")
            // Each setting reads back as the same text it was set with, and the setter's name
            // labels any failure.
            assertEquals(setter, value, host.ok(getter))
        }
        // Q values 0 and 15 are both accepted.
        for (q in listOf("0", "15")) host.ok("setQValue", "[$q]")
        assertEquals("30.0", host.ok("getMaxRadioPower"))
        // Each value here lies just outside an accepted one: channel 0 and 64, power -1 and 30.5
        // (above the 30.0 maximum), Q 16, TX time 5001 and session 4.
        for ((setter, value) in listOf("setRadioChannel" to "64", "setRadioChannel" to "0", "setRadioPower" to "30.5",
                "setRadioPower" to "-1", "setQValue" to "16", "setTxTime" to "5001", "setSessionFlag" to "4")) {
            host.fails(range, setter, "[$value]")
        }
        // Link profile 9 gives ERR006, the reader's refusal, rather than ERR005.
        host.fails("ERR006: The reader refused the setting.", "setLinkProfile", "[9]")
    }

    @Test
    fun buzzerVolumeUsesBandsAndPersists() {
        val host = connected()
        // Levels read back in bands: 100 gives 100, 80 gives 67, 50 gives 34 and 10 gives 0.
        for ((level, band) in listOf(100 to 100, 80 to 67, 50 to 34, 10 to 0)) {
            host.ok("setBuzzerVolume", "[$level]")
            assertEquals("$level", "$band", host.ok("getBuzzerVolume"))
        }
        host.fails("ERR005: A parameter is out of range.", "setBuzzerVolume", "[101]")
        // A second argument of true keeps level 40 (read back as 34) over a reconnect. With false
        // it is not kept, and the reconnect reads 100.
        host.ok("setBuzzerVolume", "[40, true]")
        host.ok("disconnect")
        host.ok("connect")
        assertEquals("34", host.ok("getBuzzerVolume"))
        host.ok("setBuzzerVolume", "[40, false]")
        host.ok("disconnect")
        host.ok("connect")
        assertEquals("100", host.ok("getBuzzerVolume"))
        // The MC3300R reads back the exact level 55, not a band.
        val toneHost = connected(reader = "MC3300R")
        toneHost.ok("setBuzzerVolume", "[55]")
        assertEquals("55", toneHost.ok("getBuzzerVolume"))
    }

    @Test
    fun batteryLevelIsTheReadersAndTriggerIsReported() {
        val host = connected()
        // The battery level is the one given in the device list.
        assertEquals("73", host.ok("getBatteryLevel"))
        host.events.clear()
        RFIDReader.simulateTrigger(true)
        RFIDReader.simulateTrigger(false)
        host.idle(0)
        // Pressing and then releasing the trigger gives pressed 1, then 0.
        assertEquals(listOf(1, 0), host.take("TriggerChanged").map { it.getInt("pressed") })
    }

    companion object {
        /**
         * An SGTIN-96 EPC (header 0x30), which decodes into fields.
         */
        const val SGTIN = "3074257BF7194E4000001A85"
        /**
         * Not SGTIN-96, so it never decodes.
         */
        const val OTHER = "E20000172211010118905449"
    }
}
