/*
 * Holds the SM2 private scalar d in an SM2_MAX_LEN-byte array.
 */
package com.ralvalor.xdjacrypto;

/**
 * SM2私钥结构体
 */

public class SM2PrivateKey {
    public byte d [] = new byte[XdjaCrypto.SM2_MAX_LEN]; /* 私钥d*/
}
