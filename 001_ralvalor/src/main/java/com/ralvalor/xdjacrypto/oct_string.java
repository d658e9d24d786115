/*
 * Fixed SM2_MAX_LEN-byte buffer that key-exchange calls write and compare.
 */
package com.ralvalor.xdjacrypto;

/**
 * 字节串结构体（SM2密钥交换校验值）
 */

public class oct_string {
    public byte data [] = new byte[XdjaCrypto.SM2_MAX_LEN]; /* 字节串内容*/
}
