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

    /** v as SM2_MAX_LEN bytes, big-endian, left-padded with zeros */
    private static byte[] fixed(BigInteger v) {
        return BigIntegers.asUnsignedByteArray(SM2_MAX_LEN, v);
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

    public static int GetCertInfo(byte[] cert, int cert_len, XCT_CERT_INFO cert_info) {
        return call(() -> {
            X509Certificate x509;
            try {
                x509 = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                        .generateCertificate(new ByteArrayInputStream(take(cert, cert_len)));
            } catch (CertificateException e) {
                return XCR_PARSE_X509;
            }
            X500Name subject = X500Name.getInstance(x509.getSubjectX500Principal().getEncoded());
            X500Name issuer = X500Name.getInstance(x509.getIssuerX500Principal().getEncoded());
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            text(rdn(subject, BCStyle.CN), cert_info.subjectCN);
            text(x509.getSubjectX500Principal().getName(X500Principal.RFC2253), cert_info.subjectDN);
            text(rdn(subject, BCStyle.O), cert_info.subjectOrg);
            text(rdn(issuer, BCStyle.CN), cert_info.issuerCN);
            text(rdn(issuer, BCStyle.O), cert_info.issuerOrg);
            text(x509.getSerialNumber().toString(16).toUpperCase(), cert_info.SN);
            text(utc.format(x509.getNotBefore()), cert_info.before);
            text(utc.format(x509.getNotAfter()), cert_info.after);
            PublicKey key = x509.getPublicKey();
            byte[] pubkey = key instanceof ECPublicKey
                    ? Arrays.concatenate(fixed(((ECPublicKey) key).getW().getAffineX()), fixed(((ECPublicKey) key).getW().getAffineY()))
                    : BigIntegers.asUnsignedByteArray(((RSAPublicKey) key).getModulus());
            cert_info.pubkey_len = copy(pubkey, cert_info.pubkey, 0);
            return XCR_OK;
        });
    }

    private static String rdn(X500Name name, ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        return rdns.length == 0 ? "" : rdns[0].getFirst().getValue().toString();
    }

    /** UTF-8, ending in a zero byte */
    private static void text(String value, byte[] to) {
        to[copy(Strings.toUTF8ByteArray(value), to, 0)] = 0;
    }

    public static int ParsePKCS12(byte[] pkcs12, int pkcs12_len, String password, int[] cert_len, byte[] cert,
                                  int[] key_len, byte[] key, int[] ca_len, byte[] ca, int[] ca_count) {
        return call(() -> {
            KeyStore store = KeyStore.getInstance("PKCS12", BC);
            try {
                store.load(new ByteArrayInputStream(take(pkcs12, pkcs12_len)), password.toCharArray());
            } catch (IOException | GeneralSecurityException e) {
                return XCR_PARSE_P12;
            }
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    Key k = store.getKey(alias, password.toCharArray());
                    Certificate[] chain = store.getCertificateChain(alias);
                    key_len[0] = copy(k instanceof ECPrivateKey ? fixed(((ECPrivateKey) k).getS()) : k.getEncoded(), key, 0);
                    cert_len[0] = copy(chain[0].getEncoded(), cert, 0);
                    int offset = 0;
                    for (int i = 1; i < chain.length; i++) {
                        ca_len[i - 1] = copy(chain[i].getEncoded(), ca, offset);
                        offset += ca_len[i - 1];
                    }
                    ca_count[0] = chain.length - 1;
                    return XCR_OK;
                }
            }
            return XCR_PARSE_P12;
        });
    }

    /** 00 || padding || PS || 00 || in, out_max bytes; PS is 0xFF (type 1) or random non-zero (type 2), at least 8 bytes */
    public static int PKCS1Padding(byte[] in, int inlen, byte padding, int out_max, byte[] out) {
        if (padding != 1 && padding != 2) {
            return XCR_NOT_SUPPORT;
        }
        return call(() -> {
            byte[] data = take(in, inlen);
            int psLen = out_max - 3 - inlen;
            if (psLen < 8) {
                return XCR_INVALID_PARM;
            }
            byte[] block = new byte[out_max];
            block[1] = padding;
            for (int i = 2; i < 2 + psLen; i++) {
                block[i] = padding == 1 ? (byte) 0xFF : (byte) (RANDOM.nextInt(255) + 1);
            }
            copy(data, block, out_max - inlen);
            copy(block, out, 0);
            return XCR_OK;
        });
    }

    public static int PKCS1UnPadding(byte[] in, int inlen, byte[] out, int[] out_len) {
        return call(() -> {
            byte[] block = take(in, inlen);
            if (block[0] != 0 || block[1] != 1 && block[1] != 2) {
                return XCR_INVALID_PARM;
            }
            int end = 2;
            for (; end < inlen && block[end] != 0; end++) {
                if (block[1] == 1 && block[end] != (byte) 0xFF) {
                    return XCR_INVALID_PARM;
                }
            }
            if (end < 2 + 8 || end == inlen) {
                return XCR_INVALID_PARM;
            }
            out_len[0] = copy(Arrays.copyOfRange(block, end + 1, inlen), out, 0);
            return XCR_OK;
        });
    }

    /** data, then n bytes of value n (1 to block_size) up to the next multiple of block_size */
    public static int PKCS5Padding(byte block_size, byte[] data, int data_len, int out_max, byte[] out, int[] out_len) {
        return call(() -> {
            int n = block_size - data_len % block_size;
            if (block_size <= 0 || data_len + n > out_max) {
                return XCR_INVALID_PARM;
            }
            byte[] padded = Arrays.copyOf(take(data, data_len), data_len + n);
            Arrays.fill(padded, data_len, padded.length, (byte) n);
            out_len[0] = copy(padded, out, 0);
            return XCR_OK;
        });
    }

    public static int SM2Signature(SM2PublicKey pub, SM2PrivateKey priv, byte[] message, int mlen, SM2Signature value) {
        return call(() -> {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(true, new ParametersWithID(new ParametersWithRandom(priv(priv), RANDOM), USER_ID));
            signer.update(take(message, mlen), 0, mlen);
            byte[] rs = signer.generateSignature();
            System.arraycopy(rs, 0, value.r, 0, SM2_MAX_LEN);
            System.arraycopy(rs, SM2_MAX_LEN, value.s, 0, SM2_MAX_LEN);
            return XCR_OK;
        });
    }

    public static int SM2Verify(SM2PublicKey pub, byte[] message, int mlen, SM2Signature value) {
        return call(() -> {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            signer.init(false, new ParametersWithID(pub(pub), USER_ID));
            signer.update(take(message, mlen), 0, mlen);
            boolean valid = signer.verifySignature(Arrays.concatenate(take(value.r, SM2_MAX_LEN), take(value.s, SM2_MAX_LEN)));
            return valid ? XCR_OK : XCR_INVALID_PARM;
        });
    }

    /** C1||C2||C3, as 003_jar's Sm2.encrypt */
    public static int SM2PublicEncrypt(SM2PublicKey pub, byte[] from, int flen, byte[] to, int[] tlen) {
        return call(() -> sm2(new SM2Engine(), true, new ParametersWithRandom(pub(pub), RANDOM), from, flen, to, tlen));
    }

    /** C1||C3||C2, the standard's order */
    public static int SM2PublicEncryptGM(SM2PublicKey pub, byte[] from, int flen, byte[] to, int[] tlen) {
        return call(() -> sm2(new SM2Engine(SM2Engine.Mode.C1C3C2), true, new ParametersWithRandom(pub(pub), RANDOM),
                from, flen, to, tlen));
    }

    public static int SM2PrivateDecrypt(SM2PrivateKey priv, byte[] from, int flen, byte[] to, int[] tlen) {
        return call(() -> sm2(new SM2Engine(), false, priv(priv), from, flen, to, tlen));
    }

    public static int SM2PrivateDecryptGM(SM2PrivateKey priv, byte[] from, int flen, byte[] to, int[] tlen) {
        return call(() -> sm2(new SM2Engine(SM2Engine.Mode.C1C3C2), false, priv(priv), from, flen, to, tlen));
    }

    private static int sm2(SM2Engine engine, boolean encrypt, CipherParameters key, byte[] from, int flen, byte[] to,
                           int[] tlen) throws InvalidCipherTextException {
        engine.init(encrypt, key);
        tlen[0] = copy(engine.processBlock(take(from, flen), 0, flen), to, 0);
        return XCR_OK;
    }

    public static int SM2ExchangeRandom(SM2PublicKey tpub, SM2PrivateKey tpriv) {
        return call(() -> {
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ();
            copy(x(q), tpub.x, 0);
            copy(y(q), tpub.y, 0);
            copy(fixed(((ECPrivateKeyParameters) pair.getPrivate()).getD()), tpriv.d, 0);
            return XCR_OK;
        });
    }

    /** SM2 key agreement (GB/T 32918.3); hash gets SM3(0x02 || yU || SM3(xU || ZA || ZB || x1 || y1 || x2 || y2)). */
    public static int SM2ExchangeCale(SM2PrivateKey mytpriv, SM2PublicKey mytpub, SM2PublicKey peertpub,
                                      SM2PublicKey mypub, SM2PrivateKey mypriv, SM2PublicKey peerpub,
                                      int keylen, int role, byte[] key, oct_string hash) {
        if (role != INITIATOR && role != RESPONDER) {
            return XCR_NOT_SUPPORT;
        }
        return call(() -> {
            ECPrivateKeyParameters d = priv(mypriv);
            ECPrivateKeyParameters r = priv(mytpriv);
            ECPublicKeyParameters peerP = pub(peerpub);
            ECPublicKeyParameters peerR = pub(peertpub);
            SM2KeyExchange exchange = new SM2KeyExchange();
            exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(role == INITIATOR, d, r), USER_ID));
            byte[] shared = exchange.calculateKey(keylen * 8,
                    new ParametersWithID(new SM2KeyExchangePublicParameters(peerP, peerR), USER_ID));
            System.arraycopy(shared, 0, key, 0, keylen);

            // U = [h * t](P' + x'(R') * R') with t = (d + x(R) * r) mod n, where x(R) = 2^w + (xR mod 2^w)
            ECPoint myR = pub(mytpub).getQ();
            BigInteger t = d.getD().add(reduce(myR).multiply(r.getD())).mod(DOMAIN.getN());
            ECPoint u = peerP.getQ().add(peerR.getQ().multiply(reduce(peerR.getQ())))
                    .multiply(DOMAIN.getH().multiply(t)).normalize();
            byte[] myZ = z(pub(mypub).getQ());
            byte[] peerZ = z(peerP.getQ());
            byte[] inner = role == INITIATOR
                    ? sm3(x(u), myZ, peerZ, x(myR), y(myR), x(peerR.getQ()), y(peerR.getQ()))
                    : sm3(x(u), peerZ, myZ, x(peerR.getQ()), y(peerR.getQ()), x(myR), y(myR));
            copy(sm3(new byte[] {2}, y(u), inner), hash.data, 0);
            return XCR_OK;
        });
    }

    private static BigInteger reduce(ECPoint p) {
        return W.add(p.getAffineXCoord().toBigInteger().mod(W));
    }

    private static byte[] x(ECPoint p) {
        return p.getAffineXCoord().getEncoded();
    }

    private static byte[] y(ECPoint p) {
        return p.getAffineYCoord().getEncoded();
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xP || yP) */
    private static byte[] z(ECPoint p) {
        ECPoint g = DOMAIN.getG();
        return sm3(new byte[] {0, (byte) (USER_ID.length * 8)}, USER_ID, SM2.getCurve().getA().getEncoded(),
                SM2.getCurve().getB().getEncoded(), x(g), y(g), x(p), y(p));
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
