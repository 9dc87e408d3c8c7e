// Stand-in for the Zebra Scanner Control SDK, which no registry serves (see README): called members only.
package com.zebra.scannercontrol;

public class DCSScannerInfo {
    private final int mScannerID;
    private final String mHWSerialNumber;

    DCSScannerInfo(int scannerID, String hwSerialNumber) {
        mScannerID = scannerID;
        mHWSerialNumber = hwSerialNumber;
    }

    public int getScannerID() {
        return mScannerID;
    }

    public String getScannerHWSerialNumber() {
        return mHWSerialNumber;
    }
}
