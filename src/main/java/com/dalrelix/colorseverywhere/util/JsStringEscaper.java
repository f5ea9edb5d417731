/*
 * Implements standard Base64, using '+', '/' and '=' padding, over byte arrays and strings without
 * a platform codec. Static tables built once at class load map 6-bit values to characters and
 * back. The encoders pack three bytes into four characters, and the decoders reverse this after
 * stripping trailing padding. The string helpers convert through the platform default charset via
 * getBytes and new String.
 */
package com.dalrelix.colorseverywhere.util;

// Base64 encoding and decoding
public class JsStringEscaper {
    /**
     * Appended after every line written by encodeWithLineBreaks, including the last one.
     */
    private static final String systemLineSeparator = System.getProperty("line.separator");
    private static final char[] ENCODE_TABLE = new char[64];
    /**
     * Indexed by ASCII code; every character outside the alphabet, '=' included, stays -1 so
     * decodeBytes can reject it.
     */
    private static final byte [] DECODE_TABLE;
    static {
        int j = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            ENCODE_TABLE[j++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            ENCODE_TABLE[j++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            ENCODE_TABLE[j++] = c;
        }
        ENCODE_TABLE[j++] = '+';
        ENCODE_TABLE[j] = '/';
        DECODE_TABLE = new byte[128];
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
        }
    }

    public static String encodeString(String str) {
        return new String(encodeAll(str.getBytes()));
    }

    public static String encodeWithLineBreaks(byte[] data) {
        // 76 characters per line, which holds 57 input bytes.
        return encodeChunked(data, 0, data.length, 76, systemLineSeparator);
    }

    private static String encodeChunked(byte[] data, int off, int len,
                                        int chunkLen, String chunkSeparator) {
        int chunkBinLen = (chunkLen * 3) / 4;
        if (chunkBinLen <= 0) {
            throw new IllegalArgumentException();
        }
        // Ceiling division; for example, 100 bytes gives 2 chunks, of 57 and 43 bytes.
        int chunkCount = (len + (chunkBinLen - 1)) / chunkBinLen;
        // Exact capacity: 100 bytes gives 34 groups × 4 = 136 characters (76 + 60), plus two
        // separators.
        int bufLen = (((len + 2) / 3) * 4) + (chunkCount * chunkSeparator.length());
        StringBuilder buf = new StringBuilder(bufLen);
        // A separator follows every chunk, the final one included; empty input skips the loop and
        // returns an empty string.
        for (int i = 0; i < len;) {
            int chunkLen2 = Math.min(len - i, chunkBinLen);
            buf.append(encodeToChars(data, off + i, chunkLen2));
            buf.append(chunkSeparator);
            i += chunkLen2;
        }
        return buf.toString();
    }

    private static char[] encodeAll(byte[] data) {
        return encodeToChars(data, 0, data.length);
    }

    public static char[] encodeRange(byte[] data, int len) {
        return encodeToChars(data, 0, len);
    }

    private static char[] encodeToChars(byte[] data, int off, int len) {
        // number of output characters that carry data; the rest is '=' padding
        int oDataLen = ((len * 4) + 2) / 3;
        // Rounds up to a multiple of 4; for example, 2 input bytes give oDataLen 3 and 4
        // characters, the last of them '='.
        char[] out = new char[((len + 2) / 3) * 4];
        int ioff = off;
        int iLen = off + len;
        int ooff = 0;
        while (ioff < iLen) {
            int i0 = data[ioff++] & 255;
            // Missing trailing bytes count as zero, and the characters they would produce fall
            // past oDataLen and become '='.
            int i1 = ioff < iLen ? data[ioff++] & 255 : 0;
            int i2 = ioff < iLen ? data[ioff++] & 255 : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 15) << 2) | (i2 >>> 6);
            int o3 = i2 & 63;
            int ooff2 = ooff + 1;
            out[ooff] = ENCODE_TABLE[o0];
            ooff = ooff2 + 1;
            out[ooff2] = ENCODE_TABLE[o1];
            out[ooff] = ooff < oDataLen ? ENCODE_TABLE[o2] : '=';
            ooff++;
            out[ooff] = ooff < oDataLen ? ENCODE_TABLE[o3] : '=';
            ooff++;
        }
        return out;
    }

    public static String decodeString(String str) {
        return new String(decodeToBytes(str));
    }

    public static byte[] decodeIgnoringWhitespace(String encoded) {
        char[] ca = new char[encoded.length()];
        int j = 0;
        for (int i = 0; i < encoded.length(); i++) {
            char ch = encoded.charAt(i);
            // Only space, CR, LF and tab are dropped; any other character outside the alphabet
            // makes decoding throw.
            if (!(ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t')) {
                ca[j] = ch;
                j++;
            }
        }
        return decodeBytes(ca, 0, j);
    }

    public static byte[] decodeToBytes(String s) {
        return decodeChars(s.toCharArray());
    }

    private static byte[] decodeChars(char[] s) {
        return decodeBytes(s, 0, s.length);
    }

    private static byte[] decodeBytes(char[] s, int off, int len) {
        // The check runs before padding is stripped, so unpadded input such as "QQ" is rejected.
        if (len % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        while (len > 0 && s[(off + len) - 1] == '=') {
            len--;
        }
        // The size comes from the data characters only; "QQ==" keeps 2 characters, and 2 × 3 / 4 =
        // 1 byte.
        byte[] out = new byte[(len * 3) / 4];
        int ioff = off;
        int iEnd = off + len;
        int ooff = 0;
        while (ioff < iEnd) {
            char c0 = s[ioff++];
            char c1 = s[ioff++];
            // A final group of 2 or 3 data characters is filled with 'A', which decodes to 0; the
            // bounds checks below drop the surplus bytes.
            char c2 = ioff < iEnd ? s[ioff++] : 'A';
            char c3 = ioff < iEnd ? s[ioff++] : 'A';
            // Rejects non-ASCII characters before they index the 128-entry table, which would
            // otherwise go out of range.
            if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            byte b1 = DECODE_TABLE[c0];
            byte b2 = DECODE_TABLE[c1];
            byte b3 = DECODE_TABLE[c2];
            byte b4 = DECODE_TABLE[c3];
            if (b1 < 0 || b2 < 0 || b3 < 0 || b4 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            int ooff2 = ooff + 1;
            out[ooff] = (byte) ((b1 << 2) | (b2 >>> 4));
            if (ooff2 < out.length) {
                out[ooff2] = (byte) (((b2 & 15) << 4) | (b3 >>> 2));
                ooff2++;
            }
            if (ooff2 < out.length) {
                out[ooff2] = (byte) (((b3 & 3) << 6) | b4);
                ooff2++;
            }
            ooff = ooff2;
        }
        return out;
    }

    JsStringEscaper() {
    }
}
