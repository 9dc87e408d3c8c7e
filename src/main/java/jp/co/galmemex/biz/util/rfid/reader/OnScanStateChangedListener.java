package jp.co.galmemex.biz.util.rfid.reader;

import jp.co.galmemex.biz.util.rfid.tag.Tag;

/**
 * Receives what the reader reads and its trigger.
 */
public interface OnScanStateChangedListener {
    /**
     * @param serial the tag's EPC in hex
     * @param tag the decoded EPC, or null
     * @param data the memory words read in hex, or null
     * @param rssi the peak RSSI
     */
    void onTagScanned(String serial, Tag tag, String data, float rssi);

    void onReadBarcode(int barcode_type, byte[] data);

    void onScannerEvent(String data);

    void onScanTriggerStateChanged(boolean isPull);
}
