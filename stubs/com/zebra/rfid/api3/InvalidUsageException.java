// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public class InvalidUsageException extends Exception {
    InvalidUsageException(String info) {
        super(info);
    }
}
