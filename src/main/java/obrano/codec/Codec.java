/*
 * Static helpers for the binary protocol and for display text. Numbers are read and written
 * big-endian in byte arrays. Each write returns the offset just past its bytes, so calls can be
 * chained when building a packet. Strings go out as space-padded fixed-width byte fields. Other
 * helpers map stock codes to a market prefix, turn integer cents into decimal strings, split and
 * join "@"-separated text, and merge minute-line points into coarser bars.
 */
package obrano.codec;

import java.util.Vector;

import obrano.net.MinlinePoint;

public class Codec {
    /**
     * Measures the text in bytes of the platform default charset, not in chars, and adds one
     * leading space per missing byte: "ab" at width 4 gives "  ab".
     */
    public static String padLeft(String text, int width) {
        int byteLength = text.getBytes().length;
        if (byteLength == width) {
            // already the requested width
        } else if (byteLength < width) {
            int count = 0;
            while (count < (width - byteLength)) {
                text = " ".concat(text);
                count++;
            }
        } else {
            // Too long: keeps the first width bytes, decoded back into a String.
            text = new String(text.getBytes(), 0, width);
        }
        return text;
    }

    /**
     * Big-endian: data[offset] is the high byte. Each byte is masked with 255 so its sign does not
     * spread into the upper bits.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) ((((data[offset] & 255) << 8) | (data[(offset + 1)] & 255)));
    }

    public static int readInt(byte[] data, int offset) {
        return (((((((data[offset] & 255) << 24) | ((data[(offset + 1)] & 255) << 16)) | ((data[(offset + 2)] & 255) << 8)) | (data[(offset + 3)] & 255))));
    }

    /**
     * Each byte is widened to long before shifting; an int shifted by 56 would use only the low
     * five bits of the count (24) and land in the wrong place.
     */
    public static long readLong(byte[] data, int offset) {
        return (((long) (data[offset] & 255) << 56) | ((long) (data[(offset + 1)] & 255) << 48) | ((long) (data[(offset + 2)] & 255) << 40) | ((long) (data[(offset + 3)] & 255) << 32)
                | ((long) (data[(offset + 4)] & 255) << 24) | ((long) (data[(offset + 5)] & 255) << 16) | ((long) (data[(offset + 6)] & 255) << 8) | (long) (data[(offset + 7)] & 255));
    }

    /**
     * Returns offset + 2, the next free position, which lets callers nest writes as
     * ServerConnection does for its headers.
     */
    public static int writeShort(byte[] data, int offset, short value) {
        data[offset] = ((byte) ((value >> 8) & 255));
        data[(offset + 1)] = ((byte) (value & 255));
        return (offset + 2);
    }

    public static int writeInt(byte[] data, int offset, int value) {
        data[offset] = ((byte) ((value >> 24) & 255));
        data[(offset + 1)] = ((byte) ((value >> 16) & 255));
        data[(offset + 2)] = ((byte) ((value >> 8) & 255));
        data[(offset + 3)] = ((byte) (value & 255));
        return (offset + 4);
    }

    public static int writeLong(byte[] data, int offset, long value) {
        data[offset] = ((byte) ((value >> 56) & 255));
        data[(offset + 1)] = ((byte) ((value >> 48) & 255));
        data[(offset + 2)] = ((byte) ((value >> 40) & 255));
        data[(offset + 3)] = ((byte) ((value >> 32) & 255));
        data[(offset + 4)] = ((byte) ((value >> 24) & 255));
        data[(offset + 5)] = ((byte) ((value >> 16) & 255));
        data[(offset + 6)] = ((byte) ((value >> 8) & 255));
        data[(offset + 7)] = ((byte) (value & 255));
        return (offset + 8);
    }

    /**
     * Writes exactly width bytes, the text left-padded with spaces: "600000" at width 8 becomes
     * two spaces followed by the six digits.
     */
    public static int writeFixedString(byte[] data, int offset, String text, int width) {
        byte[] padded = Codec.padLeft(text, width).getBytes();
        System.arraycopy(padded, 0, data, offset, width);
        return (offset + width);
    }

    /**
     * Copies all of the text's bytes with no length prefix or padding, so the caller must leave
     * enough room after offset.
     */
    public static int writeString(byte[] data, int offset, String text) {
        int length = text.getBytes().length;
        System.arraycopy(text.getBytes(), 0, data, offset, length);
        return (offset + length);
    }

    /**
     * Prepends the result of marketCode, so "600000" gives "SH600000"; a code matching neither
     * list comes back unchanged.
     */
    public static String withMarketPrefix(String code) {
        return (Codec.marketCode(code) + code);
    }

