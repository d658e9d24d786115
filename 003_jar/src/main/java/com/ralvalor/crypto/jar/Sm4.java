/*
 * Builds an SM4 Cipher from the "BC" provider in ECB or CBC with no padding, configured through
 * Builder. The setters reject bad values at once with InvalidParameterException, while create()
 * returns null when a value is missing or the cipher cannot be set up. The resulting Sm4 only
 * passes data through Cipher.update, so any padding is left to the caller.
 */
package com.ralvalor.crypto.jar;

import java.security.InvalidParameterException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Sm4 {
    /** 数据加密模式 */
    public static final int MODE_ENCRYPT = Cipher.ENCRYPT_MODE;
    /** 数据解密模式 */
    public static final int MODE_DECRYPT = Cipher.DECRYPT_MODE;

    /** SM4运算模式 */
    public final static int FLAG_ECB = 1;
    /**
     * Builder.setFlag maps these values to transformation names and rejects any other value.
     */
    public final static int FLAG_CBC = 2;

    private static final String ALGORITHM_NAME = "SM4";

    private static final String ALGORITHM_NAME_ECB_NOPADDING = "SM4/ECB/NoPadding";
    private static final String ALGORITHM_NAME_CBC_NOPADDING = "SM4/CBC/NoPadding";

    static {
        JarXdjaCrypto.init();
    }

    private Cipher cipher;

    private Sm4(Cipher cipher) {
        this.cipher = cipher;
    }

    /**
     * Returns what Cipher.update releases for this input, which can be shorter than data, since
     * doFinal is never called.
     */
    public byte[] update(byte[] data) {
        return cipher.update(data, 0, data.length);
    }
    public byte[] update(byte[] data, int offSet, int len) {
        return cipher.update(data, offSet, len);
    }

    public static class Builder {
        private int mode = -1;
        private int flag = -1;
        private byte[] key;
        private byte[] iv;
        /**
         * Stays empty until setFlag succeeds, and create() treats empty as no flag set.
         */
        private String algorithmName = "";

        public Builder setMode(int mode) {
            if (mode != MODE_ENCRYPT && mode != MODE_DECRYPT ) {
                throw new InvalidParameterException("Mode is Not Support!");
            }
            this.mode = mode;
            return this;
        }

        public Builder setFlag(int flag) {
            switch(flag){
                case FLAG_ECB:{
                    this.algorithmName=ALGORITHM_NAME_ECB_NOPADDING;
                }
                break;
                case FLAG_CBC:{
                    this.algorithmName=ALGORITHM_NAME_CBC_NOPADDING;
                }
                break;
                default:{
                    throw new InvalidParameterException("Flag is Not Support!");
                }

            }
            this.flag = flag;
            return this;
        }

        public Builder setKey(byte[] key) {
            // 16 bytes is the SM4 key size; any other length throws at once.
            if (key == null || key.length != 16) {
                throw new InvalidParameterException("Key is invalid!");
            }
            this.key = key;
            return this;
        }

        public Builder setIv(byte[] iv) {
            if (iv == null || iv.length != 16) {
                throw new InvalidParameterException("Iv is invalid!");
            }
            this.iv = iv;
            return this;
        }

        public Sm4 create() {
            if (key == null) {
                return null;
            }

            if (mode == -1) {
                return null;
            }

            if (algorithmName == null || "".equals(algorithmName)) {
                return null;
            }

            // CBC without setIv gives null, so the cipher never gets to choose an IV itself.
            if (flag == FLAG_CBC && iv == null) {
                return null;
            }

            try {
                // Looks up "BC" by name, which relies on the registration that this class's init()
                // call triggers in JarXdjaCrypto.
                Cipher cipher = Cipher.getInstance(algorithmName, "BC");
                Key sm4Key = new SecretKeySpec(key, ALGORITHM_NAME);
                if (flag == FLAG_CBC) {
                    IvParameterSpec ivSpec = new IvParameterSpec(iv);
                    cipher.init(mode, sm4Key, ivSpec);
                } else {
                    cipher.init(mode, sm4Key);
                }
                return new Sm4(cipher);
            } catch (Exception e) {
                // An unknown algorithm or a key error is printed and reported as null.
                e.printStackTrace();
            }
            return null;
        }
    }
}
