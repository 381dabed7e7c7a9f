/*
 * Converts between byte arrays and standard Base64 text (A–Z, a–z, 0–9, '+', '/', padded with
 * '='), using two lookup tables built once in the static initializer. encode turns each three
 * input bytes into four characters and pads a final one- or two-byte remainder; decode strips
 * spaces, tabs, CR and LF, then maps each four-character group back to three bytes. Both return
 * null for null input, and decode also returns null for malformed text such as a length not
 * divisible by four or a stray character, so callers must null-check the result.
 */
package com.lorsalix.coopnovels.crypto;

public final class Base64Codec {
    private static final int BITS_PER_BYTE = 8;
    private static final int BYTE_SIGN_BIT = -128;
    private static final int BITS_PER_GROUP = 24;
    private static final int NIBBLE_VALUES = 16;
    private static final int ASCII_LIMIT = 128;
    private static final int QUAD_SIZE = 4;
    private static final int BASE64_RADIX = 64;
    
    /**
     * Maps an ASCII code to its 6-bit value, with -1 marking characters outside the alphabet;
     * isBase64Char confirms a code is below 128 before it is used as an index.
     */
    private static byte[] DECODE_TABLE = new byte[ASCII_LIMIT];
    /**
     * Maps a 6-bit value 0–63 to its character; encode indexes it only with values already shifted
     * or masked into that range.
     */
    private static char[] ENCODE_TABLE = new char[BASE64_RADIX];
    private static char PAD_CHAR = '=';

