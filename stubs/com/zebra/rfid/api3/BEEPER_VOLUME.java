// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public enum BEEPER_VOLUME {
    HIGH_BEEP, MEDIUM_BEEP, LOW_BEEP, QUIET_BEEP
}
