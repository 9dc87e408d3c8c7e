// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public enum UNIQUE_TAG_REPORT_SETTING {
    ENABLE, DISABLE
}
