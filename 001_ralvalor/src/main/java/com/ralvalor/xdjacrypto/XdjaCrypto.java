package com.ralvalor.xdjacrypto;

/**
 * 加解密工具类
 *
 */

public class XdjaCrypto {

    static{
        // Loading happens the first time the class is used. Every native method below fails if the
        // library is missing.
        System.loadLibrary("xdjacrypto");
    }


    //错误码
    public static final int XCR_OK                                       = 0;
    /**
     * Error codes are zero or negative. Non-negative values count as success, which matches the
     * "0/+" wording in the method docs.
     */
    public static final int XCR_MEM_MAC                                  = -1;
    public static final int XCR_INVALID_PARM                             = -2;
    public static final int XCR_NOT_SUPPORT                              = -3;
    public static final int XCR_PARSE_P12                                = -4;
    public static final int XCR_PARSE_X509                               = -5;


    //SM2参数定义
    public static final int SM2_MAX_BITS                    = 512;
    /**
     * This is the number of leading bytes SM2ExchangeVerify compares. Both oct_string data arrays
     * must be at least this long.
     */
    public static final int SM2_MAX_LEN                     = 32;

    // SM2随机数交换
    public static final int INITIATOR                       = 1;

    /**
     * Pass this or INITIATOR as the role argument of SM2ExchangeCale.
     */
    public static final int RESPONDER                       = 0;


    //AES模式
    public static final int ECB_DECRYPT                     = 0;
    public static final int ECB_ENCRYPT                     = 1;
    /**
     * 16 and 17 are ECB_DECRYPT and ECB_ENCRYPT with 16 added, so the lowest bit of the mode still
     * selects encrypt (1) or decrypt (0).
     */
    public static final int CBC_DECRYPT                     = 16;
    public static final int CBC_ENCRYPT                     = 17;

