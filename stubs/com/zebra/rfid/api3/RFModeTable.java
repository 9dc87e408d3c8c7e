// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

/** The reader's RF modes, the link profiles that an antenna can use. */
public class RFModeTable {
    static final int MODE_COUNT = 4;

    public int length() {
        return MODE_COUNT;
    }

    /** @return the mode's identifier */
    public long getRFModeTableEntryInfo(int index) {
        if (index < 0 || index >= MODE_COUNT) {
            throw new IndexOutOfBoundsException("no RF mode " + index);
        }
        return index;
    }
}
