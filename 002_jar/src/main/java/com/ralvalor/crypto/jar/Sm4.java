/*
 * Wraps an SM4 cipher from the provider registered as "BC" (ECB or CBC, no padding) behind a
 * builder that checks key, IV, mode and flag before building an initialized Cipher. The builder's
 * setters throw InvalidParameterException on bad values, while create returns null when a required
 * field is unset or cipher setup fails. The resulting Sm4 holds one initialized cipher. update
 * feeds it data in chunks, and doFinal finishes the operation, returning null on a padding or
 * block-size failure.
 */
package com.ralvalor.crypto.jar;

import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 该SM4加解密密钥长度固定为128位 <br>
 * 使用步骤:
 * <li>1）创建Sm4.Builder对象</li>
 * <li>2）根据需要设置密钥参数信息</li>
 * <li>3）调用Builder::create()方法，创建Sm4对象</li>
 * <li>4）调用doFinal(inputData)或update和doFinal方法获取输出</li>
 * 其中：
 * <li>SM4支持两种加解密模式：{@link #FLAG_ECB} 和 {@link #FLAG_CBC}</li>
 * <li>每种模式可以由{@link #MODE_ENCRYPT}转变为{@link #MODE_DECRYPT}</li>
 * <li>CBC模式需要加载IV向量{@link Builder#setIv}</li>
 */
public class Sm4 {
    /**
     * Set only through the private constructor, already initialized by Builder.create, so update
     * and doFinal can be called straight away.
     */
    private Cipher cipher = null;
    public static final int MODE_ENCRYPT = Cipher.ENCRYPT_MODE;
    public static final int MODE_DECRYPT = Cipher.DECRYPT_MODE;

    /**
     * The FLAG values only pick the transformation string inside the builder, while the MODE
     * values go straight to Cipher.init.
     */
    public static final int FLAG_ECB = 0x01;
    public static final int FLAG_CBC = 0x02;
    private static final String ALGORITHM_NAME = "SM4";
    /**
     * With NoPadding, the total input must be a multiple of 16 bytes, or doFinal catches
     * IllegalBlockSizeException and returns null.
     */
    private static final String ALGORITHM_NAME_ECB_NOPADDING = ALGORITHM_NAME + "/ECB/NoPadding";
    private static final String ALGORITHM_NAME_CBC_NOPADDING = ALGORITHM_NAME + "/CBC/NoPadding";

    static{
        // This call makes JarXdjaCrypto initialize, and its static block registers BouncyCastle
        // under "BC", which create needs for Cipher.getInstance.
        JarXdjaCrypto.init();
    }

    private Sm4(Cipher cipher){
        this.cipher = cipher;
    }

    /** 多次运算数据 */
    public byte[] update(byte[] data){
        // Cipher.update may return null when the input is too short to finish a new block; those
        // bytes stay buffered until a later call.
        return cipher.update(data, 0, data.length);
    }

    /** 多次运算数据 */
    public byte[] update(byte[] data, int offSet, int len){
        return cipher.update(data, offSet, len);
    }

    /** 最后一次运算数据 */
    public byte[] doFinal(byte[] data){
        try {
            return cipher.doFinal(data);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, so callers must check for null.
        return null;
    }

    public static class Builder{
        private int mode = -1;
        private int flag = -1;
        private byte[] key;
        private byte[] iv;
        /**
         * The empty string means no flag has been set yet; create tests for it with
         * TextUtils.isEmpty.
         */
        private String algorithmName = "";

        /** 设置运算模式：{@link #MODE_DECRYPT} 解密运算， {@link #MODE_ENCRYPT} 加密运算 */
        public Builder setMode(int mode){
            if(mode != MODE_ENCRYPT && mode != MODE_DECRYPT){
                throw new InvalidParameterException("Mode is Not Support!");
            }
            this.mode = mode;
            return this;
        }

        /** 配置加密模式：{@link #FLAG_ECB} 不带向量模式 ；{@link #FLAG_CBC} 带向量模式 （需要设置向量） */
        public Builder setFlag(int flag){
            if (flag == FLAG_ECB){
                algorithmName = ALGORITHM_NAME_ECB_NOPADDING;
            }else if (flag == FLAG_CBC){
                algorithmName = ALGORITHM_NAME_CBC_NOPADDING;
            }else{
                throw new InvalidParameterException("Flag is Not Support!");
            }
            this.flag = flag;
            return this;
        }

        /** 配置密钥，长度为（16位） */
        public Builder setKey(byte[] key){
            // Exactly 16 bytes, a 128-bit SM4 key; the array is stored by reference.
            if(key == null || key.length!= 16){
                throw new InvalidParameterException("Key is invalid!");
            }
            this.key = key;
            return this;
        }

        /**
         * SM4 CBC模式加入IV向量
         * @param iv 向量长度为（16位）
         */
        public Builder setIv(byte[] iv){
            if (iv == null || iv.length != 16){
                throw new InvalidParameterException("Iv is invalid!");
            }
            this.iv = iv;
            return this;
        }

        /**
         * 创建SM4加解密类
         * @return Sm4 ：创建成功
         *          null:创建失败
         */
        public Sm4 create(){
            // Missing fields give null rather than an exception, so a CBC builder without setIv
            // returns null at the IV check.
            if (key == null){
                return null;
            }
            if (mode == -1){
                return null;
            }
            if (TextUtils.isEmpty(algorithmName)){
                return null;
            }
            if (flag == FLAG_CBC && iv == null){
                return null;
            }
            try {
                // Any failure here, such as a missing provider or a rejected key, is caught and
                // gives null.
                Cipher cipher = Cipher.getInstance(algorithmName, "BC");
                Key sm4Key = new SecretKeySpec(key, ALGORITHM_NAME);
                if (flag == FLAG_CBC){
                    IvParameterSpec ivSpec = new IvParameterSpec(iv);
                    cipher.init(mode, sm4Key, ivSpec);
                }else{
                    // ECB takes no IV, so an IV set on an ECB builder is ignored.
                    cipher.init(mode, sm4Key);
                }
                return new Sm4(cipher);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
