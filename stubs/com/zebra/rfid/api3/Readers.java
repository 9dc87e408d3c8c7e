// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class Readers {
    private final ENUM_TRANSPORT mTransport;

    public Readers(Context context, ENUM_TRANSPORT transport) {
        mTransport = transport;
    }

    /** @return the device file's readers on this transport (ALL: every reader) */
    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        final DeviceFile device;
        try {
            device = DeviceFile.load();
        } catch (IOException e) {
            throw new InvalidUsageException("cannot read the device file: " + e.getMessage());
        }
        final ArrayList<ReaderDevice> list = new ArrayList<>();
        for (String[] reader : device.getReaders()) {
            if (mTransport == ENUM_TRANSPORT.ALL || mTransport.name().equals(reader[3])) {
                list.add(new ReaderDevice(reader[2], new RFIDReader(device, reader[1])));
            }
        }
        return list;
    }

    public void Dispose() {
    }
}
