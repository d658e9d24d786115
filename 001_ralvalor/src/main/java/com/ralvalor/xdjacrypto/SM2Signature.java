/*
 * Holds an SM2 signature's r and s, SM2_MAX_LEN bytes each.
 */
package com.ralvalor.xdjacrypto;

/**
 * SM2签名结构体
 */

public class SM2Signature {
    public byte r [] = new byte[XdjaCrypto.SM2_MAX_LEN]; /* 签名值r*/
    public byte s [] = new byte[XdjaCrypto.SM2_MAX_LEN]; /* 签名值s*/
}
