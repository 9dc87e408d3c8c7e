/*
 * Public facade whose @Invocable methods each forward to one MidLevelApi method, so the connection
 * checks and the exceptions they throw come from MidLevelApi. It matches MidLevelApi's set of
 * methods except setInventoryReportMode, which callers can reach only when MainService adds the
 * intrinsic API. The defaults here for reader, password, sameInterval, oneshot and persistent are
 * the same as MidLevelApi's, so leaving an argument out gives the same result on either layer.
 */
package jp.co.galmemex.biz.util.rfid.zebra.api

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable

@Suppress("unused")
class HighLevelApi(private val midLevelApi: MidLevelApi) {
    /**
     * reader selects which reader to connect, defaulting to 0. If one is already connected,
     * MidLevelApi throws DeviceOperationException.
     */
    @Invocable
    fun connect(reader: Int = 0) = midLevelApi.connect(reader)

    @Invocable
    fun disconnect() = midLevelApi.disconnect()

    /**
     * Returns the app's versionName. This works even when no reader is connected.
     */
    @Invocable
    fun getVersion(): String = midLevelApi.getVersion()

    @Invocable
    fun setTagDecode(enabled: Boolean) = midLevelApi.setTagDecode(enabled)

    @Invocable
    fun clearAccessTagList() = midLevelApi.clearAccessTagList()

    @Invocable
    fun inventoryTag() = midLevelApi.inventoryTag()

    @Invocable
    fun isTagAccessOnce(): Boolean = midLevelApi.isTagAccessOnce()

    @Invocable
    fun setTagAccessOnce(once: Boolean) = midLevelApi.setTagAccessOnce(once)

    @Invocable
    fun startReadTag(memoryType: Int, wordOffset: Int, wordCount: Int, password: Int = 0)
            = midLevelApi.startReadTag(memoryType, wordOffset, wordCount, password)

    @Invocable
    fun stopAccessTag() = midLevelApi.stopAccessTag()

    /**
     * words must convert to an even number of bytes. MidLevelApi rejects an odd count with
     * IllegalArgumentException before anything is sent to the reader.
     */
    @Invocable
    fun writeSingleTag(memoryType: Int, wordOffset: Int, words: String,
                       uii: String, password: Int = 0)
            = midLevelApi.writeSingleTag(memoryType, wordOffset, words, uii, password)

    @Invocable
    fun lockSingleTag(target: Int, type: Int, uii: String, password: Int = 0)
            = midLevelApi.lockSingleTag(target, type, uii, password)

    @Invocable
    fun killSingleTag(uii: String, password: Int = 0) = midLevelApi.killSingleTag(uii, password)

    /**
     * Returns MidLevelApi's Boolean result from setTagAccessMask unchanged.
     */
    @Invocable
    fun setMask(memoryType: Int, maskOffset: Int, maskBits: Int, maskPattern: String): Boolean = midLevelApi.setMask(memoryType, maskOffset, maskBits, maskPattern)

    @Invocable
    fun clearMask() = midLevelApi.clearMask()

    @Invocable
    fun setRadioChannel(channel: Int) = midLevelApi.setRadioChannel(channel)

    @Invocable
    fun getRadioChannel(): Int = midLevelApi.getRadioChannel()

    @Invocable
    fun setRadioPower(power: Double) = midLevelApi.setRadioPower(power)

    @Invocable
    fun getRadioPower(): Double = midLevelApi.getRadioPower()

    @Invocable
    fun setQValue(value: Int) = midLevelApi.setQValue(value)

    @Invocable
    fun getQValue(): Int = midLevelApi.getQValue()

    @Invocable
    fun setTxTime(time: Int) = midLevelApi.setTxTime(time)

    /**
     * Exposed as getTxTime but delegates to getTxtime, the spelling MidLevelApi uses.
     */
    @Invocable
    fun getTxTime(): Int = midLevelApi.getTxtime()

    /**
     * This uses a block body, so the Boolean from MidLevelApi.setBuzzerVolume is dropped and
     * callers receive Unit, unlike setMask.
     */
    @Invocable
    fun setBuzzerVolume(level: Int, persistent: Boolean = false) {
        midLevelApi.setBuzzerVolume(level, persistent)
    }

    @Invocable
    fun getBuzzerVolume(): Int = midLevelApi.getBuzzerVolume()

    @Invocable
    fun setSessionFlag(session: Int) = midLevelApi.setSessionFlag(session)

    /**
     * Switches the reader into barcode mode and then starts continuous scanning. stopScanBarcode
     * reverses both steps.
     */
    @Invocable
    fun startScanBarcode(sameInterval: Int = 0, oneshot: Boolean = false) = midLevelApi.startScanBarcode(sameInterval, oneshot)
    @Invocable
    fun stopScanBarcode() = midLevelApi.stopScanBarcode()

    @Invocable
    fun getMaxRadioPower(): Double = midLevelApi.getMaxRadioPower()

    @Invocable
    fun getBatteryLevel(): Int = midLevelApi.getBatteryLevel()

    @Invocable
    fun getSessionFlag(): Int = midLevelApi.getSessionFlag()

    @Invocable
    fun setLinkProfile(profile: Int) = midLevelApi.setLinkProfile(profile)

    @Invocable
    fun getLinkProfile(): Int = midLevelApi.getLinkProfile()

    @Invocable
    fun setDecodeTagEPC(type: Int) = midLevelApi.setDecodeTagEPC(type)
}