    /**
     * Returns one of two fixed names: the first for "SH", the second for every other result,
     * including an empty market.
     */
    public static String marketName(String code) {
        String name;
        if (Codec.marketCode(code).equals("SH")) {
            name = "\u6caa\u5e02";
        } else {
            name = "\u6df1\u5e02";
        }
        return name;
    }

    /**
     * The first list is tried before the second, so a prefix in both, such as "00", "11" or "12",
     * yields "SH". A code matching neither list returns the empty string.
     */
    public static String marketCode(String code) {
        String market = "";
        if ((code.startsWith("600") || (code.startsWith("900") || (code.startsWith("181") || (code.startsWith("201") || (code.startsWith("500") || (code.startsWith("550") || (code.startsWith("01") || (code.startsWith("00") || (code.startsWith("100") || (code.startsWith("12") || code.startsWith("11")))))))))))) {
            market = "SH";
        } else if ((code.startsWith("00") || (code.startsWith("20") || (code.startsWith("131") || (code.startsWith("10") || (code.startsWith("11") || (code.startsWith("12") || (code.startsWith("13") || code.startsWith("18"))))))))) {
            market = "SZ";
        }
        return market;
    }

    /**
     * Turns a decimal price string into whole cents as text by dropping the dot: "12" gives
     * "1200", "12.3" gives "1230", "12.345" gives "1234".
     */
    public static String formatPriceCents(String price) {
        String result;
        int dotIndex = price.indexOf(".");
        if (dotIndex <= 0) {
            result = (price + "00");
        } else {
            String integerPart = price.substring(0, dotIndex);
            int length = price.length();
            // Number of digits after the dot; digits beyond two are cut off, not rounded.
            switch ((length - dotIndex) - 1) {
                case 0:
                    result = (integerPart + "00");
                    break;
                case 1:
                    result = (integerPart + (price.substring((dotIndex + 1), length) + "0"));
                    break;
                default:
                    result = (integerPart + price.substring((dotIndex + 1), (dotIndex + 3)));
                    break;
            }
        }
        return result;
    }

    /**
     * Renders cents as a two-decimal string: 5 gives "0.05", 1234 gives "12.34", -1234 gives
     * "-12.34".
     */
    public static String formatCents(int cents) {
        String result;
        if (cents != 0) {
            String digits = String.valueOf(cents);
            // Works on the digits without the minus so the length cases count digits only; the
            // sign goes back on at the end.
            if (cents < 0) {
                digits = digits.substring(1, digits.length());
            }
            int length = digits.length();
            switch (length) {
                case 0:
                    result = "0.00";
                    break;
                case 1:
                    result = ("0.0" + digits);
                    break;
                case 2:
                    result = ("0." + digits);
                    break;
                default:
                    result = new StringBuffer(digits.substring(0, (length - 2))).append(".").append(digits.substring((length - 2), length)).toString();
                    break;
            }
            if (cents < 0) {
                result = ("-" + result);
            }
        } else {
            result = "0.00";
        }
        return result;
    }

    /**
     * Puts a dot before the last two digits, padding with zeros: "" gives "0.00", "7" gives
     * "0.07", "1234" gives "12.34". A leading minus stays in front: "-5" gives "-0.05".
     */
    public static String insertDecimalPoint(String digits) {
        if (digits.startsWith("-")) {
            return "-".concat(Codec.insertDecimalPoint(digits.substring(1)));
        }
        String result;
        int length = digits.length();
        switch (length) {
            case 0:
                result = "0.00";
                break;
            case 1:
                result = ("0.0" + digits);
                break;
            case 2:
                result = ("0." + digits);
                break;
            default:
                result = new StringBuffer(digits.substring(0, (length - 2))).append(".").append(digits.substring((length - 2), length)).toString();
                break;
        }
        return result;
    }

    /**
     * Same output as formatCents but for a long, delegating to insertDecimalPoint, which handles
     * the sign itself.
     */
    public static String formatCentsLong(long cents) {
        String result;
        if (cents != 0) {
            result = Codec.insertDecimalPoint(String.valueOf(cents));
        } else {
            result = "0.00";
        }
        return result;
    }

