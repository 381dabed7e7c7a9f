/*
 * Keeps one RSA public and one private key in static fields and uses them for PKCS#1 v1.5
 * encryption and decryption, carrying ciphertext as Base64 text through Base64Codec. The keys are
 * built from decimal modulus and exponent strings when the class loads; a key that fails to build
 * stays null, and encrypt or decrypt then throw. generateKeyPair replaces both keys with a fresh
 * random pair, changing the key every later call uses. Checked cipher exceptions become plain
 * Exceptions with their own messages.
 */
package com.lorsalix.coopnovels.crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {
    public static final String RSA_ALGORITHM = "RSA";
    public static final int KEY_SIZE = 1024;
    /**
     * Public and mutable: any code can replace these keys, and both cipher methods read them on
     * every call.
     */
    public static RSAPublicKey publicKey;
    public static RSAPrivateKey privateKey;

    /**
     * Decimal strings parsed by BigInteger; the public key comes from this modulus with
     * PUBLIC_EXPONENT, the private key from PRIVATE_MODULUS with PRIVATE_EXPONENT.
     */
    private static final String PUBLIC_MODULUS = "94209407839096161063613332308150334538430826063324417989290071257745175956166558387530408357993229246730450976757040455944858173033226503568931678942300726153088056841639968670544434714886537482469800105777296787431086605324161583037310027467374208431220338343024390933276895393778178992975569256936171930927";
    private static final String PUBLIC_EXPONENT = "65537";
    private static final String PRIVATE_MODULUS = "123371080272604514068654558068034021756191684679709059937330068677187911883663048358878067776063565259755039063582282997730549052993022492355830610912312383983559376263107124795461335192609857945562924382825020310246997503475502467540235248948614310085896096873990130793728609008804141080707598852545751467249";
    private static final String PRIVATE_EXPONENT = "YOUR_RSA_PRIVATE_EXPONENT";

    static {
        // Runs once when the class is first used, so key loading happens before any encrypt or
        // decrypt call.
        initKeys();
    }

    private static void initKeys() {
        loadPublicKey(PUBLIC_MODULUS, PUBLIC_EXPONENT);
        loadPrivateKey(PRIVATE_MODULUS, PRIVATE_EXPONENT);
    }

    /**
     * Builds a KEY_SIZE-bit pair from a SecureRandom and overwrites both static keys, so
     * ciphertext made under the earlier public key no longer decrypts through this class.
     */
    public static void generateKeyPair() {
        KeyPairGenerator keyGen = null;
        try {
            keyGen = KeyPairGenerator.getInstance(RSA_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        keyGen.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = keyGen.generateKeyPair();
        privateKey = (RSAPrivateKey) keyPair.getPrivate();
        publicKey = (RSAPublicKey) keyPair.getPublic();

        //获取私钥系数与公钥系数
        BigInteger burl = publicKey.getPublicExponent();
        BigInteger burl1 = publicKey.getModulus();
        BigInteger burl2 = privateKey.getPrivateExponent();
        BigInteger burl3 = privateKey.getModulus();

        System.out.println("");
    }

    private static RSAPublicKey loadPublicKey(String mod, String exp) {
        // Builds the key only while the field is null, so once generateKeyPair or an earlier load
        // has set it, the given strings are ignored.
        if(publicKey == null) {
            try {
                BigInteger modulus = new BigInteger(mod);
                BigInteger exponent = new BigInteger(exp);
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
                KeyFactory kf = KeyFactory.getInstance(RSA_ALGORITHM);
                publicKey = (RSAPublicKey) kf.generatePublic(publicKeySpec);
            } catch (Exception e) {
                // A parse or key-spec failure is only printed; the field stays null and shows up
                // later as the null-key exception in encrypt.
                e.printStackTrace();
            }
        }

        return publicKey;
    }

    private static RSAPrivateKey loadPrivateKey(String mod, String exp) {
        // Same load-once rule; a failure leaves privateKey null, which makes decrypt throw.
        if(privateKey == null) {
            try {
                BigInteger modulus = new BigInteger(mod);
                BigInteger exponent = new BigInteger(exp);
                RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(modulus, exponent);
                KeyFactory kf = KeyFactory.getInstance(RSA_ALGORITHM);
                privateKey = (RSAPrivateKey) kf.generatePrivate(privateKeySpec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return privateKey;
    }

    public static String encrypt(String data) throws Exception {
        // Checked first so a missing key gives its own message instead of a failure inside
        // Cipher.init.
        if(publicKey == null)
            throw new Exception("加密公钥为空, 请设置");

        try {
            // PKCS#1 v1.5 padding uses 11 bytes of each block, so with a 1024-bit key the
            // plaintext can be at most 117 bytes; more makes doFinal throw
            // IllegalBlockSizeException, reported as an invalid plaintext length.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] output = cipher.doFinal(data.getBytes());
            // The ciphertext is one binary block of the key's length, so it is Base64-encoded; a
            // 128-byte block becomes 172 characters.
            return Base64Codec.encode(output);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此加密算法");
        } catch (NoSuchPaddingException e) {
            // Unlike the other failures, a missing padding scheme is printed and returns null
            // instead of throwing.
            e.printStackTrace();
            return null;
        } catch (InvalidKeyException e) {
            throw new Exception("加密公钥非法,请检查");
        } catch (IllegalBlockSizeException e) {
            throw new Exception("明文长度非法");
        } catch (BadPaddingException e) {
            throw new Exception("明文数据已损坏");
        }
    }

    /**
     * Mirrors encrypt with the private key: Base64 text in, whitespace tolerated since the decoder
     * strips it, and a BadPaddingException, which a wrong key or altered data produces, reported
     * as corrupted ciphertext.
     */
    public static String decrypt(String data) throws Exception {
        if(privateKey == null)
            throw new Exception("解密私钥为空, 请设置");

        try {
            byte[] inputByte = Base64Codec.decode(data);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] output = cipher.doFinal(inputByte);
            return new String(output, "utf-8");
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此解密算法");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeyException e) {
            throw new Exception("解密私钥非法,请检查");
        } catch (IllegalBlockSizeException e) {
            throw new Exception("密文长度非法");
        } catch (BadPaddingException e) {
            throw new Exception("密文数据已损坏");
        }
    }
}
