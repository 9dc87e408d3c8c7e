// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public enum RFIDResults {
    RFID_READER_NOT_CONNECTED, RFID_READER_REGION_NOT_CONFIGURED, RFID_CONNECTION_PASSWORD_ERROR,
    RFID_COMMAND_NOT_SUPPORTED, RFID_ACCESS_TAG_NOT_FOUND, RFID_ACCESS_FAILED
}