    /**
     * Merges every groupSize consecutive points into one. Volumes are summed, the time comes from
     * the group's last point, and the price is the integer mean of the group's prices. Five points
     * with groupSize 2 give three points, the last built from a single point. A null or empty
     * Vector, or a groupSize of 0, returns the input Vector itself.
     */
    public static Vector mergeBars(Vector points, int groupSize) {
        if ((points != null) && (groupSize != 0)) {
            if (points.size() != 0) {
                Vector merged = new Vector();
                MinlinePoint current = null;
                int priceSum = 0;
                int count = 0;
                int index = 0;
                while (index < points.size()) {
                    MinlinePoint point = (MinlinePoint) points.elementAt(index);
                    // Not the first point of a group, so it is folded into the open point.
                    if ((index % groupSize) != 0) {
                        current.volume += point.volume;
                        current.time = point.time;
                        priceSum += point.price;
                        count++;
                    } else {
                        // Index 0 has no open point yet; at every later group start the previous
                        // point is finished and stored before a new one opens.
                        if (index != 0) {
                            current.price = (priceSum / count);
                            merged.addElement(current);
                            count = 0;
                            priceSum = 0;
                        }
                        current = new MinlinePoint();
                        current.volume = point.volume;
                        current.time = point.time;
                        priceSum += point.price;
                        count++;
                    }
                    index++;
                }
                // flush the last group
                if (count != 0) {
                    current.price = (priceSum / count);
                    merged.addElement(current);
                }
                return merged;
            } else {
                return points;
            }
        } else {
            return points;
        }
    }

    /**
     * Rewrites in place each byte pair -93, -84 as 44 (an ASCII comma) followed by 0, so the array
     * length never changes.
     */
    public static void fixSeparators(byte[] data) {
        int index = 0;
        // Stops one short of the end so data[index + 1] stays in range.
        while (index < (data.length - 1)) {
            if ((data[index] == -93) && (data[(index + 1)] == -84)) {
                data[index] = 44;
                data[(index + 1)] = 0;
            }
            index++;
        }
    }

    /**
     * True only for the nine listed six-digit codes; anything else, including a prefixed code such
     * as "SH000001", gives false.
     */
    public static boolean isIndexCode(String code) {
        if ((!code.equals("000001")) && ((!code.equals("000002")) && ((!code.equals("000004")) && ((!code.equals("000005")) && ((!code.equals("000006")) && ((!code.equals("000007")) && ((!code.equals("000008")) && ((!code.equals("000010")) && (!code.equals("000011")))))))))) {
            return false;
        }
        return true;
    }

    public static Vector splitAtSeparator(String text) {
        Vector parts = new Vector();
        while (true) {
            int separatorIndex = text.indexOf("@");
            if (separatorIndex >= 0) {
                parts.addElement(text.substring(0, separatorIndex));
                text = text.substring((separatorIndex + 1), text.length());
            } else {
                break;
            }
        }
        parts.addElement(text);
        return parts;
    }

    /**
     * Inverse of splitAtSeparator: elements are joined with "@", and an empty Vector gives the
     * empty string. The first element must be a String; later ones are concatenated as objects.
     */
    public static String joinAtSeparator(Vector parts) {
        int size = parts.size();
        StringBuffer buffer = new StringBuffer();
        int index = 0;
        while (index < size) {
            if (index == 0) {
                buffer.append(((String) parts.elementAt(index)));
            } else {
                buffer.append(("@" + parts.elementAt(index)));
            }
            index++;
        }
        return buffer.toString();
    }

    // The chunk size is fixed at 8; the two int arguments are not used.
    public static Vector splitIntoChunks(String text, int width, int limit) {
        Vector chunks = new Vector();
        int length = text.length();
        // Rounds up: 19 characters give 3 chunks of 8, 8 and 3, and an empty string gives no
        // chunks.
        int chunkCount = (length / 8);
        if ((length % 8) != 0) {
            chunkCount++;
        }
        int index = 0;
        while (index < chunkCount) {
            int start = (index * 8);
            int end = ((index + 1) * 8);
            if (end > length) {
                end = length;
            }
            chunks.addElement(text.substring(start, end));
            index++;
        }
        return chunks;
    }

    /**
     * Reads byteLength / 2 big-endian two-byte chars starting at offset; an odd final byte is
     * ignored.
     */
    public static String readUnicodeString(byte[] data, int offset, int byteLength) {
        char[] chars = new char[(byteLength / 2)];
        int index = 0;
        while (index < chars.length) {
            chars[index] = 0;
            index++;
        }
        index = 0;
        while (index < (byteLength / 2)) {
            // Only nonzero pairs are decoded; a zero pair leaves the char at 0.
            if ((data[((offset + (index * 2)))] != 0) || (data[((offset + (index * 2)) + 1)] != 0)) {
                chars[index] = ((char) ((((data[((offset + (index * 2)))] & 255) << 8) | (data[((offset + (index * 2)) + 1)] & 255))));
            }
            // Every zero char becomes a space, so the result keeps exactly byteLength / 2 chars.
            if (chars[index] == 0) {
                chars[index] = 32;
            }
            index++;
        }
        String result = String.valueOf(chars);
        result.trim();
        return result;
    }
}
