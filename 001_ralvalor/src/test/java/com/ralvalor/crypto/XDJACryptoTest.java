/*
 * Exercises the XDJACrypto singleton against fixed expected values and round trips: SM3 fed in
 * pieces, AES and SM4 in ECB and CBC, SM2 signing, SM2 encryption in two ciphertext layouts, and
 * SM2 key exchange between two parties. Results are compared with XdjaCrypto status codes. Every
 * SM2 test uses the key pair made in the constructor. JUnit builds a new test instance for each
 * method, so each method gets its own pair and its own copy of message.
 */
package com.ralvalor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvalor.xdjacrypto.SM2PrivateKey;
import com.ralvalor.xdjacrypto.SM2PublicKey;
import com.ralvalor.xdjacrypto.SM2Signature;
import com.ralvalor.xdjacrypto.XdjaCrypto;
import com.ralvalor.xdjacrypto.oct_string;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class XDJACryptoTest {
    /**
     * One shared object for all tests; the first test asserts that getInstance returns this same
     * object again.
     */
    private final XDJACrypto crypto = XDJACrypto.getInstance();
    /**
     * Sixteen bytes 00 to 0f, used as the CBC IV and also as the 16-byte key in the AES and
     * unknown-mode tests.
     */
    private final byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");
    private final byte[] message = "message to protect".getBytes(StandardCharsets.UTF_8);
    /**
     * Filled in by the constructor with a fresh SM2 pair; the key-exchange test treats this pair
     * as the local party's static key.
     */
    private final SM2PublicKey pub = new SM2PublicKey();
    private final SM2PrivateKey priv = new SM2PrivateKey();

    /**
     * SM2ExchangeRandom serves here as a general key-pair generator, writing x, y and d into the
     * two preallocated objects.
     */
    public XDJACryptoTest() {
        crypto.SM2ExchangeRandom(pub, priv);
    }

    @Test
    public void getInstanceGivesOneInstanceWithVersion() {
        assertSame(crypto, XDJACrypto.getInstance());
        assertEquals("1.0.2055", crypto.getVersion());
    }

    @Test
    public void sm3GivesStandardDigestFedInTwoUpdates() {
        // 32 bytes, the SM3 digest size.
        byte[] digest = new byte[32];
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM3Init());
        // No handle is passed, so the instance itself carries the running digest from SM3Init
        // through each SM3Update to SM3Final; "ab" then "c" must give the same digest as "abc" in
        // one piece.
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM3Update("ab".getBytes(StandardCharsets.US_ASCII), 2));
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM3Update("c".getBytes(StandardCharsets.US_ASCII), 1));
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM3Final(digest));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(digest));
        // A second SM3Final with no SM3Init before it is refused with XCR_INVALID_PARM, so each
        // digest needs its own SM3Init.
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.SM3Final(digest));
    }

    @Test
    public void aesEcbGivesFips197CipherTextAndCbcRoundTrips() {
        // key and iv are the same array, so the CBC calls below run with the key equal to the IV.
        byte[] key = iv;
        byte[] out = new byte[16];
        // ECB takes no IV, so null is passed; the second argument is the key length in bytes.
        assertEquals(XdjaCrypto.XCR_OK, crypto.AES(key, 16, XdjaCrypto.ECB_ENCRYPT,
                Hex.decode("00112233445566778899aabbccddeeff"), 16, out, null));
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", Hex.toHexString(out));

        byte[] data = new byte[32];
        byte[] enc = new byte[32];
        byte[] dec = new byte[32];
        // CBC over 32 zero bytes checks only that decryption undoes encryption, not a known
        // ciphertext; both calls get the same iv array.
        assertEquals(XdjaCrypto.XCR_OK, crypto.AES(key, 16, XdjaCrypto.CBC_ENCRYPT, data, 32, enc, iv));
        assertEquals(XdjaCrypto.XCR_OK, crypto.AES(key, 16, XdjaCrypto.CBC_DECRYPT, enc, 32, dec, iv));
        assertArrayEquals(data, dec);
    }

    @Test
    public void sm4EcbGivesStandardCipherTextAndCbcRoundTrips() {
        // The same block is both the 16-byte key and the plaintext; SM4 takes no key-length
        // argument.
        byte[] block = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] out = new byte[16];
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM4(block, XdjaCrypto.ECB_ENCRYPT, block, 16, out, null));
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(out));
        // Decrypting from out into out shows that ECB accepts one array as both input and output.
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM4(block, XdjaCrypto.ECB_DECRYPT, out, 16, out, null));
        assertArrayEquals(block, out);

        byte[] data = new byte[32];
        byte[] enc = new byte[32];
        byte[] dec = new byte[32];
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM4(block, XdjaCrypto.CBC_ENCRYPT, data, 32, enc, iv));
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM4(block, XdjaCrypto.CBC_DECRYPT, enc, 32, dec, iv));
        assertArrayEquals(data, dec);
    }

    @Test
    public void blockCiphersRejectUnknownModeAndPartialBlocks() {
        byte[] out = new byte[32];
        // Mode 2 for AES and 18 for SM4 give XCR_NOT_SUPPORT even with a valid 16-byte input.
        assertEquals(XdjaCrypto.XCR_NOT_SUPPORT, crypto.AES(iv, 16, 2, new byte[16], 16, out, iv));
        assertEquals(XdjaCrypto.XCR_NOT_SUPPORT, crypto.SM4(iv, 18, new byte[16], 16, out, iv));
        // 20 bytes are not a whole number of 16-byte blocks, so both ciphers refuse them with
        // XCR_INVALID_PARM, in ECB as in CBC.
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.AES(iv, 16, XdjaCrypto.ECB_ENCRYPT, new byte[20], 20, out, iv));
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.SM4(iv, XdjaCrypto.CBC_ENCRYPT, new byte[20], 20, out, iv));
    }

    @Test
    public void sm2SignatureVerifiesAndFailsOnChangedMessage() {
        SM2Signature sig = new SM2Signature();
        // Signing takes the public key along with the private key; both come from the
        // constructor's pair.
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2Signature(pub, priv, message, message.length, sig));
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2Verify(pub, message, message.length, sig));
        // Flipping the low bit turns the first byte 'm' (0x6d) into 'l' (0x6c). Verification then
        // fails and is reported as XCR_INVALID_PARM, not as a separate code.
        message[0] ^= 1;
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.SM2Verify(pub, message, message.length, sig));
    }

    @Test
    public void sm2EncryptionRoundTripsInBothLayouts() {
        // Each SM2 ciphertext is 97 bytes longer than its plaintext: a 65-byte uncompressed point
        // C1 plus the 32-byte SM3 hash C3, so the 18-byte message gives 115 bytes.
        byte[] enc = new byte[message.length + 97];
        byte[] encGM = new byte[message.length + 97];
        byte[] dec = new byte[message.length];
        // One-element out-parameter for the output length, reused by every call below.
        int[] len = new int[1];
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2PublicEncrypt(pub, message, message.length, enc, len));
        assertEquals(message.length + 97, len[0]);
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2PublicEncryptGM(pub, message, message.length, encGM, len));
        assertEquals(message.length + 97, len[0]);

        // enc.length equals the length just reported, so the whole buffer is passed as ciphertext;
        // decryption reports the 18-byte plaintext length.
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2PrivateDecrypt(priv, enc, enc.length, dec, len));
        assertEquals(message.length, len[0]);
        assertArrayEquals(message, dec);
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2PrivateDecryptGM(priv, encGM, encGM.length, dec, len));
        assertArrayEquals(message, dec);
        // the layouts differ: C1||C2||C3 read as C1||C3||C2 fails
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.SM2PrivateDecryptGM(priv, enc, enc.length, dec, len));
    }

    @Test
    public void sm2KeyExchangeGivesOneKeyAndMatchingHashes() {
        SM2PublicKey ephemeralPub = new SM2PublicKey();
        SM2PrivateKey ephemeralPriv = new SM2PrivateKey();
        SM2PublicKey peerPub = new SM2PublicKey();
        SM2PrivateKey peerPriv = new SM2PrivateKey();
        SM2PublicKey peerEphemeralPub = new SM2PublicKey();
        SM2PrivateKey peerEphemeralPriv = new SM2PrivateKey();
        // Three more pairs: the local ephemeral pair, the peer's static pair and the peer's
        // ephemeral pair. pub and priv stay the local static pair.
        crypto.SM2ExchangeRandom(ephemeralPub, ephemeralPriv);
        crypto.SM2ExchangeRandom(peerPub, peerPriv);
        crypto.SM2ExchangeRandom(peerEphemeralPub, peerEphemeralPriv);

        byte[] key = new byte[16];
        byte[] peerKey = new byte[16];
        oct_string hash = new oct_string();
        oct_string peerHash = new oct_string();
        // Argument order: own ephemeral private, own ephemeral public, peer ephemeral public, own
        // static public, own static private, peer static public, key length in bytes, role, then
        // the key and check-hash outputs.
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2ExchangeCale(ephemeralPriv, ephemeralPub, peerEphemeralPub,
                pub, priv, peerPub, 16, XdjaCrypto.INITIATOR, key, hash));
        // The responder passes the same keys mirrored, so both sides must reach the same 16 bytes.
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2ExchangeCale(peerEphemeralPriv, peerEphemeralPub, ephemeralPub,
                peerPub, peerPriv, pub, 16, XdjaCrypto.RESPONDER, peerKey, peerHash));
        assertArrayEquals(key, peerKey);
        // SM2ExchangeVerify compares the two sides' check hashes and returns a boolean, not a
        // status code.
        assertTrue(crypto.SM2ExchangeVerify(hash, peerHash));

        // the responder takes a wrong static key for the initiator
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM2ExchangeCale(peerEphemeralPriv, peerEphemeralPub, ephemeralPub,
                peerPub, peerPriv, peerEphemeralPub, 16, XdjaCrypto.RESPONDER, peerKey, peerHash));
        // A wrong peer key still returns XCR_OK. The mismatch shows only as a different key and as
        // hashes that no longer verify; the keys are compared as hex because assertNotEquals has
        // no array form.
        assertNotEquals(Hex.toHexString(key), Hex.toHexString(peerKey));
        assertFalse(crypto.SM2ExchangeVerify(hash, peerHash));
        // Role 2 is refused with XCR_NOT_SUPPORT.
        assertEquals(XdjaCrypto.XCR_NOT_SUPPORT, crypto.SM2ExchangeCale(peerEphemeralPriv, peerEphemeralPub,
                ephemeralPub, peerPub, peerPriv, pub, 16, 2, peerKey, peerHash));
    }
}
