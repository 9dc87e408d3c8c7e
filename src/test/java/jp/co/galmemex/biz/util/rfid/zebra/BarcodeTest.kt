/*
 * Checks barcode scanning: useDevices lists a reader and the barcodes it reads, in order, as type
 * and data, and Host reaches them through MainService. One test drives BizBarcodeManager directly.
 * @After unbinds host, so each test must create one.
 */
package jp.co.galmemex.biz.util.rfid.zebra

import com.zebra.rfid.api3.RFIDReader
import java.util.concurrent.CopyOnWriteArrayList
import jp.co.galmemex.biz.util.rfid.zebra.reader.BizBarcodeManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** startScanBarcode and stopScanBarcode down to the scanner stand-in, through MainService. */
@RunWith(RobolectricTestRunner::class)
class BarcodeTest {
    private lateinit var host: Host

    private fun connected(vararg barcodes: String) {
        useDevices("reader RFD8500A 84:C6:92:00:00:01 BLUETOOTH", *barcodes.map { "barcode $it" }.toTypedArray())
        host = Host(1)
        host.ok("connect")
        // The events are cleared so the connection's own events are not counted as reads.
        host.events.clear()
    }

    /** Idles until count ReadBarcode events have come (5 s at most) and ms more; gives data, type and rawdata. */
    private fun barcodes(count: Int, ms: Long = 0): List<String> {
        fun reads() = host.events.filter { it.first == "ReadBarcode" }.map { it.second }
            .map { "${it.getString("data")} ${it.getString("type")} ${it.getString("rawdata")}" }
        val end = System.currentTimeMillis() + 5000
        // This polls for up to 5 s, then idles ms more so that any extra, unwanted event would
        // show.
        while (reads().size < count && System.currentTimeMillis() < end) host.idle(10)
        host.idle(ms)
        return reads()
    }

    @After
    fun unbind() = host.unbind()

    @Test
    fun scanReportsEachNewBarcodeAndGivesTheTriggerBack() {
        connected("3 4901", "3 4901", "1 AB-1", "183 AB-1")
        host.ok("startScanBarcode")
        // Four reads give two events: the repeated 4901 and the second AB-1 are not reported
        // again. rawdata is the hex of the data's bytes, so 4901 gives 34393031.
        assertEquals(listOf("4901 11 34393031", "AB-1 13 41422D31"), barcodes(2, 300))
        host.events.clear()
        RFIDReader.simulateTrigger(true)
        host.idle(0)
        assertEquals("TriggerChanged", host.events.single().first)
        host.ok("stopScanBarcode")
    }

    @Test
    fun positiveIntervalReportsRepeatsOneShotAndStopEndTheScan() {
        connected("3 4901", "3 4901", "1 AB-1")
        // With one-shot set, only one read comes out of the repeating 4901s.
        host.ok("startScanBarcode", "[1, true]")
        assertEquals(listOf("4901 11 34393031"), barcodes(1, 500))
        host.ok("startScanBarcode", "[5]")
        barcodes(2)
        host.ok("stopScanBarcode")
        // These are the first read plus one repeat under [5]. There are still two 800 ms after
        // stop, so stop ended the scan.
        assertEquals(listOf("4901 11 34393031", "4901 11 34393031"), barcodes(2, 800))
        host.fails("ERR005: A parameter is out of range.", "startScanBarcode", "[-1]")
    }

    @Test
    fun scanWithoutFinishListenerGoesOnAndARestartOrEarlyStopLeavesOneWorker() {
        // host is created only so that @After has a host to unbind.
        host = Host(1)
        useDevices("reader RFD8500A 84:C6:92:00:00:01 BLUETOOTH", *Array(5) { "barcode 3 4901" })
        val reads = CopyOnWriteArrayList<Int>()
        val manager = BizBarcodeManager(RuntimeEnvironment.getApplication())
        manager.initBarcodeManager("84:C6:92:00:00:01")
        manager.setBizBarcodeManagerListener { reads.add(it.first) }
        fun await(count: Int) {
            val end = System.currentTimeMillis() + 5000
            while (reads.size < count && System.currentTimeMillis() < end) Thread.sleep(10)
        }
        manager.startScanBarcodeContinuous(1, false)
        await(2)
        manager.stopScanBarcode()
        manager.startScanBarcodeContinuous(5, false)
        await(3)
        Thread.sleep(250)
        manager.stopScanBarcode()
        Thread.sleep(400)
        manager.startScanBarcodeContinuous(1, false)
        manager.stopScanBarcode()
        Thread.sleep(300)
        // Exactly three reads come from five available barcodes: none arrive after a stop, and the
        // quick restart-and-stop adds nothing, so no second worker ran on.
        assertEquals(listOf(11, 11, 11), reads)
        manager.disconnect()
    }

    @Test
    fun sdkTypesMapToBarcodeTypes() {
        host = Host(1)
        // SDK type text maps to barcode type codes, and an unknown one such as 99 gives -1.
        assertEquals(listOf(1, 11, 22, 26, -1),
            listOf("11", "3", "183", "27", "99").map { BizBarcodeManager.convertAimToBarcodeType(it) })
    }
}
