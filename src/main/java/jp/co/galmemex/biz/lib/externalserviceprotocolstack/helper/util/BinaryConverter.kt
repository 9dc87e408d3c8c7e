package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util

/**
 * Converts between bytes and hex text, two digits a byte.
 */
object BinaryConverter {
    /**
     * @param hex hex text, upper or lower case, with an even number of digits
     * @return the bytes that the text stands for
     */
    @JvmStatic
    fun toBytes(hex: String): ByteArray {
        val digits = hex.map { Character.digit(it, 16) }
        require(hex.length % 2 == 0 && digits.none { it < 0 }) { "'$hex' is not hex text of whole bytes" }
        return ByteArray(hex.length / 2) { ((digits[it * 2] shl 4) or digits[it * 2 + 1]).toByte() }
    }

    /**
     * @param bytes bytes
     * @return upper case hex text, two digits a byte
     */
    @JvmStatic
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
