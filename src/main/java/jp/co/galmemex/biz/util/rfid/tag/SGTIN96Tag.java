package jp.co.galmemex.biz.util.rfid.tag;

import java.math.BigInteger;
import java.util.Map;

/**
 * A GS1 SGTIN-96 EPC: header 0x30, filter (3 bits), partition (3 bits), company prefix and item
 * reference (44 bits, split by the partition) and serial (38 bits).
 */
public class SGTIN96Tag extends Tag {
    /** Bits of the company prefix by partition; the item reference has the rest of 44. */
    private static final int[] COMPANY_PREFIX_BITS = {40, 37, 34, 30, 27, 24, 20};
    /** Digits of the company prefix by partition; the item reference has the rest of 13. */
    private static final int[] COMPANY_PREFIX_DIGITS = {12, 11, 10, 9, 8, 7, 6};

    private final int filter;
    private final int partition;
    private final String companyPrefix;
    private final String itemReference;
    private final long serial;

    private SGTIN96Tag(int filter, int partition, String companyPrefix, String itemReference, long serial) {
        this.filter = filter;
        this.partition = partition;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.serial = serial;
    }

    /**
     * @param epc the EPC in hex
     * @return the decoded tag, or null when the EPC is not an SGTIN-96
     */
    public static SGTIN96Tag parse(String epc) {
        if (epc.length() != 24 || getEpcHeader(epc) != 0x30) {
            return null;
        }
        final BigInteger bits = new BigInteger(epc, 16);
        final int partition = field(bits, 82, 3).intValue();
        if (partition >= COMPANY_PREFIX_BITS.length) {
            return null;
        }
        final int prefixBits = COMPANY_PREFIX_BITS[partition];
        final int prefixDigits = COMPANY_PREFIX_DIGITS[partition];
        return new SGTIN96Tag(field(bits, 85, 3).intValue(), partition,
                digits(field(bits, 82 - prefixBits, prefixBits), prefixDigits),
                digits(field(bits, 38, 44 - prefixBits), 13 - prefixDigits),
                field(bits, 0, 38).longValue());
    }

    /** The count bits that start at bit from, counted from the EPC's last bit. */
    private static BigInteger field(BigInteger bits, int from, int count) {
        return bits.shiftRight(from).and(BigInteger.ONE.shiftLeft(count).subtract(BigInteger.ONE));
    }

    private static String digits(BigInteger value, int count) {
        final String text = value.toString();
        return "0".repeat(Math.max(0, count - text.length())) + text;
    }

    @Override
    public void writeToJSON(Map<String, Object> json) {
        json.put("filter", filter);
        json.put("partition", partition);
        json.put("companyprefix", companyPrefix);
        json.put("itemreference", itemReference);
        json.put("serial", serial);
    }
}
