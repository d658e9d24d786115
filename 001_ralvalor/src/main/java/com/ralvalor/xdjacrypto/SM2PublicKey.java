/*
 * Holds an SM2 public point as x and y arrays, SM2_MAX_LEN bytes each.
 */
package com.ralvalor.xdjacrypto;

/**
 * SM2公钥结构体
 */

public class SM2PublicKey {
    public byte x [] = new byte[XdjaCrypto.SM2_MAX_LEN]; /* 公钥x坐标*/
    public byte y [] = new byte[XdjaCrypto.SM2_MAX_LEN]; /* 公钥y坐标*/
}
