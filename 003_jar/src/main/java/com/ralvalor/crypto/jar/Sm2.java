/*
 * Implements SM2 on the sm2p256v1 curve with BouncyCastle's key generator, SM2Engine and
 * SM2Signer. Keys cross the boundary as the fixed 32-byte arrays of Sm2Pair, and the private
 * convert overloads rebuild BouncyCastle parameter objects from them on every call. Signatures
 * leave SM2Signer as DER and are reshaped into a raw Sm2SignResult, then turned back into DER
 * before verification, both using the curve order N. Failures are printed and reported as null or
 * false instead of thrown.
 */
package com.ralvalor.crypto.jar;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.custom.gm.SM2P256V1Curve;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Hex;

public class Sm2 {
    private static final SM2P256V1Curve CURVE;
    private static final BigInteger SM2_ECC_N;


    static {
        // Forces JarXdjaCrypto to load so its provider setup runs before any curve work.
        JarXdjaCrypto.init();
        CURVE = new SM2P256V1Curve();
        // The curve order N, used by the DER encoder and decoder to range-check r and s.
        SM2_ECC_N = CURVE.getOrder();
    }

    private static final String GM_NAME = "sm2p256v1";
    private static final String RANDOM_NAME = "SHA1PRNG";

    public static Sm2Pair genKeyPair() {
        AsymmetricCipherKeyPair asymmetricCipherKeyPair = genKeyPairPri();

        Sm2Pair.Sm2PubKey sm2PubKey = new Sm2Pair.Sm2PubKey();
        // normalize() converts the point to affine form, so the x and y read below are the real
        // coordinates, each encoded as 32 bytes.
        ECPoint ecPoint = ((ECPublicKeyParameters) asymmetricCipherKeyPair.getPublic()).getQ().normalize();
        sm2PubKey.x = ecPoint.getXCoord().getEncoded();
        sm2PubKey.y = ecPoint.getYCoord().getEncoded();

        Sm2Pair.Sm2PriKey sm2PriKey = new Sm2Pair.Sm2PriKey();
        BigInteger privateKey = ((ECPrivateKeyParameters) asymmetricCipherKeyPair.getPrivate()).getD();
        byte[] bytes = privateKey.toByteArray();
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set, giving 33
        // bytes, which is stripped here. A scalar with leading zero bytes comes out shorter than
        // 32 and is kept as is.
        if (bytes.length == Sm2Pair.SM2_MAX_LEN + 1) {
            sm2PriKey.d = Arrays.copyOfRange(bytes, 1, bytes.length);
        } else {
            sm2PriKey.d = bytes;
        }

        Sm2Pair sm2Pair = new Sm2Pair();
        sm2Pair.pubKey = sm2PubKey;
        sm2Pair.priKey = sm2PriKey;

        return sm2Pair;
    }

    public static Sm2SignResult sign(Sm2Pair.Sm2PriKey sm2PriKey, byte[] tbsData) {
        ECPrivateKeyParameters privateKeyParameters = convert(sm2PriKey);
        SM2Signer sm2Signer = new SM2Signer();
        try {
            // The fixed user ID is hashed into the signature, so verifySign must pass the same ID
            // or verification fails.
            sm2Signer.init(true, new ParametersWithID(new ParametersWithRandom(privateKeyParameters, SecureRandom.getInstance(RANDOM_NAME)), Strings.toByteArray("1234567812345678")));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // This null reaches JarXdjaCrypto.sm2Sign, which then returns null.
            return null;
        }

        sm2Signer.update(tbsData, 0, tbsData.length);
        byte[] sign = null;
        try {
            // SM2Signer returns the signature as a DER sequence of r and s.
            sign = sm2Signer.generateSignature();
        } catch (CryptoException e) {
            e.printStackTrace();
            return null;
        }

        return decodeSm2SigResult(sign);
    }

