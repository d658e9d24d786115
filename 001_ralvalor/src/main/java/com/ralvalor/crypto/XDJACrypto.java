package com.ralvalor.crypto;

import com.ralvalor.xdjacrypto.SM2PrivateKey;
import com.ralvalor.xdjacrypto.SM2PublicKey;
import com.ralvalor.xdjacrypto.SM2Signature;
import com.ralvalor.xdjacrypto.XCT_CERT_INFO;
import com.ralvalor.xdjacrypto.XdjaCrypto;
import com.ralvalor.xdjacrypto.oct_string;

/**
 * 加解密工具类
 *
 */
public class XDJACrypto {
    /**
     * Every call goes through this one native wrapper. It is created once, in the private
     * constructor.
     */
    private XdjaCrypto crypto = null;
    /**
     * Slot 0 holds the native SM3 handle that SM3Init writes, and SM3Update and SM3Final pass it
     * back. Slot 1 is never read here.
     */
    private long hHandle[] = new long[2];
    private static volatile XDJACrypto mInstance = null;
    /**
     * This is a fixed string returned by getVersion. It is not read from the native library.
     */
    private final String version = "1.0.2055";

    public String getVersion() { return version; }

    private XDJACrypto() {
        crypto = new XdjaCrypto();
    }

    /**
     * 获取SDK实例--对象唯一
     *
     * @return XDJACrypto的实例
     */
    public static XDJACrypto getInstance() {
        // Double-checked creation. mInstance is volatile, so no thread sees the reference before
        // the constructor finishes.
        if (mInstance == null) {
            synchronized (XDJACrypto.class) {
                // This second check under the class lock keeps two racing first callers from each
                // building an instance.
                if (mInstance == null) {
                    mInstance = new XDJACrypto();
                }
            }
        }
        // Every later call returns the same object, so the SM3 handle in hHandle is shared by all
        // callers.
        return mInstance;
    }

    /**
     * 对数据进行SM2签名
     *
     * @param pub 用于签名的公钥
     * @param priv 用于签名的私钥
     * @param message 签名数据
     * @param mlen 签名数据长度
     * @param value 签名结构体, 用于存储签名结果
     * @return 签名结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM2Signature(SM2PublicKey pub, SM2PrivateKey priv, byte[] message, int mlen, SM2Signature value) {
        return crypto.SM2Signature(pub, priv, message, mlen, value);
    }

    /**
     * 对数据进行SM2验签
     *
     * @param pub 对signature进行验签的公钥
     * @param message 验签数据
     * @param mlen 验签数据长度
     * @param value 验签的值
     * @return 验签结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM2Verify(SM2PublicKey pub, byte[] message, int mlen, SM2Signature value) {
        return crypto.SM2Verify(pub, message, mlen, value);
    }

    /**
     * 使用SM2公钥，对数据进行加密
     *
     * @param pub 用于加密的公钥
     * @param from 加密的数据
     * @param flen 加密数据的长度
     * @param to 加密结果
     * @param tlen 加密结果的长度
     * @return 加密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM2PublicEncrypt(SM2PublicKey pub, byte[] from, int flen, byte[] to, int[] tlen) {
        return crypto.SM2PublicEncrypt(pub, from, flen, to, tlen);
    }

    /**
     * 使用SM2公钥，对数据进行加密
     *
     * @param pub 用于加密的公钥
     * @param from 加密的数据
     * @param flen 加密数据的长度
     * @param to 加密结果
     * @param tlen 加密结果的长度
     * @return 加密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM2PublicEncryptGM(SM2PublicKey pub, byte[] from, int flen, byte[] to, int[] tlen) {
        return crypto.SM2PublicEncryptGM(pub, from, flen, to, tlen);
    }

    /**
     * 使用SM2私钥，对数据进行解密
     *
     * @param priv 用于解密的私钥
     * @param from 解密数据
     * @param flen 解密数据长度
     * @param to 解密结果
     * @param tlen 解密结果长度
     * @return 解密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM2PrivateDecrypt(SM2PrivateKey priv, byte[] from, int flen, byte[] to, int[] tlen) {
        return crypto.SM2PrivateDecrypt(priv, from, flen, to, tlen);
    }

    /**
     * 使用SM2私钥，对数据进行解密
     *
     * @param priv 用于解密的私钥
     * @param from 解密数据
     * @param flen 解密数据长度
     * @param to 解密结果
     * @param tlen 解密结果长度
     * @return 解密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM2PrivateDecryptGM(SM2PrivateKey priv, byte[] from, int flen, byte[] to, int[] tlen) {
        return crypto.SM2PrivateDecryptGM(priv, from, flen, to, tlen);
    }

    /**
     * SM2随机数交换
     * @param tpub 临时会话公钥
     * @param tpriv 临时会话私钥
     * @return 创建结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM2ExchangeRandom(SM2PublicKey tpub, SM2PrivateKey tpriv) {
        return crypto.SM2ExchangeRandom(tpub, tpriv);
    }

    /**
     * SM2密钥交换计算
     * @param mytpriv 本地临时私钥
     * @param mytpub 本地临时公钥
     * @param peertpub 对端临时公钥
     * @param mypub 本地静态公钥
     * @param mypriv 本地静态私钥
     * @param peerpub 对端静态公钥
     * @param keylen 密钥长度
     * @param role 角色标记(role:0响应者，1发起者)
     * @param key 会话密钥
     * @param hash 校验值
     * @return 计算结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM2ExchangeCale(SM2PrivateKey mytpriv, SM2PublicKey mytpub, SM2PublicKey peertpub,
                               SM2PublicKey mypub, SM2PrivateKey mypriv, SM2PublicKey peerpub,
                               int keylen, int role, byte[] key, oct_string hash) {
        // role must be XdjaCrypto.INITIATOR (1) or RESPONDER (0). The two peers pass opposite
        // roles for the same exchange.
        return crypto.SM2ExchangeCale(mytpriv, mytpub, peertpub, mypub, mypriv, peerpub, keylen, role, key, hash);
    }

    /**
     * SM2密钥交换校验
     * @param s1 校验值
     * @param s2 校验值
     * @return 比较结果(true:两个校验值一致)
     */
    public boolean SM2ExchangeVerify(oct_string s1, oct_string s2) {
        // This only compares bytes in Java and never calls native code. See
        // XdjaCrypto.SM2ExchangeVerify for the byte range it checks.
        return crypto.SM2ExchangeVerify(s1, s2);
    }

