// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Masks that choose the tags that answer: a tag answers when it matches every pre-filter.
 */
public class PreFilters {
    private final List<PreFilter> mFilters = new CopyOnWriteArrayList<>();

    public int length() {
        return mFilters.size();
    }

    public PreFilter getPreFilter(int index) {
        return index < mFilters.size() ? mFilters.get(index) : null;
    }

    public void add(PreFilter filter) throws InvalidUsageException, OperationFailureException {
        mFilters.add(filter);
    }

    public void delete(PreFilter filter) throws InvalidUsageException, OperationFailureException {
        mFilters.remove(filter);
    }

    boolean matches(DeviceFile.FieldTag tag) {
        for (PreFilter filter : mFilters) {
            if (!filter.matches(tag)) {
                return false;
            }
        }
        return true;
    }

    public class PreFilter {
        public final StateAware StateAwareAction = new StateAware();
        private MEMORY_BANK mMemoryBank = MEMORY_BANK.MEMORY_BANK_EPC;
        private int mBitOffset = 0;
        private int mBitCount = 0;
        private byte[] mPattern = new byte[0];

        /**
         * The antenna ID is ignored in this stub, so a filter applies to every tag in the field,
         * whereas the SDK applies a pre-filter only on the antenna it names.
         */
        public void setAntennaID(short antennaID) {
        }

        public void setMemoryBank(MEMORY_BANK memoryBank) {
            mMemoryBank = memoryBank;
        }

        public void setBitOffset(int bitOffset) {
            mBitOffset = bitOffset;
        }

        public void setTagPatternBitCount(int bitCount) {
            mBitCount = bitCount;
        }

        /** @param pattern hex; bits past its end count as 0 */
        public void setTagPattern(String pattern) {
            mPattern = DeviceFile.hex(pattern);
        }

        /**
         * The filter action is ignored here, and the target and action stored through
         * StateAwareAction are never read by matches, so each filter works only as a mask. On a
         * reader, these settings decide how a match changes a tag's inventoried state.
         */
        public void setFilterAction(FILTER_ACTION action) {
        }

        /** The bank's bits from the offset equal the pattern's first bits. */
        boolean matches(DeviceFile.FieldTag tag) {
            final byte[] bank = tag.banks[mMemoryBank.ordinal()];
            for (int i = 0; i < mBitCount; i++) {
                final int bit = mBitOffset + i;
                final int expected = i < mPattern.length * 8 ? (mPattern[i / 8] >> (7 - i % 8)) & 1 : 0;
                if (bit >= bank.length * 8 || ((bank[bit / 8] >> (7 - bit % 8)) & 1) != expected) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class StateAware {
        private TARGET mTarget;
        private STATE_AWARE_ACTION mAction;

        public void setTarget(TARGET target) {
            mTarget = target;
        }

        public void setStateAwareAction(STATE_AWARE_ACTION action) {
            mAction = action;
        }
    }
}
