package jp.co.galmemex.biz.util.rfid.tag;

import java.util.Map;

/**
 * A decoded EPC.
 */
public abstract class Tag {
    /**
     * @param epc the EPC in hex, at least two digits
     * @return the EPC header, its first byte
     */
    public static int getEpcHeader(String epc) {
        return Integer.parseInt(epc.substring(0, 2), 16);
    }

    /**
     * Puts the decoded fields into the arguments of a read event.
     */
    public abstract void writeToJSON(Map<String, Object> json);
}
