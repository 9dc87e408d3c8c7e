/*
 * The connection states that OnReaderStateChangedListener receives from the reader.
 */
package jp.co.galmemex.biz.util.rfid.reader;

public enum RFID_DEVICE_STATE {
    Finding,
    Connected,
    Disconnected
}
