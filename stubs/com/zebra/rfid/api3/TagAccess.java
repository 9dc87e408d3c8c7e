// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Memory access to the tags in the field that pass the pre-filters; each access ends within its call.
 */
public class TagAccess {
    private final RFIDReader mReader;

    TagAccess(RFIDReader reader) {
        mReader = reader;
    }

    public class ReadAccessParams {
        private MEMORY_BANK mMemoryBank = MEMORY_BANK.MEMORY_BANK_EPC;
        private int mOffset;
        private int mCount;
        private long mAccessPassword;

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            mMemoryBank = memoryBank;
        }

        public void setOffset(int offset) {
            mOffset = offset;
        }

        public void setCount(int count) {
            mCount = count;
        }

        public void setAccessPassword(long password) {
            mAccessPassword = password & 0xFFFFFFFFL;
        }
    }

    public class WriteAccessParams {
        private MEMORY_BANK mMemoryBank = MEMORY_BANK.MEMORY_BANK_EPC;
        private int mOffset;
        private String mWriteData = "";
        private int mWriteDataLength;
        private long mAccessPassword;

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            mMemoryBank = memoryBank;
        }

        public void setOffset(int offset) {
            mOffset = offset;
        }

        /** @param data hex */
        public void setWriteData(String data) {
            mWriteData = data;
        }

        /** @param length in words */
        public void setWriteDataLength(int length) {
            mWriteDataLength = length;
        }

        public void setAccessPassword(long password) {
            mAccessPassword = password & 0xFFFFFFFFL;
        }
    }

    public class LockAccessParams {
        private LOCK_DATA_FIELD mField;
        private LOCK_PRIVILEGE mPrivilege;
        private long mAccessPassword;

        public void setLockPrivilege(LOCK_DATA_FIELD field, LOCK_PRIVILEGE privilege) {
            mField = field;
            mPrivilege = privilege;
        }

        public void setAccessPassword(long password) {
            mAccessPassword = password & 0xFFFFFFFFL;
        }
    }

    public class KillAccessParams {
        private long mKillPassword;

        public void setKillPassword(long password) {
            mKillPassword = password & 0xFFFFFFFFL;
        }
    }

    /** Reads every tag once; the results come as read tags, a failed one with ACCESS_FAILURE. */
    public void readEvent(ReadAccessParams params, Object accessFilter, Object antennaInfo)
            throws InvalidUsageException, OperationFailureException {
        // The access filter and antenna info are ignored, so every tag that passes the pre-filters
        // is read in one pass. The SDK's readEvent is narrowed by its access filter and keeps
        // running until stopAccess.
        mReader.checkConnected();
        final List<TagData> round = new ArrayList<>();
        for (DeviceFile.FieldTag tag : mReader.Actions.tagsInField()) {
            final String data = tag.read(params.mMemoryBank.ordinal(), params.mOffset, params.mCount, params.mAccessPassword);
            round.add(new TagData(tag.epc(), data, data != null
                    ? ACCESS_OPERATION_STATUS.ACCESS_SUCCESS : ACCESS_OPERATION_STATUS.ACCESS_FAILURE, tag.rssi));
        }
        mReader.Actions.report(round);
    }

    /**
     * The tagData argument is ignored here, whereas the SDK fills it with the accessed tag's data.
     */
    public void writeWait(String epc, WriteAccessParams params, Object antennaInfo, Object tagData)
            throws InvalidUsageException, OperationFailureException {
        final byte[] data = Arrays.copyOf(DeviceFile.hex(params.mWriteData), params.mWriteDataLength * 2);
        succeed(find(epc).write(params.mMemoryBank.ordinal(), params.mOffset, data, params.mAccessPassword));
    }

    public void lockWait(String epc, LockAccessParams params, Object antennaInfo)
            throws InvalidUsageException, OperationFailureException {
        succeed(find(epc).lock(params.mField, params.mPrivilege, params.mAccessPassword));
    }

    /** A killed tag leaves the field for good. */
    public void killWait(String epc, KillAccessParams params, Object antennaInfo)
            throws InvalidUsageException, OperationFailureException {
        final DeviceFile.FieldTag tag = find(epc);
        succeed(tag.kill(params.mKillPassword));
        mReader.mDevice.tags.remove(tag);
    }

    /**
     * Only the connection is checked, because readEvent has already ended by the time this runs.
     * In the SDK, this call ends a running readEvent.
     */
    public void stopAccess() throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
    }

    private DeviceFile.FieldTag find(String epc) throws OperationFailureException {
        mReader.checkConnected();
        for (DeviceFile.FieldTag tag : mReader.Actions.tagsInField()) {
            if (tag.epc().equalsIgnoreCase(epc)) {
                return tag;
            }
        }
        throw new OperationFailureException(RFIDResults.RFID_ACCESS_TAG_NOT_FOUND, "no tag " + epc);
    }

    private static void succeed(boolean done) throws OperationFailureException {
        if (!done) {
            throw new OperationFailureException(RFIDResults.RFID_ACCESS_FAILED, "the tag refused the access");
        }
    }
}
