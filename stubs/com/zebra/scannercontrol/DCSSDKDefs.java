// Stand-in for the Zebra Scanner Control SDK, which no registry serves (see README): called members only.
package com.zebra.scannercontrol;

/**
 * Each event code here is a distinct power of two, so codes can be OR-ed into one mask.
 */
public class DCSSDKDefs {
    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_BARCODE(1),
        DCSSDK_EVENT_SCANNER_APPEARANCE(2),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(4),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(8),
        DCSSDK_EVENT_SESSION_TERMINATION(16),
        DCSSDK_EVENT_BINARY_DATA(32);

        public final int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }

    public enum DCSSDK_MODE {
        DCSSDK_OPMODE_DISABLED,
        DCSSDK_OPMODE_BT_NORMAL
    }

    public enum DCSSDK_COMMAND_OPCODE {
        DCSSDK_DEVICE_PULL_TRIGGER,
        DCSSDK_DEVICE_RELEASE_TRIGGER,
        DCSSDK_RSM_ATTR_SET
    }

    public enum DCSSDK_RESULT {
        DCSSDK_RESULT_SUCCESS,
        DCSSDK_RESULT_FAILURE
    }
}
