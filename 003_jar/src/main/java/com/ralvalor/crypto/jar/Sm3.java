/*
 * Wraps BouncyCastle's SM3Digest to hash input fed in pieces and return a 32-byte digest.
 */
package com.ralvalor.crypto.jar;

import org.bouncycastle.crypto.digests.SM3Digest;

public class Sm3 {
    static {
        JarXdjaCrypto.init();
    }

    private SM3Digest sm3Digest;
    public Sm3() {
        this.sm3Digest = new SM3Digest();
    }

    public int update(byte[] dataIn, int inLen) {
        // Always hashes from offset 0 and always returns 0.
        sm3Digest.update(dataIn, 0, inLen);
        return 0;
    }

    public byte[] doFinal() {
        byte[] dataOut = new byte[32];
        sm3Digest.doFinal(dataOut, 0);
        return dataOut;
    }
}