    static {
        int idx;
        int charCode;
        int digitValue;
        
        // Every entry starts at -1 so any code not assigned below is rejected by isBase64Char.
        for (idx = 0; idx < ASCII_LIMIT; ++idx) {
            DECODE_TABLE[idx] = -1;
        }
        
        // Uppercase letters take 0–25, e.g. 'C' maps to 2.
        charCode = 'Z';
        while (charCode >= 'A') {
            DECODE_TABLE[charCode] = (byte) (charCode - 'A');
            --charCode;
        }
        
        charCode = 'z';
        while (charCode >= 'a') {
            // Lowercase letters follow at 26–51, e.g. 'a' maps to 26 and 'z' to 51.
            DECODE_TABLE[charCode] = (byte) (charCode - 'a' + 26);
            --charCode;
        }
        
        digitValue = '9';
        while (digitValue >= '0') {
            // Digits take 52–61, e.g. '0' maps to 52 and '9' to 61.
            DECODE_TABLE[digitValue] = (byte) (digitValue - '0' + 52);
            --digitValue;
        }
        
        // '+' and '/' complete the 64 values; '=' stays -1, so padding is recognised only through
        // isPadChar.
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for (idx = 0; idx <= 25; ++idx) {
            ENCODE_TABLE[idx] = (char) ('A' + idx);
        }
        
        int offset = 0;
        int encodeIndex = 26;
        while (encodeIndex <= 51) {
            ENCODE_TABLE[encodeIndex++] = (char) ('a' + offset++);
        }
        
        offset = 0;
        encodeIndex = 52;
        while (encodeIndex <= 61) {
            ENCODE_TABLE[encodeIndex++] = (char) ('0' + offset++);
        }
        
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    private static boolean isPadChar(char ch) {
        return ch == PAD_CHAR;
    }

    /**
     * The range test comes first so a character at or above 128 is rejected before it could index
     * past the 128-entry table.
     */
    private static boolean isBase64Char(char ch) {
        return ch < ASCII_LIMIT && DECODE_TABLE[ch] != -1;
    }

    /**
     * Returns null for null input and an empty string for an empty array; otherwise the result
     * length is a multiple of four.
     */
    public static String encode(byte[] data) {
        String result = null;
        if (data != null) {
            final int totalBits = data.length * BITS_PER_BYTE;
            if (totalBits == 0) {
                result = "";
            } else {
                // Each 24-bit group yields four characters; the remainder can only be 0, 8 or 16
                // bits, e.g. 5 bytes give 40 bits, one full group and 16 leftover bits.
                int fullGroups = totalBits / BITS_PER_GROUP;
                int bitsInLastGroup = totalBits % BITS_PER_GROUP;
                
                char[] encoded;
                // A partial group still takes four characters because it is padded, so 5 bytes
                // need (1 + 1) * 4 = 8 characters.
                if (bitsInLastGroup != 0) {
                    encoded = new char[(fullGroups + 1) * 4];
                } else {
                    encoded = new char[fullGroups * 4];
                }
                
                int dataIndex = 0;
                int charIndex = 0;
                
                // Traced for the bytes 0x4D 0x61 0x6E: the six high bits of 0x4D give 19 ('T'),
                // its low two bits 1 with the high nibble 6 of 0x61 give 22 ('W'), the low nibble
                // 1 of 0x61 with the top two bits 1 of 0x6E give 5 ('F'), and the low six bits of
                // 0x6E give 46 ('u'), so the output is TWFu.
                for (int group = 0; group < fullGroups; group++) {
                    byte byte0 = data[dataIndex++];
                    byte byte1 = data[dataIndex++];
                    byte byte2 = data[dataIndex++];
                    
                    int bits1_4 = byte1 & 0xf;
                    int bits0_2 = byte0 & 0x3;
                    
                    // narrowing to byte drops the sign-extended high bits
                    byte high1 = (byte) ((byte0 & 0xffffff80) == 0 
                        ? (byte0 >> 2) 
                        : ((byte0 >> 2) ^ 0xc0));
                    // For a negative byte the arithmetic shift fills the top with ones; XOR with
                    // 0xf0 clears the four that remain inside the byte, leaving the unsigned high
                    // nibble, e.g. (byte) 0x90 gives 9.
                    byte high2 = (byte) ((byte1 & 0xffffff80) == 0 
                        ? (byte1 >> 4) 
                        : ((byte1 >> 4) ^ 0xf0));
                    // The same trick keeps only the top two bits of byte2 as 0–3, e.g. (byte) 0xC0
                    // gives 3.
                    byte high3 = (byte) ((byte2 & 0xffffff80) == 0 
                        ? (byte2 >> 6) 
                        : ((byte2 >> 6) ^ 0xfc));
                    
                    encoded[charIndex++] = ENCODE_TABLE[high1];
                    encoded[charIndex++] = ENCODE_TABLE[high2 | (bits0_2 << 4)];
                    encoded[charIndex++] = ENCODE_TABLE[(bits1_4 << 2) | high3];
                    encoded[charIndex++] = ENCODE_TABLE[byte2 & 0x3f];
                }
                
                // One leftover byte: its six high bits, then its low two bits shifted left by
                // four, then two pads, e.g. the single byte 0x4D encodes to TQ==.
                if (bitsInLastGroup == BITS_PER_BYTE) {
                    byte byte0 = data[dataIndex];
                    int bits0_2 = byte0 & 0x3;
                    
                    byte high1 = (byte) ((byte0 & 0xffffff80) == 0 
                        ? (byte0 >> 2) 
                        : ((byte0 >> 2) ^ 0xc0));
                    
                    encoded[charIndex++] = ENCODE_TABLE[high1];
                    encoded[charIndex++] = ENCODE_TABLE[bits0_2 << 4];
                    encoded[charIndex++] = PAD_CHAR;
                    encoded[charIndex++] = PAD_CHAR;
                } else if (bitsInLastGroup == NIBBLE_VALUES) {
                    byte byte0 = data[dataIndex++];
                    byte byte1 = data[dataIndex];
                    
                    int bits1_4 = byte1 & 0xf;
                    int bits0_2 = byte0 & 0x3;
                    
                    byte high1 = (byte) ((byte0 & 0xffffff80) == 0 
                        ? (byte0 >> 2) 
                        : ((byte0 >> 2) ^ 0xc0));
                    byte high2 = (byte) ((byte1 & 0xffffff80) == 0 
                        ? (byte1 >> 4) 
                        : ((byte1 >> 4) ^ 0xf0));
                    
                    encoded[charIndex++] = ENCODE_TABLE[high1];
                    encoded[charIndex++] = ENCODE_TABLE[high2 | (bits0_2 << 4)];
                    encoded[charIndex++] = ENCODE_TABLE[bits1_4 << 2];
                    encoded[charIndex++] = PAD_CHAR;
                }
                
                result = new String(encoded);
            }
        }
        return result;
    }

    /**
     * Returns null for null input, a length not divisible by four after whitespace removal, an
     * out-of-alphabet character, misplaced padding, or nonzero bits left before '='; empty or
     * whitespace-only text gives an empty array.
     */
    public static byte[] decode(String encoded) {
        byte[] result = null;
        if (encoded != null) {
            char[] chars = encoded.toCharArray();
            // Compacts the copy in place; only the first charCount entries are meaningful
            // afterwards, and every later read stays below that count.
            int charCount = removeWhitespace(chars);
            
            if (charCount % QUAD_SIZE != 0) {
                return null;
            }
            
            int quadCount = charCount / QUAD_SIZE;
            if (quadCount == 0) {
                result = new byte[0];
                return result;
            }
            
            // Sized for the case with no padding, then trimmed below if the last group is padded.
            byte[] resultBytes = new byte[quadCount * 3];
            int charIndex = 0;
            int byteIndex = 0;
            int quadIndex = 0;
            
            // Process all but the last quad
            while (quadIndex < quadCount - 1) {
                // Every group except the last must be four alphabet characters, so an '=' before
                // the final group makes the input invalid.
                char ch1 = chars[charIndex++];
                if (!isBase64Char(ch1)) {
                    return null;
                }
                
                char ch2 = chars[charIndex++];
                if (!isBase64Char(ch2)) {
                    return null;
                }
                
                char ch3 = chars[charIndex++];
                if (!isBase64Char(ch3)) {
                    return null;
                }
                
                char ch4 = chars[charIndex++];
                if (!isBase64Char(ch4)) {
                    return null;
                }
                
                int idx1 = DECODE_TABLE[ch1];
                int idx2 = DECODE_TABLE[ch2];
                int idx3 = DECODE_TABLE[ch3];
                int idx4 = DECODE_TABLE[ch4];
                
                // Rebuilds three bytes from four 6-bit values, the byte cast dropping bits shifted
                // above bit 7, e.g. TWFu (19, 22, 5, 46) gives 0x4D, 0x61 and 5 << 6 | 46 = 366,
                // narrowed to 0x6E.
                resultBytes[byteIndex++] = (byte) ((idx1 << 2) | (idx2 >> 4));
                resultBytes[byteIndex++] = (byte) (((idx2 & 0xf) << 4) | ((idx3 >> 2) & 0xf));
                resultBytes[byteIndex++] = (byte) ((idx3 << 6) | idx4);
                
                quadIndex++;
            }
            
            // Process the last quad
            char ch1 = chars[charIndex++];
            // The first two characters of the final group can never be padding, since even one
            // output byte needs twelve bits.
            if (!isBase64Char(ch1)) {
                return null;
            }
            
            char ch2 = chars[charIndex++];
            if (!isBase64Char(ch2)) {
                return null;
            }
            
            int idx1 = DECODE_TABLE[ch1];
            int idx2 = DECODE_TABLE[ch2];
            
            // Read unchecked because either may be '='; the branches below sort out the three
            // valid shapes.
            char ch3 = chars[charIndex++];
            char ch4 = chars[charIndex++];
            
            if (isBase64Char(ch3) && isBase64Char(ch4)) {
                int idx3 = DECODE_TABLE[ch3];
                int idx4 = DECODE_TABLE[ch4];
                
                resultBytes[byteIndex++] = (byte) ((idx1 << 2) | (idx2 >> 4));
                resultBytes[byteIndex++] = (byte) (((idx2 & 0xf) << 4) | ((idx3 >> 2) & 0xf));
                resultBytes[byteIndex++] = (byte) (idx4 | (idx3 << 6));
                
                result = resultBytes;
            } else if (isPadChar(ch3) && isPadChar(ch4)) {
                // With two pads only eight bits are real, so the low four bits of the second
                // character must be zero: TQ== passes (Q is 16), TR== is rejected (R is 17).
                if ((idx2 & 0xf) != 0) {
                    return null;
                }
                
                // quadIndex now equals quadCount - 1, so the copy keeps every byte of earlier
                // groups and appends the one byte this group carries.
                byte[] trimmed = new byte[quadIndex * 3 + 1];
                System.arraycopy(resultBytes, 0, trimmed, 0, trimmed.length - 1);
                trimmed[trimmed.length - 1] = (byte) ((idx1 << 2) | (idx2 >> 4));
                result = trimmed;
            } else {
                // Only a real third character followed by one '=' remains valid; a pad in the
                // third slot alone, or no pad in the fourth, is rejected.
                if (isPadChar(ch3) || !isPadChar(ch4)) {
                    return null;
                }
                
                int idx3 = DECODE_TABLE[ch3];
                // With one pad sixteen bits are real, so the low two bits of the third character
                // must be zero, as in TWE= where E is 4.
                if ((idx3 & 3) != 0) {
                    return null;
                }
                
                // Keeps the earlier groups plus this group's two bytes, e.g. TWE= decodes to 0x4D
                // 0x61.
                byte[] trimmed = new byte[quadIndex * 3 + 2];
                System.arraycopy(resultBytes, 0, trimmed, 0, trimmed.length - 2);
                trimmed[trimmed.length - 2] = (byte) ((idx1 << 2) | (idx2 >> 4));
                trimmed[trimmed.length - 1] = (byte) (((idx2 & 0xf) << 4) | ((idx3 >> 2) & 0xf));
                result = trimmed;
            }
        }
        return result;
    }

    /**
     * Shifts kept characters left over any whitespace and returns how many were kept; entries past
     * that count still hold stale characters.
     */
    private static int removeWhitespace(char[] chars) {
        if (chars == null) {
            return 0;
        }
        
        int writeIndex = 0;
        int length = chars.length;
        for (int readIndex = 0; readIndex < length; readIndex++) {
            if (!isWhitespace(chars[readIndex])) {
                chars[writeIndex++] = chars[readIndex];
            }
        }
        
        return writeIndex;
    }

    /**
     * Only space, CR, LF and tab are skipped; other whitespace such as a form feed counts as an
     * invalid character.
     */
    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }
}
