// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public class TriggerInfo {
    public final Trigger StartTrigger = new Trigger();

    public static class Trigger {
        private START_TRIGGER_TYPE mType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE;
        public final PeriodicTrigger Periodic = new PeriodicTrigger();

        Trigger copy() {
            final Trigger copy = new Trigger();
            copy.mType = mType;
            copy.Periodic.mPeriod = Periodic.mPeriod;
            return copy;
        }

        public void setTriggerType(START_TRIGGER_TYPE type) {
            mType = type;
        }
    }

    public static class PeriodicTrigger {
        private int mPeriod = 0;

        /** @return the period in milliseconds */
        public int getPeriod() {
            return mPeriod;
        }

        public void setPeriod(int period) {
            mPeriod = period;
        }
    }
}
