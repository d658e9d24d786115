/*
 * Stores an SM2 signature as raw r and s byte arrays and converts it to and from either the
 * 64-byte concatenation or a DER encoding. The DER path uses this class's own copy of the
 * sm2p256v1 curve order to bound r and s.
 */
package com.ralvalor.crypto.jar;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.custom.gm.SM2P256V1Curve;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public class Sm2SignResult {
    public byte[] r = new byte[Sm2Pair.SM2_MAX_LEN];
    public byte[] s = new byte[Sm2Pair.SM2_MAX_LEN];

    public static Sm2SignResult getSm2SignResult(byte[] data) {
        if (data == null) {
            return null;
        }

        // Only the raw 64-byte form is accepted; a DER signature returns null here and must go
        // through decodeStandardDSA.
        if (data.length != 2 * Sm2Pair.SM2_MAX_LEN) {
            return null;
        }

        Sm2SignResult sm2SignResult = new Sm2SignResult();
        sm2SignResult.r = Arrays.copyOf(data, Sm2Pair.SM2_MAX_LEN);
        sm2SignResult.s = Arrays.copyOfRange(data, Sm2Pair.SM2_MAX_LEN, data.length);

        return sm2SignResult;
    }

    public Sm2SignResult() {
    }

    /**
     * Stores the given arrays as passed, with no length check.
     */
    public Sm2SignResult(byte[] r, byte[] s) {
        this.r = r;
        this.s = s;
    }

    public byte[] getR() {
        return r;
    }

    public byte[] getS() {
        return s;
    }

    /**
     * The length follows r and s, so it is 64 only when both hold 32 bytes.
     */
    public byte[] getBytes() {
        byte[] ret = new byte[r.length + s.length];
        System.arraycopy(r, 0, ret, 0, r.length);
        System.arraycopy(s, 0, ret, r.length, s.length);
        return ret;
    }

    /**
     * 对SM2签名值进行编码
     *
     * @throws Exception
     */
    public byte[] encodeStandardDSA() throws Exception {
        return encode(StandardDSAEncoding.INSTANCE);
    }

    /**
     * 对SM2签名值进行解码
     *
     * @param signDSAEncoding
     * @throws Exception
     */
    public void decodeStandardDSA(byte[] signDSAEncoding)
            throws Exception {
        decode(StandardDSAEncoding.INSTANCE, signDSAEncoding);
    }

    public static final SM2P256V1Curve CURVE = new SM2P256V1Curve();
    public static final BigInteger SM2_ECC_N = CURVE.getOrder();

    /**
     * 对SM2签名值进行编码
     *
     * @throws Exception
     */
    private byte[] encode(DSAEncoding dsaEncoding) throws Exception {
        // Hex parsing treats each array as an unsigned big-endian number.
        BigInteger br = new BigInteger(Hex.toHexString(getR()), 16);
        BigInteger bs = new BigInteger(Hex.toHexString(getS()), 16);

        return dsaEncoding.encode(SM2_ECC_N, br, bs);
    }

    /**
     * 对SM2签名值进行解码
     *
     * @param signDSAEncoding
     * @throws Exception
     */
    private void decode(DSAEncoding dsaEncoding, byte[] signDSAEncoding)
            throws Exception {
        BigInteger[] bigIntegers = dsaEncoding.decode(SM2_ECC_N, signDSAEncoding);
        // asUnsignedByteArray left-pads to 32 bytes, so decoded r and s have the fixed width that
        // getBytes and getSm2SignResult expect.
        r = BigIntegers.asUnsignedByteArray(Sm2Pair.SM2_MAX_LEN, bigIntegers[0]);
        s = BigIntegers.asUnsignedByteArray(Sm2Pair.SM2_MAX_LEN, bigIntegers[1]);
    }
}
