// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

/**
 * The settings of the reader's single antenna, antenna 1.
 */
public class Antennas {
    private final RFIDReader mReader;
    /**
     * This stub keeps the antenna settings only in this object, unlike the SDK, which applies them
     * to the connected reader.
     */
    private SingulationControl mSingulationControl = new SingulationControl();
    private AntennaRfConfig mAntennaRfConfig = new AntennaRfConfig();

    Antennas(RFIDReader reader) {
        mReader = reader;
    }

    private void checkAntenna(int antenna) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        if (antenna != 1) {
            throw new InvalidUsageException("no antenna " + antenna);
        }
    }

    public SingulationControl getSingulationControl(int antenna) throws InvalidUsageException, OperationFailureException {
        checkAntenna(antenna);
        return mSingulationControl;
    }

    /** The tag population must be positive. */
    public void setSingulationControl(int antenna, SingulationControl control)
            throws InvalidUsageException, OperationFailureException {
        checkAntenna(antenna);
        if (control.getTagPopulation() < 1) {
            throw new InvalidUsageException("tag population out of range");
        }
        mSingulationControl = control;
    }

    public AntennaRfConfig getAntennaRfConfig(int antenna) throws InvalidUsageException, OperationFailureException {
        checkAntenna(antenna);
        return new AntennaRfConfig(mAntennaRfConfig);
    }

    /** The power index must be in the power table and the RF mode in the RF mode table. */
    public void setAntennaRfConfig(int antenna, AntennaRfConfig config)
            throws InvalidUsageException, OperationFailureException {
        checkAntenna(antenna);
        if (config.mTransmitPowerIndex < 0 || config.mTransmitPowerIndex >= RFIDReader.TRANSMIT_POWER_LEVELS.length
                || config.mRfModeTableIndex < 0 || config.mRfModeTableIndex >= RFModeTable.MODE_COUNT) {
            throw new InvalidUsageException("antenna setting out of range");
        }
        mAntennaRfConfig = new AntennaRfConfig(config);
    }

    public static class SingulationControl {
        private short mTagPopulation = 32;
        private SESSION mSession = SESSION.SESSION_S0;
        public final SingulationAction Action = new SingulationAction();

        public short getTagPopulation() {
            return mTagPopulation;
        }

        public void setTagPopulation(short population) {
            mTagPopulation = population;
        }

        public SESSION getSession() {
            return mSession;
        }

        public void setSession(SESSION session) {
            mSession = session;
        }
    }

    public static class SingulationAction {
        private INVENTORY_STATE mInventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
        private boolean mStateAware = false;
        private SL_FLAG mSLFlag = SL_FLAG.SL_FLAG_DEASSERTED;

        public void setInventoryState(INVENTORY_STATE state) {
            mInventoryState = state;
        }

        public void setPerformStateAwareSingulationAction(boolean perform) {
            mStateAware = perform;
        }

        public void setSLFlag(SL_FLAG flag) {
            mSLFlag = flag;
        }
    }

    public static class AntennaRfConfig {
        private int mTransmitPowerIndex = RFIDReader.TRANSMIT_POWER_LEVELS.length - 1;
        private long mRfModeTableIndex = 0;

        AntennaRfConfig() {
        }

        AntennaRfConfig(AntennaRfConfig other) {
            mTransmitPowerIndex = other.mTransmitPowerIndex;
            mRfModeTableIndex = other.mRfModeTableIndex;
        }

        public int getTransmitPowerIndex() {
            return mTransmitPowerIndex;
        }

        public void setTransmitPowerIndex(int index) {
            mTransmitPowerIndex = index;
        }

        public long getrfModeTableIndex() {
            return mRfModeTableIndex;
        }

        public void setrfModeTableIndex(long index) {
            mRfModeTableIndex = index;
        }
    }
}
