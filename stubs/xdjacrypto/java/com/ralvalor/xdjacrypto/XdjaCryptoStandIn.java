/*
 * Stand-in for the native library xdjacrypto, which isn't available: the Java half that
 * stubs/xdjacrypto/xdjacrypto.c hands each native method of XdjaCrypto to, doing the work on
 * BouncyCastle. 001_ralvalor's test build compiles it with the tests and loads it through that C file.
 */
package com.ralvalor.xdjacrypto;

import static com.ralvalor.xdjacrypto.XdjaCrypto.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Strings;

public class XdjaCryptoStandIn {
    private static final byte[] USER_ID = Strings.toByteArray("1234567812345678");
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
    /** 2^w with w = 127 for SM2's 256-bit order (GB/T 32918.3) */
    private static final BigInteger W = BigInteger.ONE.shiftLeft(127);
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Long, SM3Digest> digests = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private interface Call {
        int run() throws Exception;
    }

    /** A null or too short array, a bad length, key or handle, or a failed operation gives XCR_INVALID_PARM. */
    private static int call(Call call) {
        try {
            return call.run();
        } catch (Exception e) {
            return XCR_INVALID_PARM;
        }
    }

    /** The first len bytes of a; a length out of range throws. */
    private static byte[] take(byte[] a, int len) {
        if (len < 0 || len > a.length) {
            throw new IllegalArgumentException("length out of range");
        }
        return Arrays.copyOf(a, len);
    }

    private static int copy(byte[] from, byte[] to, int offset) {
        System.arraycopy(from, 0, to, offset, from.length);
        return from.length;
    }

    /** v as SM2_MAX_LEN bytes, big-endian, left-padded with zeros, into to. */
    private static void put(BigInteger v, byte[] to) {
        copy(BigIntegers.asUnsignedByteArray(SM2_MAX_LEN, v), to, 0);
    }

    private static ECPublicKeyParameters pub(SM2PublicKey key) {
        return new ECPublicKeyParameters(SM2.getCurve().createPoint(new BigInteger(1, take(key.x, SM2_MAX_LEN)),
                new BigInteger(1, take(key.y, SM2_MAX_LEN))), DOMAIN);
    }

    private static ECPrivateKeyParameters priv(SM2PrivateKey key) {
        return new ECPrivateKeyParameters(new BigInteger(1, take(key.d, SM2_MAX_LEN)), DOMAIN);
    }

    public static int SM3Init(long[] hHandle) {
        return call(() -> {
            hHandle[0] = lastHandle.incrementAndGet();
            digests.put(hHandle[0], new SM3Digest());
            return XCR_OK;
        });
    }

    public static int SM3Update(long hHandle, byte[] datain, int in_len) {
        return call(() -> {
            digests.get(hHandle).update(take(datain, in_len), 0, in_len);
            return XCR_OK;
        });
    }

    public static int SM3Final(long hHandle, byte[] dataout) {
        return call(() -> {
            digests.remove(hHandle).doFinal(dataout, 0);
            return XCR_OK;
        });
    }

    public static int AES(byte[] tmpkey, int tmpkey_len, int mode, byte[] in, int in_len, byte[] out, byte[] iv) {
        return call(() -> block(AESEngine.newInstance(), take(tmpkey, tmpkey_len), mode, in, in_len, out, iv));
    }

    public static int SM4(byte[] tmpkey, int flag, byte[] datain, int inlen, byte[] dataout, byte[] iv) {
        return call(() -> block(new SM4Engine(), tmpkey, flag, datain, inlen, dataout, iv));
    }

    /** ECB or CBC over whole blocks, no padding: bit 0 of mode encrypts, 16 is CBC. */
    private static int block(BlockCipher engine, byte[] key, int mode, byte[] in, int inLen, byte[] out, byte[] iv) {
        if (mode != ECB_DECRYPT && mode != ECB_ENCRYPT && mode != CBC_DECRYPT && mode != CBC_ENCRYPT) {
            return XCR_NOT_SUPPORT;
        }
        byte[] data = take(in, inLen);
        if (inLen % engine.getBlockSize() != 0) {
            return XCR_INVALID_PARM;
        }
        CipherParameters params = new KeyParameter(key);
        if ((mode & CBC_DECRYPT) != 0) {
            engine = CBCBlockCipher.newInstance(engine);
            params = new ParametersWithIV(params, take(iv, 16));
        }
        engine.init((mode & ECB_ENCRYPT) != 0, params);
        for (int i = 0; i < inLen; i += engine.getBlockSize()) {
            engine.processBlock(data, i, out, i);
        }
        return XCR_OK;
    }
}
