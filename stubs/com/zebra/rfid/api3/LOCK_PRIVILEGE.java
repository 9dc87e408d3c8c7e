// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public enum LOCK_PRIVILEGE {
    LOCK_PRIVILEGE_UNLOCK, LOCK_PRIVILEGE_READ_WRITE, LOCK_PRIVILEGE_PERMA_UNLOCK, LOCK_PRIVILEGE_PERMA_LOCK
}
