/*
 * Checks XdjaCrypto's certificate and PKCS#12 parsing against material built on the fly with
 * BouncyCastle, and its PKCS#1 and PKCS#5 padding helpers. The certificate test makes an SM2 CA
 * and an end-entity certificate and reads the end-entity one back field by field through
 * GetCertInfo. It then packs key and chain into a PKCS#12 and parses it with ParsePKCS12. Finally
 * it signs with the extracted private key and verifies with the certificate's public key. String
 * fields come back as zero-terminated byte arrays and are read through text.
 */
package com.ralvalor.xdjacrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ralvalor.crypto.XDJACrypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class XdjaCryptoTest {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Created directly with new; the test also uses the XDJACrypto singleton once, for
     * GetCertInfo.
     */
    private final XdjaCrypto crypto = new XdjaCrypto();
    private final byte[] data = "hello".getBytes(StandardCharsets.US_ASCII);

    /**
     * Builds an X.509 v3 certificate signed with SM3withSM2 by signer. The validity bounds are
     * fixed instants, so the before and after strings checked below are the same on every run.
     */
    private static X509Certificate cert(String issuer, String subject, PublicKey key, PrivateKey signer, long serial)
            throws Exception {
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.valueOf(serial), new Date(1767225600000L), new Date(2082758400000L),
                new X500Name(subject), key).build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(signer)));
    }

    /**
     * Decodes a zero-terminated UTF-8 field up to its first zero byte: {0x41, 0x42, 0} gives "AB".
     * A field with no zero byte throws ArrayIndexOutOfBoundsException.
     */
    private static String text(byte[] field) {
        int end = 0;
        while (field[end] != 0) {
            end++;
        }
        return new String(field, 0, end, StandardCharsets.UTF_8);
    }

    @Test
    public void certificateAndPkcs12GiveFieldsKeyAndChain() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        // sm2p256v1 is the SM2 curve, so both pairs are SM2 keys.
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair userKeys = generator.generateKeyPair();
        // Self-signed: issuer, subject and signer are all the CA's own.
        X509Certificate ca = cert("CN=Test CA,O=Ralvalor", "CN=Test CA,O=Ralvalor", caKeys.getPublic(), caKeys.getPrivate(), 1);
        // Issued under the CA's name and signed with the CA's private key; the serial is hex
        // ABCDEF123.
        X509Certificate user = cert("CN=Test CA,O=Ralvalor", "CN=Alice,O=Users,C=CN", userKeys.getPublic(), caKeys.getPrivate(), 0xABCDEF123L);

        XCT_CERT_INFO info = new XCT_CERT_INFO();
        byte[] der = user.getEncoded();
        // Only this call goes through the XDJACrypto singleton; the failure case at the end calls
        // XdjaCrypto directly.
        assertEquals(XdjaCrypto.XCR_OK, XDJACrypto.getInstance().GetCertInfo(der, der.length, info));
        assertEquals("Alice", text(info.subjectCN));
        // The full subject DN comes back in the reverse of the order given to the builder, with no
        // spaces after the commas.
        assertEquals("C=CN,O=Users,CN=Alice", text(info.subjectDN));
        assertEquals("Users", text(info.subjectOrg));
        assertEquals("Test CA", text(info.issuerCN));
        assertEquals("Ralvalor", text(info.issuerOrg));
        // The serial comes back as uppercase hex with no leading zeros.
        assertEquals("ABCDEF123", text(info.SN));
        assertEquals("20260101000000Z", text(info.before));
        assertEquals("20360101000000Z", text(info.after));
        // 64 bytes hold the public point as x then y, 32 bytes each; the check below compares the
        // first half with x left-padded to 32 bytes.
        assertEquals(64, info.getPubkeyLen());
        assertArrayEquals(BigIntegers.asUnsignedByteArray(32, ((ECPublicKey) userKeys.getPublic()).getW().getAffineX()),
                Arrays.copyOf(info.pubkey, 32));

        KeyStore store = KeyStore.getInstance("PKCS12", BC);
        // A PKCS12 KeyStore must be loaded before entries can be set; nulls load an empty one.
        store.load(null, null);
        // The chain lists the end-entity certificate first and the CA after it; ParsePKCS12 is
        // expected to return the first as cert and the rest as CA certificates.
        store.setKeyEntry("user", userKeys.getPrivate(), "secret".toCharArray(), new Certificate[] {user, ca});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        store.store(p12, "secret".toCharArray());

        int[] certLen = new int[1];
        int[] keyLen = new int[1];
        // Room for four CA lengths, one per CA certificate; the certificates themselves are
        // written back to back into caCerts.
        int[] caLen = new int[4];
        int[] caCount = new int[1];
        byte[] cert = new byte[2048];
        byte[] key = new byte[2048];
        byte[] caCerts = new byte[4096];
        assertEquals(XdjaCrypto.XCR_OK, crypto.ParsePKCS12(p12.toByteArray(), p12.size(), "secret", certLen, cert,
                keyLen, key, caLen, caCerts, caCount));
        assertArrayEquals(der, Arrays.copyOf(cert, certLen[0]));
        // With one CA, caLen[0] covers the whole used part of caCerts.
        assertEquals(1, caCount[0]);
        assertArrayEquals(ca.getEncoded(), Arrays.copyOf(caCerts, caLen[0]));

        // the key from the PKCS#12 signs, and the certificate's key verifies
        SM2PublicKey pub = new SM2PublicKey();
        // The default SM2_MAX_LEN arrays are replaced by exact-length copies: x and y from the two
        // halves of pubkey, d from the first keyLen bytes of key.
        pub.x = Arrays.copyOf(info.pubkey, 32);
        pub.y = Arrays.copyOfRange(info.pubkey, 32, 64);
        SM2PrivateKey priv = new SM2PrivateKey();
        priv.d = Arrays.copyOf(key, keyLen[0]);
        SM2Signature sig = new SM2Signature();
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2Signature(pub, priv, data, data.length, sig));
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2Verify(pub, data, data.length, sig));

        // A wrong password is reported as XCR_PARSE_P12, and five ASCII bytes that are no
        // certificate as XCR_PARSE_X509.
        assertEquals(XdjaCrypto.XCR_PARSE_P12, crypto.ParsePKCS12(p12.toByteArray(), p12.size(), "wrong", certLen,
                cert, keyLen, key, caLen, caCerts, caCount));
        assertEquals(XdjaCrypto.XCR_PARSE_X509, crypto.GetCertInfo(data, data.length, info));
    }

    @Test
    public void pkcs1PaddingRoundTripsForBothBlockTypes() {
        // Block types 1 and 2 are each checked for layout, round trip and a bad first byte. After
        // the loop, 25 data bytes in a 32-byte block would leave only 32 - 3 - 25 = 4 padding
        // bytes.
        for (byte type = 1; type <= 2; type++) {
            byte[] block = new byte[32];
            byte[] out = new byte[32];
            int[] outLen = new int[1];
            assertEquals(XdjaCrypto.XCR_OK, crypto.PKCS1Padding(data, data.length, type, 32, block));
            // Layout for 5 data bytes in 32: byte 0 is zero, byte 1 is the type, padding starts at
            // byte 2, a zero separator sits at 32 - 5 - 1 = 26, and the data fills bytes 27 to 31.
            assertEquals(type, block[1]);
            assertNotEquals(0, block[2]);
            assertEquals(0, block[32 - data.length - 1]);
            assertEquals(XdjaCrypto.XCR_OK, crypto.PKCS1UnPadding(block, 32, out, outLen));
            assertArrayEquals(data, Arrays.copyOf(out, outLen[0]));

            // A nonzero first byte makes the block invalid for unpadding.
            block[0] = 1;
            assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.PKCS1UnPadding(block, 32, out, outLen));
        }
        // fewer than 8 padding bytes would be left
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.PKCS1Padding(new byte[25], 25, (byte) 1, 32, new byte[32]));
    }

    @Test
    public void pkcs5PaddingAddsWholeBlockToAlignedData() {
        byte[] out = new byte[32];
        int[] outLen = new int[1];
        // 16 aligned bytes with block size 16 still get a full block of sixteen 16s, giving 32
        // bytes.
        assertEquals(XdjaCrypto.XCR_OK, crypto.PKCS5Padding((byte) 16, new byte[16], 16, 32, out, outLen));
        assertEquals(32, outLen[0]);
        byte[] pad = new byte[16];
        Arrays.fill(pad, (byte) 16);
        assertArrayEquals(pad, Arrays.copyOfRange(out, 16, 32));
        // The same input with out_max 16 has no room for the 32-byte result and is refused.
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.PKCS5Padding((byte) 16, new byte[16], 16, 16, out, outLen));
    }
}
