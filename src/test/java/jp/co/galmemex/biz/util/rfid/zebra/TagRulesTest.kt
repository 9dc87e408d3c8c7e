/*
 * Plain JUnit checks of SGTIN96Tag.parse with writeToJSON, and of
 * HardwareController.toBytesDecode, the two rules behind the decoded fields of read events.
 */
package jp.co.galmemex.biz.util.rfid.zebra

import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag
import jp.co.galmemex.biz.util.rfid.zebra.api.HardwareController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that read events rest on: SGTIN-96 decoding and the EPC's decoded text. */
class TagRulesTest {
    /**
     * The !! fails the test when parse gives null.
     */
    private fun fields(epc: String) = HashMap<String, Any>().also { SGTIN96Tag.parse(epc)!!.writeToJSON(it) }

    @Test
    fun sgtin96SplitsCompanyPrefixAndItemReferenceByPartition() {
        // 0x74 is bits 011 101: filter 3 and partition 5. Serial 0x1A85 is 6789.
        assertEquals(mapOf("filter" to 3, "partition" to 5, "companyprefix" to "0614141", "itemreference" to "812345",
            "serial" to 6789L), fields("3074257BF7194E4000001A85"))
        // 0x20 gives filter 1 and partition 0, so a 12-digit company prefix and a 1-digit item
        // reference. The 38 serial bits, all set, give 2^38 - 1.
        assertEquals(mapOf("filter" to 1, "partition" to 0, "companyprefix" to "000000000001", "itemreference" to "2",
            "serial" to 274877906943L), fields("30200000000004BFFFFFFFFF"))
        // Rejected inputs: partition 7, header 0x31, and only 22 hex digits.
        assertNull(SGTIN96Tag.parse("307C257BF7194E4000001A85"))
        assertNull(SGTIN96Tag.parse("3174257BF7194E4000001A85"))
        assertNull(SGTIN96Tag.parse("3074257BF7194E4000001A"))
    }

    @Test
    fun decodedEpcTextReplacesUnprintableBytes() {
        // Bytes may be spaced. 0x0A is unprintable and becomes X.
        assertEquals("ABX", String(HardwareController.toBytesDecode("41 42 0a")))
        // An odd number of digits or a non-hex digit throws.
        assertThrows(NumberFormatException::class.java) { HardwareController.toBytesDecode("414") }
        assertThrows(NumberFormatException::class.java) { HardwareController.toBytesDecode("4G") }
    }
}
