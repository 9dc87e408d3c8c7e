// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public class TagData {
    private final String mTagID;
    private final String mMemoryBankData;
    private final ACCESS_OPERATION_STATUS mOpStatus;
    private final float mPeakRSSI;

    TagData(String tagID, String memoryBankData, ACCESS_OPERATION_STATUS opStatus, float peakRSSI) {
        mTagID = tagID;
        mMemoryBankData = memoryBankData;
        mOpStatus = opStatus;
        mPeakRSSI = peakRSSI;
    }

    public String getTagID() {
        return mTagID;
    }

    /** @return the words read in hex, or null for an inventory */
    public String getMemoryBankData() {
        return mMemoryBankData;
    }

    /** @return the result of a memory access, or null for an inventory */
    public ACCESS_OPERATION_STATUS getOpStatus() {
        return mOpStatus;
    }

    public float getPeakRSSI() {
        return mPeakRSSI;
    }
}
