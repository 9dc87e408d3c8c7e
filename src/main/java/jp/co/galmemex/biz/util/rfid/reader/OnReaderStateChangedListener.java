package jp.co.galmemex.biz.util.rfid.reader;

/**
 * Receives the reader's connection state.
 */
public interface OnReaderStateChangedListener {
    void onReaderStateChanged(RFID_DEVICE_STATE state);
}
