// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public class ReaderDevice {
    private final String mAddress;
    private final RFIDReader mReader;

    ReaderDevice(String address, RFIDReader reader) {
        mAddress = address;
        mReader = reader;
    }

    public String getAddress() {
        return mAddress;
    }

    public RFIDReader getRFIDReader() {
        return mReader;
    }
}
