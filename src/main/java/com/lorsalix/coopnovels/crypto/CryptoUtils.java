/*
 * Gathers hashing and ID helpers and passes keyed encryption and decryption to SymmetricCipher and
 * RSA calls to RsaCipher. The four cipher wrappers only catch and rethrow, so exceptions reach the
 * caller unchanged.
 */
package com.lorsalix.coopnovels.crypto;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 加密工具类 - 统一管理所有加密/解密操作
 */
public class CryptoUtils {

    /**
     * 生成唯一ID
     */
    public static String generateId() {
        // Returns 16 uppercase hex characters drawn from the two 64-bit halves of a random UUID.
        UUID uuid = UUID.randomUUID();
        
        // Long.toHexString treats the value as unsigned and drops leading zeros, so each part has
        // 1 to 16 characters.
        String part1 = Long.toHexString(uuid.getLeastSignificantBits());
        String part2 = Long.toHexString(uuid.getMostSignificantBits());
        
        // 补齐到16位
        while (part1.length() < 16) {
            // Zeros are appended on the right until the low half reaches 16 characters.
            part1 += "0";
        }
        
        // 补齐到32位
        while ((part1 + part2).length() < 32) {
            // part1 is now exactly 16 characters, so this pads part2 to 16 as well, giving 32 in
            // total.
            part2 += "0";
        }
        
        String combined = part1 + part2;
        // substring(8, 24) takes the last eight characters of the low half and the first eight of
        // the high half.
        String upperCase = combined.toUpperCase();
        
        // 返回中间16位
        return upperCase.substring(8, 24);
    }

    /**
     * 使用密钥加密数据
     */
    public static String encryptWithKey(String data, String key) throws Exception {
        try {
            return SymmetricCipher.encrypt(data, key);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 使用RSA加密数据
     */
    public static String encryptRsa(String data) throws Exception {
        try {
            return RsaCipher.encrypt(data);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 使用密钥解密数据
     */
    public static String decryptWithKey(String encryptedData, String key) throws Exception {
        try {
            return SymmetricCipher.decrypt(encryptedData, key);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 使用RSA解密数据
     */
    public static String decryptRsa(String encryptedData) throws Exception {
        try {
            return RsaCipher.decrypt(encryptedData);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 计算MD5哈希值
     */
    public static String md5(String input) {
        // TextUtils.isEmpty treats null and the empty string alike, so both yield an empty string
        // instead of a hash.
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on that setting.
            byte[] hashBytes = digest.digest(input.getBytes());
            
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xFF turns negative bytes into 128–255 so toHexString gives at most
                // two digits, e.g. -1 becomes ff rather than ffffffff.
                int unsignedByte = b & 0xFF;
                String hex = Integer.toHexString(unsignedByte);
                
                // 补齐两位
                if (hex.length() == 1) {
                    // Values below 16 print as one digit, so a zero is prefixed to keep every byte
                    // at two characters and the result at 32 lowercase hex characters.
                    hex = "0" + hex;
                }
                
                hexString.append(hex);
            }
            
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Falls back to an empty string, the same result as for empty input, so callers cannot
            // tell the two cases apart.
            e.printStackTrace();
            return "";
        }
    }
}
