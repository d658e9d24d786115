package com.ralvalor.crypto.jar;

import android.util.Pair;

import java.security.InvalidParameterException;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JarXdjaCrypto {
    private static JarXdjaCrypto instance;

    static{
        // Any provider already registered under the name "BC" is removed first, so that the name
        // resolves to this BouncyCastleProvider, which Sm4.create asks for by name.
        Security.removeProvider("BC");
        if(Security.getProvider("BC") == null){
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private JarXdjaCrypto(){
    }

    /**
     * Calling this does nothing except force this class to initialize, which runs the provider
     * registration above.
     */
    static void init(){
    }

    /**
     * 获取实例
     * @return 返回实例类
     */
    public static JarXdjaCrypto getInstance(){
        if (instance == null){
            synchronized (JarXdjaCrypto.class){
                if (instance == null){
                    instance = new JarXdjaCrypto();
                }
            }
        }

        return instance;
    }

    /**
     * 生成国密的密钥对
     * @return Pair<公钥,私钥>
     */
    public Pair<byte[], byte[]> genSm2Pair(){
        Sm2Pair sm2Pair = Sm2.genKeyPair();
        return Pair.create(sm2Pair.pubKey.getBytes(), sm2Pair.priKey.getBytes());
    }

    /**
     * SM2 加密
     * @param pubKey 公钥
     * @param data 需加密的数据
     * @return 加密结果
     */
    public byte[] sm2Encrypt(byte[] pubKey, byte[] data){
        Sm2Pair.Sm2PubKey sm2PubKey = Sm2Pair.getPubKey(pubKey);
        return Sm2.encrypt(sm2PubKey, data);
    }

    /**
     * SM2 解密
     * @param priKey 私钥
     * @param data 需解密数据
     * @return 解密后数据
     */
    public byte[] sm2Decrypt(byte[] priKey, byte[] data){
        Sm2Pair.Sm2PriKey sm2PriKey = Sm2Pair.getPriKey(priKey);
        return Sm2.decrypt(sm2PriKey, data);
    }

    /**
     * 对数据进行SM2签名
     * @param priKey 签名用私钥
     * @param data 待签数据
     * @return 签名结果，失败则为null
     */
    public byte[] sm2Sign(byte[] priKey, byte[] data){
        Sm2Pair.Sm2PriKey sm2PriKey = Sm2Pair.getPriKey(priKey);
        Sm2SignResult sign = Sm2.sign(sm2PriKey, data);
        // A signing failure is reported as null, not as an exception.
        if (sign == null){
            return null;
        }
        return sign.getBytes();
    }

    /**
     * 验证签名
     * @param pubKey 公钥
     * @param data 签名的原数据
     * @param signData 签名结果
     * @return true：签名验证成功，false：失败
     */
    public boolean sm2VerifySign(byte[] pubKey, byte[] data, byte[] signData){
        Sm2Pair.Sm2PubKey sm2PubKey = Sm2Pair.getPubKey(pubKey);
        Sm2SignResult sm2SignResult = Sm2SignResult.getSm2SignResult(signData);
        return Sm2.verifySign(sm2PubKey, data, sm2SignResult);
    }

    /**
     * 一次性国密四加解密（无数据填充）
     * 待加解密数据长度需为16的倍数，否则返回错误码-1
     * @param key 密钥
     * @param mode {@link Sm4#MODE_ENCRYPT} 或 {@link Sm4#MODE_DECRYPT}
     * @param flag {@link Sm4#FLAG_ECB} 或 {@link Sm4#FLAG_CBC}
     * @param data 待加解密数据
     * @param iv 向量
     * @return Pair<错误码, 加解密结果>
     */
    public Pair<Integer, byte[]> sm4OnceNoPadding(byte[] key, int mode, int flag, byte[] data, byte[] iv){
        try {
            if (data.length % 16 != 0){
                return Pair.create(-1, null);
            }

            Sm4.Builder builder = new Sm4.Builder()
                    .setKey(key)
                    .setMode(mode)
                    .setFlag(flag);
            // The IV is read only in CBC mode; in ECB it may be null.
            if (flag == Sm4.FLAG_CBC){
                builder.setIv(iv);
            }
            Sm4 sm4 = builder.create();
            byte[] out = sm4.doFinal(data);
            return Pair.create(0, out);
        }catch (InvalidParameterException e){
            e.printStackTrace();
            return Pair.create(-2, null);
        }
    }

    /**
     * 一次性国密四加解密（填充模式为PKCS7Padding）
     * @param key 密钥
     * @param mode {@link Sm4#MODE_ENCRYPT} 或 {@link Sm4#MODE_DECRYPT}
     * @param flag {@link Sm4#FLAG_ECB} 或 {@link Sm4#FLAG_CBC}
     * @param data 待加解密数据
     * @param iv 向量
     * @return Pair<错误码, 加解密结果>
     */
    public Pair<Integer, byte[]> sm4OncePadding(byte[] key, int mode, int flag, byte[] data, byte[] iv){
        try {
            // setKey rejects any key that is not 16 bytes, so key.length below is always 16, the
            // SM4 block size. A null key fails here with -1 before key.length is read.
            Sm4.Builder builder = new Sm4.Builder()
                    .setKey(key)
                    .setMode(mode)
                    .setFlag(flag);
            if (flag == Sm4.FLAG_CBC){
                builder.setIv(iv);
            }
            Sm4 sm4 = builder.create();
            byte[] paddingData;
            if (mode == Sm4.MODE_ENCRYPT) {
                // Encryption always pads: 20 bytes get twelve 0x0C bytes (32 in total), and 16
                // bytes get a full extra block of sixteen 0x10 bytes.
                paddingData = pkcs7Padding(data, key.length);
            }else{
                paddingData = data;
            }
            byte[] result = sm4.doFinal(paddingData);
            // Unpadding runs only after a successful decrypt; a malformed padding tail and a
            // failed cipher both return -1.
            if (mode == Sm4.MODE_DECRYPT && result != null){
                result = pkcs7UnPadding(result, key.length);
            }
            if (result == null){
                return Pair.create(-1, null);
            }
            return Pair.create(0, result);
        }catch (InvalidParameterException e){
            e.printStackTrace();
            return Pair.create(-1, null);
        }
    }

    /**
     * 对数据进行SM3运算
     * @param data 待运算数据
     * @return 运算结果
     */
    public byte[] sm3Once(byte[] data){
        Sm3 sm3 = new Sm3();
        // data must be non-null, and the whole array is hashed.
        sm3.update(data, data.length);
        return sm3.doFinal();
    }

    /**
     * PKCS7Padding 填充方式对数据进行填充
     * @param data 原数据
     * @param len 数据块长度
     * @return 填充后的数据
     */
    public byte[] pkcs7Padding(byte[] data, int len){
        int size = data.length;
        // padValue is always between 1 and len, never 0, so an exact multiple still gets a full
        // block. For example, len 16 and size 5 give 11.
        int padValue = len - size % len;
        byte[] result = new byte[size + padValue];
        for (int i=0; i<result.length; i++){
            if (i < size){
                result[i] = data[i];
            }else{
                result[i] = (byte)padValue;
            }
        }
        return result;
    }

    /**
     * 去除PKCS7Padding 填充方式的填充数据
     * @param data 去除填充的原数据
     * @param len 数据块长度
     * @return 去除填充的数据
     */
    public byte[] pkcs7UnPadding(byte[] data, int len){
        int size = data.length;
        // len must be positive; a len of 0 throws ArithmeticException from the modulo.
        if (size == 0 || size % len != 0){
            return null;
        }
        byte padValue = data[size - 1];
        // padValue is a signed byte, so tail bytes 0x80 to 0xFF read as negative and are rejected
        // by the <= 0 test.
        if(padValue > len || padValue <= 0){
            return null;
        }
        // Every one of the last padValue bytes must equal padValue; any mismatch returns null
        // rather than partly stripped data.
        for (int i=0; i<padValue; i++){
            if (data[size - 1 - i] != padValue){
                return null;
            }
        }
        return Arrays.copyOf(data, size - padValue);
    }
}
