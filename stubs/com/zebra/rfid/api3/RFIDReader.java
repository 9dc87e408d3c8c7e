// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One simulated reader with a single antenna, whose field holds the device file's tags.
 */
public class RFIDReader {
    private static final List<RFIDReader> sConnected = new CopyOnWriteArrayList<>();
    /** Transmit power levels in tenths of dBm, 0 to 30 dBm in steps of 0.5 dBm. */
    static final int[] TRANSMIT_POWER_LEVELS = new int[61];

    static {
        for (int i = 0; i < TRANSMIT_POWER_LEVELS.length; i++) {
            TRANSMIT_POWER_LEVELS[i] = i * 5;
        }
    }

    final DeviceFile mDevice;
    private final String mHostName;
    private volatile boolean mConnected = false;
    private ENUM_TRIGGER_MODE mTriggerMode = ENUM_TRIGGER_MODE.RFID_MODE;

    public final ReaderConfig Config = new ReaderConfig();
    public final ReaderEvents Events = new ReaderEvents();
    public final ReaderActions Actions = new ReaderActions();
    public final Capabilities ReaderCapabilities = new Capabilities();

    RFIDReader(DeviceFile device, String hostName) {
        mDevice = device;
        mHostName = hostName;
    }

    /**
     * Stand-in only: the trigger of every connected reader is pressed or released. In barcode
     * trigger mode the trigger belongs to the scanner and raises no event.
     */
    public static void simulateTrigger(boolean pressed) {
        for (RFIDReader reader : sConnected) {
            if (reader.mTriggerMode == ENUM_TRIGGER_MODE.RFID_MODE && reader.Events.mHandheldEvent) {
                reader.Events.notifyStatus(new RfidStatusEvents(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, pressed
                        ? HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED
                        : HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED, 0));
            }
        }
    }

    /** Stand-in only: every connected reader loses its connection. */
    public static void simulateConnectionLoss() {
        for (RFIDReader reader : sConnected) {
            reader.mConnected = false;
            sConnected.remove(reader);
            if (reader.Events.mReaderDisconnectEvent) {
                reader.Events.notifyStatus(new RfidStatusEvents(STATUS_EVENT_TYPE.DISCONNECTION_EVENT, null, 0));
            }
        }
    }

    public String getHostName() {
        return mHostName;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** A reader takes one connection at a time. */
    public void connect() throws InvalidUsageException, OperationFailureException {
        for (RFIDReader reader : sConnected) {
            if (reader.mHostName.equals(mHostName)) {
                throw new OperationFailureException(RFIDResults.RFID_READER_IN_USE, mHostName + " is in use");
            }
        }
        mConnected = true;
        sConnected.add(this);
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        checkConnected();
        mConnected = false;
        sConnected.remove(this);
    }

    public void PostConnectReaderUpdate() throws InvalidUsageException, OperationFailureException {
        checkConnected();
    }

    void checkConnected() throws OperationFailureException {
        if (!mConnected) {
            throw new OperationFailureException(RFIDResults.RFID_READER_NOT_CONNECTED, "the reader is not connected");
        }
    }

    public class ReaderConfig {
        public final Antennas Antennas = new Antennas(RFIDReader.this);
        private boolean mUniqueTagReport = false;
        private RegulatoryConfig mRegulatoryConfig = new RegulatoryConfig();
        private TriggerInfo.Trigger mStartTrigger = new TriggerInfo().StartTrigger;
        private BEEPER_VOLUME mBeeperVolume = BEEPER_VOLUME.HIGH_BEEP;

        /**
         * The isUpdateDefault flag is ignored here. Only the current mode is kept, whereas the SDK
         * can also save the mode as the reader's default.
         */
        public void setTriggerMode(ENUM_TRIGGER_MODE mode, boolean isUpdateDefault)
                throws InvalidUsageException, OperationFailureException {
            checkConnected();
            mTriggerMode = mode;
        }

        /**
         * The settings are ignored here, so TagData always carries only the ID, bank data, access
         * status and RSSI. The SDK uses these settings to choose which tag fields the reader
         * reports.
         */
        public void setTagStorageSettings(TagStorageSettings settings)
                throws InvalidUsageException, OperationFailureException {
            checkConnected();
        }

        /**
         * The state is ignored here. The SDK turns dynamic power optimization on or off on the
         * reader.
         */
        public void setDPOState(DYNAMIC_POWER_OPTIMIZATION state) throws InvalidUsageException, OperationFailureException {
            checkConnected();
        }

        /** The status asked for comes as status events; here only the battery level has one. */
        public void getDeviceStatus(boolean battery, boolean power, boolean temperature)
                throws InvalidUsageException, OperationFailureException {
            checkConnected();
            if (battery && Events.mBatteryEvent) {
                Events.notifyStatus(new RfidStatusEvents(STATUS_EVENT_TYPE.BATTERY_EVENT, null, mDevice.battery));
            }
        }

        /** Unique reporting reports each tag once until the read tags are purged. */
        public void setUniqueTagReport(boolean enable) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            mUniqueTagReport = enable;
        }

        public UNIQUE_TAG_REPORT_SETTING getUniqueTagReport() throws InvalidUsageException, OperationFailureException {
            checkConnected();
            return mUniqueTagReport ? UNIQUE_TAG_REPORT_SETTING.ENABLE : UNIQUE_TAG_REPORT_SETTING.DISABLE;
        }

        public RegulatoryConfig getRegulatoryConfig() throws InvalidUsageException, OperationFailureException {
            checkConnected();
            final RegulatoryConfig copy = new RegulatoryConfig();
            copy.setEnabledChannels(mRegulatoryConfig.getEnabledchannels());
            return copy;
        }

        public void setRegulatoryConfig(RegulatoryConfig config) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            mRegulatoryConfig = config;
        }

