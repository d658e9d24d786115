/*
 * Holds an SM2 key pair as fixed-width byte arrays and parses raw key bytes into them: a public
 * key is x and y of 32 bytes each, and a private key is the scalar d.
 */
package com.ralvalor.crypto.jar;

import java.util.Arrays;

public class Sm2Pair {
    public static final int SM2_MAX_LEN = 32;

    public static class Sm2PubKey {
        public byte[] x = new byte[SM2_MAX_LEN];
        public byte[] y = new byte[SM2_MAX_LEN];

        /**
         * Copies the first 32 bytes of x and then of y into a 64-byte result.
         */
        public byte[] getBytes() {
            byte[] bytes = new byte[2 * SM2_MAX_LEN];
            System.arraycopy(x, 0, bytes, 0, SM2_MAX_LEN);
            System.arraycopy(y, 0, bytes, SM2_MAX_LEN, SM2_MAX_LEN);
            return bytes;
        }
    }

    public static class Sm2PriKey {
        public byte[] d = new byte[SM2_MAX_LEN];

        public byte[] getBytes() {
            return Arrays.copyOf(d, d.length);
        }
    }

    public Sm2PubKey pubKey;
    public Sm2PriKey priKey;

    public static Sm2PubKey getPubKey(byte[] pubKey) {
        if (pubKey == null) {
            return null;
        }

        int start = 0;
        // 64 bytes are read as x then y; 65 bytes skip the first byte, such as a 0x04 point
        // prefix, without checking it.
        if (pubKey.length == SM2_MAX_LEN * 2) {
            start = 0;
        } else if (pubKey.length == SM2_MAX_LEN * 2 + 1) {
            start = 1;
        } else {
            return null;
        }

        Sm2PubKey sm2PubKey = new Sm2PubKey();
        sm2PubKey.x = Arrays.copyOfRange(pubKey, start, start + SM2_MAX_LEN);
        sm2PubKey.y = Arrays.copyOfRange(pubKey, start + SM2_MAX_LEN, start + SM2_MAX_LEN + SM2_MAX_LEN);
        return sm2PubKey;
    }

    public static Sm2PriKey getPriKey(byte[] priKey) {
        if (priKey == null) {
            return null;
        }

        Sm2PriKey sm2PriKey = new Sm2PriKey();
        // 32 bytes are copied, 33 drop a leading sign byte, 31 are left-padded with one zero byte,
        // and any other length returns null.
        if (priKey.length == SM2_MAX_LEN) {
            sm2PriKey.d = Arrays.copyOf(priKey, SM2_MAX_LEN);
        } else if (priKey.length == SM2_MAX_LEN + 1) {
            sm2PriKey.d = Arrays.copyOfRange(priKey, 1, SM2_MAX_LEN + 1);
        } else if (priKey.length == SM2_MAX_LEN - 1) {
            System.arraycopy(priKey, 0, sm2PriKey.d, 1, priKey.length);
        } else {
            return null;
        }

        return sm2PriKey;
    }
}
