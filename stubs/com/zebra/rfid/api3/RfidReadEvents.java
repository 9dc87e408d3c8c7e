// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

/** Tells that tags were read; RFIDReader.Actions.getReadTags gives them. */
public class RfidReadEvents {
}