        /**
         * The stored start trigger is never consulted by Inventory.perform. On a reader, a
         * periodic start trigger repeats the inventory at its period.
         */
        public TriggerInfo.Trigger getStartTrigger() throws InvalidUsageException, OperationFailureException {
            checkConnected();
            return mStartTrigger.copy();
        }

        public void setStartTrigger(TriggerInfo.Trigger trigger) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            mStartTrigger = trigger.copy();
        }

        /** Only RFD8500 readers have a beeper. */
        public void setBeeperVolume(BEEPER_VOLUME volume) throws InvalidUsageException, OperationFailureException {
            checkBeeper();
            mBeeperVolume = volume;
        }

        public BEEPER_VOLUME getBeeperVolume() throws InvalidUsageException, OperationFailureException {
            checkBeeper();
            return mBeeperVolume;
        }

        private void checkBeeper() throws OperationFailureException {
            checkConnected();
            if (!mHostName.startsWith("RFD8500")) {
                throw new OperationFailureException(RFIDResults.RFID_COMMAND_NOT_SUPPORTED, mHostName + " has no beeper");
            }
        }
    }

    public class ReaderEvents {
        private final List<RfidEventsListener> mListeners = new CopyOnWriteArrayList<>();
        private boolean mReaderDisconnectEvent;
        private boolean mTagReadEvent;
        private boolean mHandheldEvent;
        private boolean mBatteryEvent;

        public void addEventsListener(RfidEventsListener listener) {
            mListeners.add(listener);
        }

        public void removeEventsListener(RfidEventsListener listener) {
            mListeners.remove(listener);
        }

        public void setReaderDisconnectEvent(boolean enable) {
            mReaderDisconnectEvent = enable;
        }

        public void setTagReadEvent(boolean enable) {
            mTagReadEvent = enable;
        }

        public void setHandheldEvent(boolean enable) {
            mHandheldEvent = enable;
        }

        public void setBatteryEvent(boolean enable) {
            mBatteryEvent = enable;
        }

        void notifyStatus(RfidStatusEvents event) {
            for (RfidEventsListener listener : mListeners) {
                listener.eventStatusNotify(event);
            }
        }
    }

    public class ReaderActions {
        public final InventoryAction Inventory = new InventoryAction();
        public final TagAccess TagAccess = new TagAccess(RFIDReader.this);
        public final PreFilters PreFilters = new PreFilters();
        private final Deque<TagData> mReadTags = new ArrayDeque<>();
        private final Set<String> mReported = new HashSet<>();

        /** @return at most max of the tags read and not taken yet, or null when there is none */
        public synchronized TagData[] getReadTags(int max) {
            final List<TagData> tags = new ArrayList<>();
            while (tags.size() < max && !mReadTags.isEmpty()) {
                tags.add(mReadTags.poll());
            }
            return tags.isEmpty() ? null : tags.toArray(new TagData[0]);
        }

        public synchronized void purgeTags() {
            mReadTags.clear();
            mReported.clear();
        }

        /** @return the tags in the field that pass the pre-filters */
        List<DeviceFile.FieldTag> tagsInField() {
            final List<DeviceFile.FieldTag> tags = new ArrayList<>();
            for (DeviceFile.FieldTag tag : mDevice.tags) {
                if (PreFilters.matches(tag)) {
                    tags.add(tag);
                }
            }
            return tags;
        }

        /** Stores the results of one round and tells the listeners. */
        void report(List<TagData> round) {
            synchronized (this) {
                for (TagData tag : round) {
                    if (!Config.mUniqueTagReport || mReported.add(tag.getTagID())) {
                        mReadTags.add(tag);
                    }
                }
            }
            if (Events.mTagReadEvent) {
                for (RfidEventsListener listener : Events.mListeners) {
                    listener.eventReadNotify(new RfidReadEvents());
                }
            }
        }

        public class InventoryAction {
            /** One inventory round over the tags in the field. */
            public void perform() throws InvalidUsageException, OperationFailureException {
                // The SDK's perform starts an inventory that keeps running until stop is called.
                // Here one round is stored, and the listeners are called on the caller's thread
                // before perform returns.
                checkConnected();
                final List<TagData> round = new ArrayList<>();
                for (DeviceFile.FieldTag tag : tagsInField()) {
                    round.add(new TagData(tag.epc(), null, null, tag.rssi));
                }
                report(round);
            }

            /** A round ends by itself, so there is no inventory left to stop. */
            public void stop() throws InvalidUsageException, OperationFailureException {
                checkConnected();
            }
        }
    }

    public class Capabilities {
        public final RFModes RFModes = new RFModes();

        /**
         * The levels are a fixed table of 61 values here. A real reader reports its own levels,
         * which depend on the model.
         */
        public int[] getTransmitPowerLevelValues() {
            return TRANSMIT_POWER_LEVELS.clone();
        }
    }

    public static class RFModes {
        public RFModeTable getRFModeTableInfo(int index) {
            return new RFModeTable();
        }
    }
}
