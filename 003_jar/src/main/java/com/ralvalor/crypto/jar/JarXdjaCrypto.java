/*
 * Exposes SM2 key generation, encryption, signing and verification, SM4 block encryption with or
 * without PKCS#7 padding, and SM3 hashing as byte-array methods on a lazily created singleton.
 * Each method turns raw key bytes into Sm2Pair, Sm2SignResult or Sm4 objects, calls Sm2, Sm4 or
 * Sm3, and flattens the result back into bytes. Class initialization registers a BouncyCastle
 * provider under "BC", which Sm4 relies on, and the other classes call init() to trigger it. SM4
 * results come back as a status code paired with data instead of exceptions.
 */
package com.ralvalor.crypto.jar;

import java.security.InvalidParameterException;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JarXdjaCrypto {
    static {
        // Removing first makes the null check pass, so a new BouncyCastleProvider instance
        // replaces any "BC" already registered.
        Security.removeProvider("BC");
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Calling this empty method forces the class to load, which runs the provider registration
     * above.
     */
    static void init() {
    }

    private static JarXdjaCrypto instance;

    private JarXdjaCrypto() {

    }

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops two
     * threads from both creating one.
     */
    public static JarXdjaCrypto getInstance() {
        if (instance == null) {
            synchronized (JarXdjaCrypto.class) {
                if (instance == null) {
                    instance = new JarXdjaCrypto();
                }
            }
        }

        return instance;
    }

    public JavaPair<byte[], byte[]> genSm2Pair() {
        Sm2Pair sm2Pair = Sm2.genKeyPair();
        return JavaPair.create(sm2Pair.pubKey.getBytes(), sm2Pair.priKey.getBytes());
    }

    public byte[] sm2Encrypt(byte[] pubKey, byte[] data) {
        Sm2Pair.Sm2PubKey sm2PubKey = Sm2Pair.getPubKey(pubKey);
        return Sm2.encrypt(sm2PubKey, data);
    }

    public byte[] sm2Decrypt(byte[] priKey, byte[] encData) {
        Sm2Pair.Sm2PriKey sm2PriKey = Sm2Pair.getPriKey(priKey);
        return Sm2.decrypt(sm2PriKey, encData);
    }

    /**
     * Returns the 64 raw bytes of r followed by s, or null when Sm2.sign fails.
     */
    public byte[] sm2Sign(byte[] priKey, byte[] data) {
        Sm2Pair.Sm2PriKey sm2PriKey = Sm2Pair.getPriKey(priKey);
        Sm2SignResult signResult = Sm2.sign(sm2PriKey, data);
        if (signResult == null) {
            return null;
        }

        return signResult.getBytes();
    }

    /**
     * signData must be exactly 64 raw bytes; any other length makes getSm2SignResult return null,
     * and verification then reports false.
     */
    public boolean sm2VerifySign(byte[] pubKey, byte[] data, byte[] signData) {
        Sm2Pair.Sm2PubKey sm2PubKey = Sm2Pair.getPubKey(pubKey);
        Sm2SignResult sm2SignResult = Sm2SignResult.getSm2SignResult(signData);
        return Sm2.verifySign(sm2PubKey, data, sm2SignResult);
    }

    /**
     * SM4加解密接口－非分组模式（使用此接口，数据长度必须是16字节的整数倍）
     *
     * @param key       SM4对称密钥
     * @param mode      加解密类型
     * @param flag      模式（可使用FLAG_ECB和FLAG_CBC）
     * @param data      待加解密数据
     * @param iv        CBC模式时向量
     * @return JavaPair<Integer, byte[]> : 参数1为错误码，0为正确，-1为数据有误，-2 为加解密错误，参数2为返回的数据
     */
    public JavaPair<Integer, byte[]> sm4OnceNoPadding(byte[] key, int mode, int flag, byte[] data, byte[] iv) {
        Sm4 sm4 = null;
        try {
            // Checked before the cipher is built. Example: 20 bytes gives 20 % 16 = 4, so code -1.
            if (data.length % 16 != 0) {
                return JavaPair.create(-1, null);
            }
            Sm4.Builder builder = new Sm4.Builder().setKey(key).setMode(mode).setFlag(flag);
            // The IV is validated and used only in CBC; in ECB the iv argument is ignored.
            if (flag == Sm4.FLAG_CBC) {
                builder.setIv(iv);
            }
            sm4 = builder.create();
            byte[] out = sm4.update(data);
            return JavaPair.create(0, out);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
        return JavaPair.create(-2, null);
    }

    /**
     * SM4加解密接口－分组模式（使用此接口，数据长度不做限制，SDK会自动进行PKCS#7填充）
     *
     * @param key       SM4对称密钥
     * @param mode      加解密类型
     * @param flag      模式（可使用FLAG_ECB和FLAG_CBC）
     * @param data      待加解密数据
     * @param iv        CBC模式时向量
     * @return JavaPair<Integer, byte[]> : 参数1为错误码，0为正确，-1为加解密错误，参数2为返回的数据
     */
    public JavaPair<Integer, byte[]> sm4OncePadding(byte[] key, int mode, int flag, byte[] data, byte[] iv) {
        Sm4 sm4 = null;
        try {
            Sm4.Builder builder = new Sm4.Builder().setKey(key).setMode(mode).setFlag(flag);
            if (flag == Sm4.FLAG_CBC) {
                builder.setIv(iv);
            }
            sm4 = builder.create();
            byte[] input = null;
            if (mode == Sm4.MODE_ENCRYPT) {
                // Block size is key.length, which setKey has forced to 16. Example: 20 bytes gains
                // twelve 0x0C bytes to make 32; 16 bytes gains a full block of 0x10.
                input = pkcs7Padding(data, key.length);
            } else {
                input = data;
            }
            byte[] out = sm4.update(input);
            // A result shorter than the input means the cipher held data back, and is reported as
            // failure instead of partial output.
            if (out == null || out.length != input.length) {
                return JavaPair.create(-1, null);
            }
            if (mode == Sm4.MODE_DECRYPT) {
                // A malformed pad yields null and code -1.
                out = pkcs7UnPadding(out, key.length);
            }
            if (out == null) {
                return JavaPair.create(-1, null);
            }
            return JavaPair.create(0, out);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }

        return JavaPair.create(-1, null);
    }

    public byte[] sm3Once(byte[] data) {
        Sm3 sm3 = new Sm3();
        sm3.update(data, data.length);

        return sm3.doFinal();
    }

    public byte[] pkcs7Padding(byte[] data, int len) {
        int dataLen = data.length;
        // Adds 1 to len bytes, never zero, so the count can be read back from the last byte.
        int markLen = len - dataLen % len;
        byte[] result = new byte[dataLen + markLen];
        for (int i = 0; i < result.length; i++) {
            if (i < dataLen) {
                result[i] = data[i];
            } else {
                result[i] = (byte) markLen;
            }
        }
        return result;
    }

    public byte[] pkcs7UnPadding(byte[] data, int len) {
        int dataLen = data.length;
        if (dataLen == 0 || dataLen % len != 0) {
            return null;
        }
        // The byte is signed, so values 0x80 and above become negative and fail the markLen <= 0
        // test.
        int markLen = data[dataLen - 1];
        if (markLen > len || markLen <= 0) {
            return null;
        }
        // Each of the last markLen bytes must equal markLen. Example: 32 bytes ending in twelve
        // 0x0C bytes returns the first 20.
        for (int i = 0; i < markLen; i++) {
            if (data[dataLen - 1 - i] != markLen) {
                return null;
            }
        }
        return Arrays.copyOf(data, dataLen - markLen);
    }
}
