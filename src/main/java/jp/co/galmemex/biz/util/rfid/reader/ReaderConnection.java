package jp.co.galmemex.biz.util.rfid.reader;

/**
 * A connection to a reader.
 */
public interface ReaderConnection {
    /** Closes the connection and releases the reader. */
    void dispose();
}
