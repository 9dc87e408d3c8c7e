// Stand-in for the Zebra Scanner Control SDK, which no registry serves (see README): called members only.
package com.zebra.scannercontrol;

public class FirmwareUpdateEvent {
}
