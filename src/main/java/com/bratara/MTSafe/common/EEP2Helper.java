/*
 * Converts between hex strings, bytes, integers and text, and parses geofence records from hex.
 * Numeric fields arrive as little-endian hex, so hexToInt reverses them with hexStringToByteArray
 * and then folds them with byteToInt2. Name text is decoded by hex2Unicode as UTF-8, or by
 * hex2Unicodepuls after toLittleEndianHex swaps each byte pair. All methods are static and keep no
 * state.
 */
package com.bratara.MTSafe.common;

import com.bratara.MTSafe.datastructure.GeofenceItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EEP2Helper {

    /**
     * Setting codes offered to callers; nothing in this class reads them.
     */
    public static final String CODE_AUTHNUMBER1 = "7001";

    public static final String CODE_AUTHNUMBER2 = "7002";

    public static final String CODE_AUTHNUMBER3 = "7003";

    public static final String CODE_EEPGPRSINTERVAL = "2804";

    public static final String CODE_EEPOVERSPEED = "3005";

    public static final String CODE_EEPDISTANCE = "3003";

    public static final String CODE_EEPGEOFENCE1 = "3180";

    public static final String CODE_EEPGEOFENCE2 = "3181";

    public static final String CODE_EEPGEOFENCE3 = "3182";

    public static final String CODE_EEPGEOFENCE4 = "3183";

    public static final String CODE_EEPGEOFENCE5 = "3184";

    public static final String CODE_EEPGEOFENCE6 = "3185";

    public static final String CODE_EEPGEOFENCE7 = "3186";

    public static final String CODE_EEPGEOFENCE8 = "3187";

    public static final String CODE_WORK_MODE = "3016";

    public static final String CODE_TRACK_PASSWORD = "3017";

    /**
     *Hex 转 Byte
     */
    public static byte[] hexToBytes(String hexString) {
        // Two characters make one byte, and a trailing odd character is ignored; "1AFF" gives 26,
        // then 255, which the check below turns into -1.
        char[] hex = hexString.toCharArray();
        int length = hex.length / 2;
        byte[] rawData = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hex[i * 2], 16);
            int low = Character.digit(hex[i * 2 + 1], 16);
            int value = (high << 4) | low;
            if (value > 127)
                value -= 256;
            rawData[i] = (byte) value;
        }
        return rawData;
    }

    /**
     * 换成小端模式
     */
    public static String toLittleEndianHex(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        String result = "";
        // i steps by two and writes byte i before byte i-1, so bytes swap inside each two-byte
        // unit: "11223344" gives "22114433". With an odd byte count the last byte is not copied.
        // Odd-length input is padded first, so "ABC" becomes "0ABC" and then "BC0A".
        for (int i = 1; i < hex.length() / 2; i++, i++) {
            result = result + hex.substring(i * 2, i * 2 + 2) + hex.substring((i - 1) * 2, i * 2);
        }
        return result;
    }

    /**
     * 字符串转大端模式
     *
     */
    public static String toBigEndianHex(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        String result = "";
        // Reverses the whole byte order: "112233" gives "332211".
        for (int i = hex.length() / 2; i >= 1; i--) {
            result = result + hex.substring((i - 1) * 2, i * 2);
        }
        return result;
    }

    /**
     * 字符串转十六进制字符串
     */
    public static String toHexString(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            // Codes are not zero-padded, so a char below 0x10 yields one digit; "A1" gives "4131".
            int ch = s.charAt(i);
            String s4 = Integer.toHexString(ch);
            str = str + s4;
        }
        return str;
    }

    public static String toHexStringPlus(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            // Each char becomes four digits, and then its low byte is moved first: "AB" becomes
            // "00410042" and then "41004200", the form hex2Unicodepuls reads back.
            String s4 = EEP2Helper.padLeft("0", Integer.toHexString(s.charAt(i)), 4);
            str = str + s4;
        }
        return EEP2Helper.toLittleEndianHex(str);
    }

    private static byte[] hexToByteArrayLittleEndian(String hex) {
        int byteLen = hex.length() / 2; // 每两个字符描述一个字节
        ByteBuffer byteBuffer = ByteBuffer.allocate(hex.length());
        for (int i = 0; i < byteLen; i++) {
            byteBuffer.putShort((short) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16));
        }
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] result = byteBuffer.array();
        return result;
    }

    private static byte[] littleEndDian(String hex) {
        int length = hex.length() / 2;
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < length; i++) {
            int w = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            byteBuffer.putInt(w);
        }
        byte[] result = byteBuffer.array();
        return result;
    }

    /**
     * Bytes are taken most significant first, each masked with 0xff to stop sign extension: {0x01,
     * 0x02} gives 258. Only the last four bytes survive the shifts, and an empty array gives 0.
     */
    public static int byteToInt2(byte[] b) {
        int mask = 0xff;
        int temp = 0;
        int n = 0;
        for (int i = 0; i < b.length; i++) {
            n <<= 8;
            temp = b[i] & mask;
            n |= temp;
        }
        return n;
    }

    public static String hex2Unicodepuls(String s) throws Exception {
        // The swap lets the "unicode" charset, which Java reads as big-endian UTF-16 when no
        // byte-order mark is present, decode little-endian input: "41004200" becomes bytes 00 41
        // 00 42 and then "AB". A pair that fails to parse leaves a 0 byte, and a failed decode
        // returns the swapped hex.
        s = toLittleEndianHex(s);
        byte baKeyword[] = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        try {
            s = new String(baKeyword, "unicode");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    public static String hex2Unicode(String s) throws Exception {
        // Same steps as hex2Unicodepuls without the swap, decoding as UTF-8: "4142" gives "AB".
        byte baKeyword[] = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        try {
            s = new String(baKeyword, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * padLeft("0", "41", 4) gives "0041"; a value that is already len long or longer is returned
     * uncut.
     */
    public static String padLeft(String sign, String value, int len) {

        if (value.length() < len) {
            int rLen = len - value.length();
            while (rLen > 0) {
                value = sign + value;
                rLen--;
            }
        }
        return value;
    }

    public static String padRight(String sign, String value, int len) {

        if (value.length() < len) {
            int rLen = len - value.length();
            while (rLen > 0) {
                value = value + sign;
                rLen--;
            }
        }
        return value;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }

        // Reversal puts the little-endian field most significant first for byteToInt2: "40420F00"
        // gives 00 0F 42 40. An odd-length s throws StringIndexOutOfBoundsException in the loop
        // above.
        byte[] data1 = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            data1[i] = data[data.length - 1 - i];
        }

        return data1;
    }

    /**
     * hexToInt("40420F00") returns 1000000; a last byte of 0x80 or more gives a negative int.
     */
    public static int hexToInt(String hex) {

        byte[] bytes = hexStringToByteArray(hex);

        int result = byteToInt2(bytes);

        return result;
    }

    public static GeofenceItem hexStringToGeofence(String hexStr) {
        GeofenceItem item = new GeofenceItem();
        // Empty input returns a GeofenceItem with default fields. Other input needs at least 26
        // characters: longitude, latitude and radius as four-byte fields, then a flag byte.
        if (!hexStr.equals("")) {

            // Takes all but the last six characters with every '0' removed; if nothing is left the
            // record is not set, though the fields below are still parsed.
            String s = hexStr.substring(0, hexStr.length() - 6).replace("0", "").trim();

            if (s.equals("")) {
                item.IsSet = false;
            } else {
                item.IsSet = true;
            }
            int headLen = 24;
            int flagStartIndex = headLen;
            int flagEndIndex = headLen + 2;
            int geofenceFlag =
                    Integer.parseInt(hexStr.substring(flagStartIndex, flagEndIndex), 16);

            // Positions are in millionths of a degree, so "40420F00" gives 1.0. A latitude over 90
            // or a longitude over 180 becomes 0, while negative values pass through.
            item.Latitude = (double) hexToInt(hexStr.substring(8, 16)) / 1000000;
            item.Latitude = item.Latitude > 90 ? 0 : item.Latitude;
            item.Longitude = (double) hexToInt(hexStr.substring(0, 8)) / 1000000;
            item.Longitude = item.Longitude > 180 ? 0 : item.Longitude;
            item.Radius = hexToInt(hexStr.substring(16, 24));
            // Flag bit value 1 sets EnterFence and 2 sets ExitFence; the radius above is left
            // unscaled.
            item.EnterFence = (geofenceFlag & 1) == 1;
            item.ExitFence = (geofenceFlag & 2) == 2;
        }
        return item;
    }

    public static GeofenceItem hexStringToPolygonGeofence(String hexStr) throws Exception {
        GeofenceItem item = new GeofenceItem();
        if (!hexStr.equals("")) {

            // After six skipped characters come a flag byte, a name length in bytes, the name, one
            // further byte, and then latitude, longitude and radius, with latitude first, unlike
            // hexStringToGeofence. Any non-empty record is marked set.
            String s = hexStr.substring(6);

            item.IsSet = true;

            int geofenceFlag = Integer.parseInt(s.substring(0, 2), 16);
            // Bit values 8 and 32 give the fence flags, and 64 picks two-byte names; flag 0x28
            // (40) sets both fences and reads the name as UTF-8.
            int enterIn = geofenceFlag & 8;
            int exitOut = geofenceFlag & 32;

            item.EnterFence = enterIn == 8;

            item.ExitFence = exitOut == 32;

            boolean isUincode = (geofenceFlag & 64) == 64;

            int nameLen = Integer.parseInt(s.substring(2, 4), 16);

            String name;
            if (isUincode) {
                name = hex2Unicodepuls(s.substring(4, 4 + nameLen * 2));
            } else {
                name = hex2Unicode(s.substring(4, 4 + nameLen * 2));
            }
            item.Name = name;

            // nameLen 3 with name "414243" reads "ABC". The + 2 skips the byte that follows, so
            // temp starts at character 12 of s.
            String temp = s.substring(4 + nameLen * 2 + 2);

            item.Longitude = (double) hexToInt(temp.substring(8, 16)) / 1000000;
            item.Longitude = item.Longitude > 180 ? 0 : item.Longitude;
            item.Latitude = (double) hexToInt(temp.substring(0, 8)) / 1000000;
            item.Latitude = item.Latitude > 90 ? 0 : item.Latitude;
            item.Radius = hexToInt(temp.substring(16, 24));
        }
        return item;
    }
}