    /**
     * The handle is written into hHandle[0]. The array must have at least one element.
     */
    public native int SM3Init(long hHandle[]);
    /**  SM3摘要计算
     * @param  hHandle hash句柄
     * @param  datain 摘要计算数据
     * @param  in_len 摘要计算数据长度
     * @return 计算结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM3Update(long hHandle, byte[] datain, int in_len);
    /**  SM3摘要计算
     * @param  hHandle hash句柄
     * @param  dataout 摘要计算结果
     * @return 计算结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM3Final(long hHandle, byte[] dataout);
    /**  AES加解密
     * @param  tmpkey 加解密密钥
     * @param  tmpkey_len 加解密密钥长度
     * @param  mode 加解密模式
     * @param  in 加解密数据
     * @param  in_len 加解密数据长度
     * @param  out 加解密结果
     * @param  iv 随机向量
     * @return 加解密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int AES(byte[] tmpkey, int tmpkey_len, int mode, byte[] in, int in_len, byte[] out, byte[] iv);
    /**  解析pkcs#12文件
     * @param  pkcs12 pkcs#12文件
     * @param pkcs12_len pkcs#12长度
     * @param password pkcs#12的密码
     * @param cert_len 证书长度
     * @param cert 证书内容
     * @param key_len 密钥长度
     * @param key 密钥内容
     * @param ca_len CA证书长度
     * @param ca CA证书内容
     * @param ca_count CA证书个数
     * @return 解析结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int ParsePKCS12(byte[] pkcs12, int pkcs12_len, String password,
                               int [] cert_len, byte [] cert,
                               int [] key_len, byte [] key,
                               int [] ca_len, byte [] ca, int [] ca_count);
    /**  PKCS1补齐
     * @param  in 待补齐数据
     * @param inlen 待补齐数据长度
     * @param  padding 补齐标记字节
     * @param  out_max 补齐数据最大长度
     * @param  out 补齐结果
     * @return 补齐结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int PKCS1Padding(byte [] in, int inlen, byte padding,
                                    int out_max, byte [] out );
    /**  PKCS1去补齐
     * @param  in 待去补齐数据
     * @param inlen 待去补齐数据长度
     * @param  out 去补齐结果
     * @param  out_len 去补齐结果长度
     * @return 去补齐结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int PKCS1UnPadding(byte[] in, int inlen, byte[] out, int [] out_len);
    /**  PKCS5补齐
     * @param  block_size 数据块大小(byte为单位)
     * @param  data 待补齐数据
     * @param  data_len 待补齐数据长度
     * @param  out_max 补齐数据最大长度
     * @param  out 补齐结果
     * @param  out_len 补齐结果长度
     * @return 补齐结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int PKCS5Padding(byte block_size,byte[] data,int data_len, int out_max,byte[] out, int[] out_len);


    /**  获取证书信息
     * @param  cert 证书数据
     * @param  cert_len 证书数据长度
     * @param  cert_info 证书信息
     * @return 获取结果(0:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int GetCertInfo(byte[] cert, int cert_len, XCT_CERT_INFO cert_info);
    /**  对数据进行SM2签名
     * @param  pub 用于签名的公钥
     * @param  priv 用于签名的私钥
     * @param  message 签名数据
     * @param  mlen 签名数据长度
     * @param  value 签名结构体, 用于存储签名结果
     * @return 签名结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM2Signature(SM2PublicKey pub, SM2PrivateKey priv, byte[] message, int mlen, SM2Signature value);
    /**  对数据进行SM2验签
     * @param  pub 对signature进行验签的公钥
     * @param  message 验签数据
     * @param  mlen 验签数据长度
     * @param  value 验签的值
     * @return 验签结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM2Verify(SM2PublicKey pub, byte[] message, int mlen, SM2Signature value);
    /**  使用SM2公钥，对数据进行加密
     * @param  pub 用于加密的公钥
     * @param  from 加密的数据
     * @param  flen 加密数据的长度
     * @param  to 加密结果
     * @param  tlen 加密结果的长度
     * @return 加密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM2PublicEncrypt(SM2PublicKey pub, byte[] from, int flen, byte[] to, int [] tlen);
    /**  使用SM2公钥，对数据进行加密
     * @param  pub 用于加密的公钥
     * @param  from 加密的数据
     * @param  flen 加密数据的长度
     * @param  to 加密结果
     * @param  tlen 加密结果的长度
     * @return 加密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM2PublicEncryptGM(SM2PublicKey pub, byte[] from, int flen, byte[] to, int [] tlen);
    /**  使用SM2私钥，对数据进行解密
     * @param  priv 用于解密的私钥
     * @param  from 解密数据
     * @param  flen 解密数据长度
     * @param  to 解密结果
     * @param  tlen 解密结果长度
     * @return 解密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM2PrivateDecrypt(SM2PrivateKey priv, byte[] from, int flen, byte[] to, int [] tlen);
    /**  使用SM2私钥，对数据进行解密
     * @param  priv 用于解密的私钥
     * @param  from 解密数据
     * @param  flen 解密数据长度
     * @param  to 解密结果
     * @param  tlen 解密结果长度
     * @return 解密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM2PrivateDecryptGM(SM2PrivateKey priv, byte[] from, int flen, byte[] to, int [] tlen);
    /**  SM2随机数交换
     * @param  tpub 临时会话公钥
     * @param  tpriv 临时会话私钥
     * @return 创建结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM2ExchangeRandom(SM2PublicKey tpub, SM2PrivateKey tpriv);
    /**  SM2密钥交换计算
     * @param  mytpriv 本地临时私钥
     * @param  mytpub 本地临时公钥
     * @param  peertpub 对端临时公钥
     * @param  mypub 本地静态公钥
     * @param  mypriv 本地静态私钥
     * @param  peerpub 对端静态公钥
     * @param  keylen 密钥长度
     * @param  role 角色标记(role:0响应者，1发起者)
     * @param  key 会话密钥
     * @param  hash 校验值
     * @return 计算结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM2ExchangeCale(SM2PrivateKey mytpriv, SM2PublicKey mytpub, SM2PublicKey peertpub,
                                      SM2PublicKey mypub, SM2PrivateKey mypriv, SM2PublicKey peerpub,
                                      int keylen, int role, byte[] key, oct_string hash);
    /**  SM2密钥交换校验
     * @param  s1 校验值
     * @param  s2 校验值
     * @return 比较结果(true:两个校验值的前SM2_MAX_LEN字节一致)
     */
    public boolean SM2ExchangeVerify(oct_string s1, oct_string s2){
        // The loop does not stop at the first mismatch. All 32 bytes are always read whatever the
        // data.
        boolean ret = true;
        // Only bytes 0 through 31 are checked. Differences after byte 31 are ignored, and arrays
        // shorter than 32 throw ArrayIndexOutOfBoundsException.
        for (int i = 0;i < SM2_MAX_LEN;i++){
            if(s1.data[i] != s2.data[i]){
                ret = false;
            }
        }
        return ret;
    }
    /**  SM4加解密
     * @param  tmpkey 加解密密钥
     * @param  flag 加解密标记
     * @param  datain 加解密数据
     * @param  inlen 加解密数据长度
     * @param  dataout 加解密结果
     * @param  iv 随机向量
     * @return 加解密结果(0/+:表示成功，XCR_INVALID_PARM:参数错误)
     */
    public native int SM4(byte[]tmpkey, int flag, byte[] datain, int inlen, byte[] dataout, byte[] iv);
}
