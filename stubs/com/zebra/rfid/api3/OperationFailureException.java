// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public class OperationFailureException extends Exception {
    private final RFIDResults mResults;

    OperationFailureException(RFIDResults results, String message) {
        super(message);
        mResults = results;
    }

    public RFIDResults getResults() {
        return mResults;
    }
}
