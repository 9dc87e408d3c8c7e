/*
 * Connection-checked wrapper over HardwareController and its readerConnection. Nearly every
 * @Invocable method first calls checkConnected, which throws DeviceOperationException with a
 * localized message when no reader is connected. The method then hands its arguments to
 * readerConnection or the controller. connect checks the opposite condition and throws when a
 * reader is already connected, so connect and disconnect have to alternate. getVersion reads
 * package metadata instead of the hardware.
 */
package jp.co.galmemex.biz.util.rfid.zebra.api

import android.content.Context
import android.content.pm.PackageManager
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter
import jp.co.galmemex.biz.util.rfid.R
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException

/**
 * context supplies the error strings and the package info. MainService gives this controller to
 * both this class and, indirectly, HighLevelApi.
 */
class MidLevelApi(private val context: Context,
                  private val controller: HardwareController) {
    @Invocable
    fun connect(reader: Int = 0) {
        // A second connect without a disconnect in between fails with the ERR001 message instead
        // of reconnecting.
        if (controller.isConnected)
            throw DeviceOperationException(context.getString(R.string.ERR001))
        controller.connect(reader)
    }

    @Invocable
    fun disconnect() {
        // Calling disconnect while nothing is connected throws the ERR004 exception from
        // checkConnected.
        checkConnected()
        controller.disconnect()
    }

    @Invocable
    fun setTagDecode(enabled: Boolean) {
        checkConnected()
        with(controller.readerConnection) {
            setTagDecode(enabled)
        }
    }

    @Invocable
    fun clearAccessTagList() {
        checkConnected()
        controller.readerConnection.clearAccessTagList()
    }

    @Invocable
    fun inventoryTag() {
        checkConnected()
        with(controller.readerConnection) {
            startInventoryTag()
        }
    }

    @Invocable
    fun isTagAccessOnce(): Boolean {
        checkConnected()
        // The isNoRepeat flag backs the "tag access once" names. setTagAccessOnce writes the same
        // flag through setNoRepeat.
        return controller.readerConnection.isNoRepeat
    }

    @Invocable
    fun setTagAccessOnce(once: Boolean) {
        checkConnected()
        with(controller.readerConnection) {
            setNoRepeat(once)
        }
    }

    @Invocable
    fun startReadTag(memoryType: Int, wordOffset: Int, wordCount: Int, password: Int = 0) {
        checkConnected()
        with(controller.readerConnection) {
            startReadTag(memoryType, wordOffset, wordCount, password)
        }
    }

    @Invocable
    fun stopAccessTag() {
        checkConnected()
        controller.readerConnection.stopScan()
    }

    @Invocable
    fun writeSingleTag(memoryType: Int, wordOffset: Int, words: String, uii: String, password: Int = 0) {
        checkConnected()
        // BinaryConverter.toBytes turns words into a byte array, and with makes that array this
        // for both the check and the write.
        with(BinaryConverter.toBytes(words)) {
            // A word is two bytes. For example, 6 bytes write three words, while 5 bytes fail
            // require with IllegalArgumentException before the reader is called.
            require(size % 2 == 0, { "'words' must be specified in words" })
            controller.readerConnection.startWriteTag(memoryType, wordOffset, this, uii, password)
        }
    }

    @Invocable
    fun lockSingleTag(target: Int, type: Int, uii: String, password: Int = 0) {
        checkConnected()
        controller.readerConnection.lockTag(target, type, uii, password)
    }

    @Invocable
    fun killSingleTag(uii: String, password: Int = 0) {
        checkConnected()
        controller.readerConnection.killTag(uii, password)
    }

    @Invocable
    fun setInventoryReportMode(reportTime: Int, reportRSSI: Int): Boolean {
        checkConnected()
        // The integer flags become booleans by testing for nonzero. For example, (0, 5) becomes
        // (false, true), and negative values also count as true.
        return controller.readerConnection.setInventoryReportMode(reportTime != 0, reportRSSI != 0)
    }

    @Invocable
    fun setMask(memoryType: Int, maskOffset: Int, maskBits: Int, maskPattern: String): Boolean {
        checkConnected()
        // The Boolean from setTagAccessMask is returned to the caller unchanged.
        return controller.readerConnection.setTagAccessMask(memoryType, maskOffset, maskBits, maskPattern)
    }

    @Invocable
    fun clearMask() {
        checkConnected()
        controller.readerConnection.clearTagAccessMask()
    }

    @Invocable
    fun setRadioChannel(channel: Int) {
        checkConnected()
        controller.readerConnection.setRadioChannel(channel)
    }

    @Invocable
    fun getRadioChannel(): Int {
        checkConnected()
        return controller.readerConnection.radioChannel
    }

    @Invocable
    fun setRadioPower(power: Double) {
        checkConnected()
        controller.readerConnection.setRadioPower(power)
    }

    @Invocable
    fun getRadioPower(): Double {
        checkConnected()
        return controller.readerConnection.radioPower
    }

    @Invocable
    fun setQValue(value: Int) {
        checkConnected()
        controller.readerConnection.qValue = value
    }

    @Invocable
    fun getQValue(): Int {
        checkConnected()
        return controller.readerConnection.qValue
    }

    @Invocable
    fun setTxTime(time: Int) {
        checkConnected()
        controller.readerConnection.txtime = time
    }

    @Invocable
    fun getTxtime(): Int {
        checkConnected()
        return controller.readerConnection.txtime
    }

    @Invocable
    fun setBuzzerVolume(level: Int, persistent: Boolean = false): Boolean {
        checkConnected()
        return controller.readerConnection.setBuzzerVolume(level, persistent)
    }

    @Invocable
    fun getBuzzerVolume(): Int {
        checkConnected()
        return controller.readerConnection.buzzerVolume
    }

    @Invocable
    fun setSessionFlag(session: Int) {
        checkConnected()
        controller.readerConnection.setSessionFlag(session)
    }

    @Invocable
    fun getSessionFlag(): Int {
        checkConnected()
        return controller.readerConnection.sessionFlag
    }

    @Invocable
    fun startScanBarcode(sameInterval: Int = 0,
                         oneshot: Boolean = false) {
        checkConnected()
        // Barcode mode is switched on before continuous scanning starts. stopScanBarcode undoes
        // the steps in reverse order, stopping the scan before turning the mode off.
        controller.readerConnection.setBarcodeMode(true)
        controller.startScanBarcodeContinuous(sameInterval, oneshot)
    }

    @Invocable
    fun stopScanBarcode() {
        checkConnected()
        controller.stopScanBarcode()
        controller.readerConnection.setBarcodeMode(false)
    }

    @Invocable
    fun getMaxRadioPower(): Double {
        checkConnected()
        return controller.readerConnection.maxRadioPower
    }

    @Invocable
    fun getBatteryLevel(): Int {
        checkConnected()
        return controller.readerConnection.batteryLevel
    }

    @Invocable
    fun setLinkProfile(profile: Int) {
        controller.readerConnection.linkProfile = profile
    }

    @Invocable
    fun getLinkProfile(): Int {
        return controller.readerConnection.linkProfile
    }

    @Invocable
    fun setDecodeTagEPC(type: Int) {
        // Handled by the controller itself, not by readerConnection.
        controller.setDecodeTagEPC(type)
    }

    @Invocable
    fun getVersion(): String {
        val pm = context.packageManager
        return try {
            // versionName can be null, and getPackageInfo throws NameNotFoundException if the
            // package is not found. Both cases return "(unknown)" instead of failing the call.
            pm.getPackageInfo(context.packageName, 0).versionName ?: "(unknown)"
        } catch (e: PackageManager.NameNotFoundException) {
            "(unknown)"
        }
    }

    private fun checkConnected() {
        // Shared guard for the methods above. The message text comes from the ERR004 string
        // resource for the current locale.
        if (!controller.isConnected) throw DeviceOperationException(context.getString(R.string.ERR004))
    }
}
