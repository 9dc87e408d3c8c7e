// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

/**
 * One status event; in this stub every event builds both trigger and battery data, whatever its
 * type.
 */
public class RfidStatusEvents {
    public final StatusData StatusEventData;

    RfidStatusEvents(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEvent, int batteryLevel) {
        StatusEventData = new StatusData(type, handheldEvent, batteryLevel);
    }

    public static class StatusData {
        private final STATUS_EVENT_TYPE mType;
        public final HandheldTriggerData HandheldTriggerEventData;
        public final BatteryLevelData BatteryData;

        StatusData(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEvent, int batteryLevel) {
            mType = type;
            HandheldTriggerEventData = new HandheldTriggerData(handheldEvent);
            BatteryData = new BatteryLevelData(batteryLevel);
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return mType;
        }
    }

    public static class HandheldTriggerData {
        private final HANDHELD_TRIGGER_EVENT_TYPE mEvent;

        HandheldTriggerData(HANDHELD_TRIGGER_EVENT_TYPE event) {
            mEvent = event;
        }

        public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
            return mEvent;
        }
    }

    public static class BatteryLevelData {
        private final int mLevel;

        BatteryLevelData(int level) {
            mLevel = level;
        }

        public int getLevel() {
            return mLevel;
        }
    }
}