    public static boolean verifySign(Sm2Pair.Sm2PubKey sm2PubKey, byte[] tbsData, Sm2SignResult signValue) {
        ECPublicKeyParameters publicKeyParameters = convert(sm2PubKey);
        SM2Signer sm2Signer = new SM2Signer();
        ParametersWithID parametersWithID = new ParametersWithID(publicKeyParameters, Strings.toByteArray("1234567812345678"));
        // false selects verification, which needs no random source.
        sm2Signer.init(false, parametersWithID);
        sm2Signer.update(tbsData, 0, tbsData.length);
        boolean result = false;
        try {
            // A null signValue throws inside encodeSm2SignResult and lands in the catch, so the
            // result stays false.
            result = sm2Signer.verifySignature(encodeSm2SignResult(signValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] encrypt(Sm2Pair.Sm2PubKey sm2PubKey, byte[] data) {
        ECPublicKeyParameters publicKeyParameters = convert(sm2PubKey);
        SM2Engine sm2Engine = new SM2Engine();
        // Encryption draws fresh randomness, so the same input gives a different ciphertext on
        // each call; the layout is the engine's default.
        sm2Engine.init(true, new ParametersWithRandom(publicKeyParameters, new SecureRandom()));
        byte[] encData = null;
        try {
            encData = sm2Engine.processBlock(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encData;
    }

    public static byte[] decrypt(Sm2Pair.Sm2PriKey sm2PriKey, byte[] encData) {
        ECPrivateKeyParameters privateKeyParameters = convert(sm2PriKey);
        SM2Engine sm2Engine = new SM2Engine();
        sm2Engine.init(false, privateKeyParameters);

        try {
            // A wrong key or altered ciphertext throws inside processBlock, and the method then
            // returns null.
            return sm2Engine.processBlock(encData, 0, encData.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static ECPublicKeyParameters convert(Sm2Pair.Sm2PubKey pubKey) {
        X9ECParameters sm2ECParameters = GMNamedCurves.getByName(GM_NAME);
        ECDomainParameters domainParameters = new ECDomainParameters(sm2ECParameters.getCurve(),
                sm2ECParameters.getG(), sm2ECParameters.getN());

        // 0x04 marks an uncompressed point; with the 64 bytes of x and y it forms the 65-byte
        // encoding decodePoint parses.
        byte[] pub = new byte[65];
        pub[0] = 0x04;
        byte[] bytes = pubKey.getBytes();
        System.arraycopy(bytes, 0, pub, 1, bytes.length);

        ECPoint pukPoint = sm2ECParameters.getCurve().decodePoint(pub);
        return new ECPublicKeyParameters(pukPoint, domainParameters);
    }

    private static ECPrivateKeyParameters convert(Sm2Pair.Sm2PriKey sm2PriKey) {
        X9ECParameters sm2ECParameters = GMNamedCurves.getByName(GM_NAME);
        ECDomainParameters domainParameters = new ECDomainParameters(sm2ECParameters.getCurve(),
                sm2ECParameters.getG(), sm2ECParameters.getN());

        // Signum 1 reads d as unsigned, so a key whose first byte is 0x80 or above stays positive.
        BigInteger privateKeyD = new BigInteger(1, sm2PriKey.d);
        return new ECPrivateKeyParameters(privateKeyD, domainParameters);
    }

    private static byte[] encodeSm2SignResult(Sm2SignResult signResult) throws Exception {
        DSAEncoding dsaEncoding = StandardDSAEncoding.INSTANCE;
        // The hex round trip reads each array as a non-negative big-endian number, whatever its
        // top bit.
        BigInteger br = new BigInteger(Hex.toHexString(signResult.r), 16);
        BigInteger bs = new BigInteger(Hex.toHexString(signResult.s), 16);

        return dsaEncoding.encode(SM2_ECC_N, br, bs);
    }

    private static Sm2SignResult decodeSm2SigResult(byte[] sign) {
        Sm2SignResult sm2SignResult = new Sm2SignResult();
        try {
            BigInteger[] bigIntegers = StandardDSAEncoding.INSTANCE.decode(SM2_ECC_N, sign);
            byte[] r = bigIntegers[0].toByteArray();
            // Same rule as for private keys: a 33rd sign byte is stripped and exactly 32 bytes are
            // taken as is. Example: an r of 31 significant bytes lands at offset 1 behind a zero
            // byte.
            if (r.length == sm2SignResult.r.length + 1) {
                sm2SignResult.r = Arrays.copyOfRange(r, 1, r.length);
            } else if (r.length < sm2SignResult.r.length) {
                // left-pad short values to the fixed length
                System.arraycopy(r, 0, sm2SignResult.r, sm2SignResult.r.length - r.length, r.length);
            } else {
                sm2SignResult.r = r;
            }

            byte[] s = bigIntegers[1].toByteArray();
            if (s.length == sm2SignResult.s.length + 1) {
                sm2SignResult.s = Arrays.copyOfRange(s, 1, s.length);
            } else if (s.length < sm2SignResult.s.length) {
                System.arraycopy(s, 0, sm2SignResult.s, sm2SignResult.s.length - s.length, s.length);
            } else {
                sm2SignResult.s = s;
            }

            return sm2SignResult;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static AsymmetricCipherKeyPair genKeyPairPri() {
        X9ECParameters sm2ECParameters = GMNamedCurves.getByName(GM_NAME);
        ECDomainParameters domainParameters = new ECDomainParameters(sm2ECParameters.getCurve(),
                sm2ECParameters.getG(), sm2ECParameters.getN());

        ECKeyPairGenerator keyPairGenerator = new ECKeyPairGenerator();
        try {
            // The private scalar is drawn from a SecureRandom obtained by the name SHA1PRNG.
            keyPairGenerator.init(new ECKeyGenerationParameters(domainParameters, SecureRandom.getInstance(RANDOM_NAME)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyPairGenerator.generateKeyPair();
    }
}
