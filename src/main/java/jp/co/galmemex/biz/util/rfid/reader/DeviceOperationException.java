package jp.co.galmemex.biz.util.rfid.reader;

/**
 * A reader operation that failed; its message is the error text for the host.
 */
public class DeviceOperationException extends RuntimeException {
    public DeviceOperationException(String message) {
        super(message);
    }
}
