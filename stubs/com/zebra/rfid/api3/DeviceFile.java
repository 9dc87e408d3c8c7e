// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The simulated devices: the readers found, the tags in their field, the battery level and the
 * barcodes that the paired scanner will read, from the plain text file that the system property
 * zebra.device.file names. Lines (# starts a comment):
 * <pre>
 * reader NAME ADDRESS BLUETOOTH|SERVICE_SERIAL
 * battery LEVEL
 * tag EPC [kill=HEX8] [access=HEX8] [tid=HEX] [user=HEX] [rssi=DBM]
 * barcode SDK_TYPE TEXT
 * </pre>
 * The file is read again when it changes; until then tag memory and the barcodes left keep their state.
 */
public final class DeviceFile {
    public static final String PROPERTY = "zebra.device.file";
    private static DeviceFile sLoaded;

    private final File mFile;
    private final long mModified;
    private final List<String[]> mReaders = new ArrayList<>();
    int battery = 100;
    final List<FieldTag> tags = new CopyOnWriteArrayList<>();
    private final Deque<Barcode> mBarcodes = new ArrayDeque<>();

    public static synchronized DeviceFile load() throws IOException {
        final File file = new File(System.getProperty(PROPERTY, "stubs/sample-device.txt"));
        if (sLoaded == null || !sLoaded.mFile.equals(file) || sLoaded.mModified != file.lastModified()) {
            sLoaded = new DeviceFile(file);
        }
        return sLoaded;
    }

    private DeviceFile(File file) throws IOException {
        mFile = file;
        mModified = file.lastModified();
        for (String line : Files.readAllLines(file.toPath())) {
            final String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "reader": mReaders.add(words); break;
                case "battery": battery = Integer.parseInt(words[1]); break;
                case "tag": tags.add(new FieldTag(words)); break;
                case "barcode":
                    mBarcodes.add(new Barcode(Integer.parseInt(words[1]),
                            line.trim().split("\\s+", 3)[2].getBytes(StandardCharsets.UTF_8)));
                    break;
                default:
                    if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                        throw new IOException("unknown line in " + file + ": " + line);
                    }
            }
        }
    }

    /** @return the reader lines' words: "reader", NAME, ADDRESS and transport */
    public List<String[]> getReaders() {
        return mReaders;
    }

    /** @return the next barcode that the scanner reads, or null when none is left */
    public synchronized Barcode nextBarcode() {
        return mBarcodes.poll();
    }

    public static final class Barcode {
        public final int type;
        public final byte[] data;

        Barcode(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static byte[] hex(String text) {
        final byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        final StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    /**
     * A tag: its four memory banks (reserved: kill and access password; EPC: CRC, PC and EPC; TID;
     * user) and the lock of each field. A wrong non-zero password fails every access; a locked field
     * needs the access password; a perma-locked one can't be changed.
     */
    static final class FieldTag {
        final byte[][] banks = new byte[4][];
        final float rssi;
        private final Map<LOCK_DATA_FIELD, LOCK_PRIVILEGE> mLocks = new EnumMap<>(LOCK_DATA_FIELD.class);

        FieldTag(String[] words) {
            final Map<String, String> options = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                final String[] option = words[i].split("=", 2);
                options.put(option[0], option[1]);
            }
            final String epc = words[1];
            banks[0] = hex(options.getOrDefault("kill", "00000000") + options.getOrDefault("access", "00000000"));
            banks[1] = hex(String.format("0000%04X", (epc.length() / 4) << 11) + epc);
            banks[2] = hex(options.getOrDefault("tid", ""));
            banks[3] = hex(options.getOrDefault("user", ""));
            rssi = Float.parseFloat(options.getOrDefault("rssi", "-50"));
        }

        /** @return the EPC, as long as the PC word says */
        String epc() {
            return hex(Arrays.copyOfRange(banks[1], 4, 4 + ((banks[1][2] & 0xFF) >> 3) * 2));
        }

        private long password(int byteOffset) {
            return Long.parseLong(hex(Arrays.copyOfRange(banks[0], byteOffset, byteOffset + 4)), 16);
        }

        private boolean allowed(LOCK_DATA_FIELD field, long password) {
            final LOCK_PRIVILEGE lock = mLocks.get(field);
            return lock != LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK
                    && (lock != LOCK_PRIVILEGE.LOCK_PRIVILEGE_READ_WRITE || password == password(4));
        }

        private boolean open(long password) {
            return password == 0 || password == password(4);
        }

        /** The fields that the words from offset, count words, of a bank are in. */
        private List<LOCK_DATA_FIELD> fields(int bank, int offset, int count) {
            final List<LOCK_DATA_FIELD> fields = new ArrayList<>();
            if (bank == 0) {
                if (offset < 2) fields.add(LOCK_DATA_FIELD.LOCK_KILL_PASSWORD);
                if (offset + count > 2) fields.add(LOCK_DATA_FIELD.LOCK_ACCESS_PASSWORD);
            } else {
                fields.add(LOCK_DATA_FIELD.values()[bank + 1]);
            }
            return fields;
        }

        private boolean inRange(int bank, int offset, int count) {
            return offset >= 0 && count >= 0 && (offset + count) * 2 <= banks[bank].length;
        }

        private boolean unlocked(int bank, int offset, int count, long password) {
            for (LOCK_DATA_FIELD field : fields(bank, offset, count)) {
                if (!allowed(field, password)) return false;
            }
            return true;
        }

        /** @return the words read in hex (count 0: to the end of the bank), or null when it fails */
        String read(int bank, int offset, int count, long password) {
            if (count == 0) count = banks[bank].length / 2 - offset;
            if (!open(password) || !inRange(bank, offset, count)
                    || bank == 0 && !unlocked(bank, offset, count, password)) {
                return null;
            }
            return hex(Arrays.copyOfRange(banks[bank], offset * 2, (offset + count) * 2));
        }

        /** Writes whole words of data. */
        boolean write(int bank, int offset, byte[] data, long password) {
            final int count = data.length / 2;
            if (!open(password) || !inRange(bank, offset, count) || !unlocked(bank, offset, count, password)) {
                return false;
            }
            System.arraycopy(data, 0, banks[bank], offset * 2, count * 2);
            return true;
        }

        boolean lock(LOCK_DATA_FIELD field, LOCK_PRIVILEGE privilege, long password) {
            final LOCK_PRIVILEGE lock = mLocks.get(field);
            final boolean permanent = lock == LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK
                    || lock == LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_UNLOCK;
            if (password != password(4) || permanent && lock != privilege) return false;
            mLocks.put(field, privilege);
            return true;
        }

        boolean kill(long password) {
            return password(0) != 0 && password == password(0);
        }
    }
}
