/*
 * Groups fixed-size byte buffers for certificate subject, issuer, serial, validity and public-key
 * fields, and is passed to the native GetCertInfo call as its certificate-info argument.
 */
package com.ralvalor.xdjacrypto;

/**
 * 证书结构体
 */

public class XCT_CERT_INFO {
    public byte subjectCN [] = new byte[128]; /* subject:CN域内容*/
    public byte subjectDN [] = new byte[256]; /* subject:DN内容*/
    public byte subjectOrg [] = new byte[64]; /* subject:O域内容*/
    public byte issuerCN [] = new byte[128]; /* issuer:CN域内容*/
    public byte issuerOrg [] = new byte[128]; /* issuer:O域内容*/
    public byte SN[] = new byte[128]; /* 序列号*/
    public byte before [] = new byte[32];/* 有效期 before*/
    public byte after [] = new byte[32]; /* 有效期 after*/
    public byte pubkey [] = new byte[512];
    /**
     * Package-private, so code outside this package reads it only through getPubkeyLen.
     */
    int pubkey_len;

    public int getPubkeyLen() {
        return pubkey_len;
    }

}
