/*
 * Tests JarXdjaCrypto in plain JUnit, with results returned as JavaPair instead of
 * android.util.Pair. It covers SM2 key generation, encryption, signing and signature re-encoding
 * through Sm2SignResult. It also covers the SM3 digest, SM4 with and without padding including its
 * error codes, and PKCS#7 padding. Each test takes what it needs from the singleton and from the
 * fixed inputs in the fields.
 */
package com.ralvalor.crypto.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class JarXdjaCryptoTest {
    private final JarXdjaCrypto crypto = JarXdjaCrypto.getInstance();
    private final byte[] message = "message to protect".getBytes(StandardCharsets.UTF_8);
    private final byte[] sm4Block = Hex.decode("0123456789abcdeffedcba9876543210");
    private final byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");

    @Test
    public void genSm2PairGivesPublicPointAndPrivateScalar() {
        JavaPair<byte[], byte[]> pair = crypto.genSm2Pair();
        assertEquals(64, pair.first.length);
        // The private half parses through Sm2Pair.getPriKey into a 32-byte scalar d.
        assertEquals(32, Sm2Pair.getPriKey(pair.second).d.length);
    }

    @Test
    public void sm2EncryptThenDecryptGivesData() {
        JavaPair<byte[], byte[]> pair = crypto.genSm2Pair();
        byte[] enc = crypto.sm2Encrypt(pair.first, message);
        // Encryption adds 97 bytes, a 65-byte point C1 and the 32-byte SM3 hash C3, so 18 bytes of
        // message give 115.
        assertEquals(message.length + 97, enc.length);
        assertArrayEquals(message, crypto.sm2Decrypt(pair.second, enc));
    }

    @Test
    public void sm2SignVerifiesAndFailsOnChangedMessage() throws Exception {
        JavaPair<byte[], byte[]> pair = crypto.genSm2Pair();
        byte[] sig = crypto.sm2Sign(pair.second, message);
        // Signatures are 64 bytes long.
        assertEquals(64, sig.length);
        assertTrue(crypto.sm2VerifySign(pair.first, message, sig));
        assertFalse(crypto.sm2VerifySign(pair.first, "another message".getBytes(StandardCharsets.UTF_8), sig));

        // Parses the 64-byte signature, then checks that encodeStandardDSA and decodeStandardDSA
        // round trip it.
        Sm2SignResult result = Sm2SignResult.getSm2SignResult(sig);
        Sm2SignResult decoded = new Sm2SignResult();
        decoded.decodeStandardDSA(result.encodeStandardDSA());
        assertArrayEquals(result.encodeStandardDSA(), decoded.encodeStandardDSA());

        // r has its top bit set, and s is 1 with 31 leading zero bytes; after encoding and
        // decoding, getBytes must return the same bytes.
        Sm2SignResult highAndShort = new Sm2SignResult(Hex.decode("80" + "00".repeat(31)), Hex.decode("00".repeat(31) + "01"));
        decoded.decodeStandardDSA(highAndShort.encodeStandardDSA());
        assertArrayEquals(highAndShort.getBytes(), decoded.getBytes());
    }

    @Test
    public void sm3OnceGivesStandardDigest() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(crypto.sm3Once("abc".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void sm4NoPaddingEcbGivesStandardCipherText() {
        // Status 0 means success.
        JavaPair<Integer, byte[]> enc = crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, sm4Block, iv);
        assertEquals(Integer.valueOf(0), enc.first);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(enc.second));
        // ECB ignores the IV, so null gives the same ciphertext.
        assertArrayEquals(enc.second, crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, sm4Block, null).second);
    }

    @Test
    public void sm4NoPaddingCbcRoundTrips() {
        // 48 zero bytes, three whole blocks; CBC without padding keeps the length at 48.
        byte[] data = new byte[48];
        byte[] enc = crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_CBC, data, iv).second;
        assertEquals(48, enc.length);
        assertArrayEquals(data, crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_DECRYPT, Sm4.FLAG_CBC, enc, iv).second);
    }

    @Test
    public void sm4NoPaddingRejectsPartialBlockAndBadKey() {
        // -1 because 18 bytes are not whole blocks, -2 for an 8-byte key, and -1 because 18 bytes
        // cannot be decrypted as padded CBC ciphertext.
        assertEquals(Integer.valueOf(-1), crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, message, iv).first);
        assertEquals(Integer.valueOf(-2), crypto.sm4OnceNoPadding(new byte[8], Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, sm4Block, iv).first);
        assertEquals(Integer.valueOf(-1), crypto.sm4OncePadding(sm4Block, Sm4.MODE_DECRYPT, Sm4.FLAG_CBC, message, iv).first);
    }

    @Test
    public void sm4PaddingRoundTripsInBothModes() {
        // 18 bytes pad to 32 in both modes.
        for (int flag : new int[] {Sm4.FLAG_ECB, Sm4.FLAG_CBC}) {
            JavaPair<Integer, byte[]> enc = crypto.sm4OncePadding(sm4Block, Sm4.MODE_ENCRYPT, flag, message, iv);
            assertEquals(32, enc.second.length);
            assertArrayEquals(message, crypto.sm4OncePadding(sm4Block, Sm4.MODE_DECRYPT, flag, enc.second, iv).second);
        }
        // A null IV is enough for ECB.
        byte[] ecb = crypto.sm4OncePadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, message, null).second;
        assertArrayEquals(message, crypto.sm4OncePadding(sm4Block, Sm4.MODE_DECRYPT, Sm4.FLAG_ECB, ecb, null).second);
    }

    @Test
    public void pkcs7PaddingAddsWholeBlockAndRejectsBadPadding() {
        // A full 16-byte block still gets a whole block of padding: sixteen bytes of value 16.
        byte[] padded = crypto.pkcs7Padding(sm4Block, 16);
        assertEquals(32, padded.length);
        assertEquals(16, padded[31]);
        assertArrayEquals(sm4Block, crypto.pkcs7UnPadding(padded, 16));

        // Changing one padding byte from 16 to 15 makes the padding inconsistent, so unpadding
        // gives null.
        padded[30] = 15;
        assertNull(crypto.pkcs7UnPadding(padded, 16));
        // 15 bytes are not a whole block, so unpadding rejects them with null.
        assertNull(crypto.pkcs7UnPadding(new byte[15], 16));
    }
}