    /**
     * SM3摘要计算
     * @return 计算结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM3Init() {
        // This overwrites hHandle, so an SM3 digest still running is lost. Only one digest can run
        // at a time per process.
        return  crypto.SM3Init(hHandle);
    }

    /**
     * SM3摘要计算
     * @param datain 摘要计算数据
     * @param in_len 摘要计算数据长度
     * @return 计算结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM3Update(byte[] datain, int in_len) {
        // hHandle[0] must have been set by SM3Init first. Before that it is 0.
        return crypto.SM3Update(hHandle[0], datain, in_len);
    }

    /**
     * SM3摘要计算
     * @param dataout 摘要计算结果
     * @return 计算结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM3Final(byte[] dataout) {
        // This uses the same shared handle as SM3Update. Call it only after SM3Init and any
        // updates.
        return  crypto.SM3Final(hHandle[0], dataout);
    }

    /**
     * AES加解密
     *
     * @param tmpkey 加解密密钥
     * @param tmpkey_len 加解密密钥长度
     * @param mode 加解密模式
     * @param in 加解密数据
     * @param in_len 加解密数据长度
     * @param out 加解密结果
     * @param iv 随机向量
     * @return 加解密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int AES(byte[] tmpkey, int tmpkey_len, int mode, byte[] in, int in_len, byte[] out, byte[] iv) {
        // mode takes the XdjaCrypto constants ECB_DECRYPT 0, ECB_ENCRYPT 1, CBC_DECRYPT 16 or
        // CBC_ENCRYPT 17.
        return crypto.AES(tmpkey, tmpkey_len, mode, in, in_len, out, iv);
    }

    /**
     * SM4加解密
     * @param tmpkey 加解密密钥
     * @param flag 加解密标记
     * @param datain 加解密数据
     * @param inlen 加解密数据长度
     * @param dataout 加解密结果
     * @param iv 随机向量
     * @return 加解密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int SM4(byte[] tmpkey, int flag, byte[] datain, int inlen, byte[] dataout, byte[] iv) {
        return crypto.SM4(tmpkey, flag, datain, inlen, dataout, iv);
    }

    /**
     * 获取证书信息
     *
     * @param cert 证书数据
     * @param cert_len 证书数据长度
     * @param cert_info 证书信息
     * @return 获取结果(0:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public int GetCertInfo(byte[] cert, int cert_len, XCT_CERT_INFO cert_info) {
        // cert_info must be created by the caller. Its fixed-size arrays receive the parsed
        // fields.
        return crypto.GetCertInfo(cert, cert_len, cert_info);
    }

}
