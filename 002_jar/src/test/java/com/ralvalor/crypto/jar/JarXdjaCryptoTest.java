/*
 * Tests the JarXdjaCrypto singleton's SM2, SM3, SM4 and PKCS#7 helpers, and the streaming Sm4
 * built through Sm4.Builder. Results come back as android.util.Pair, which is why the class runs
 * under Robolectric instead of plain JUnit. The one-shot SM4 helpers return a Pair of a status
 * code and the output; the code is 0 on success and negative on failure.
 */
package com.ralvalor.crypto.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JarXdjaCryptoTest {
    private final JarXdjaCrypto crypto = JarXdjaCrypto.getInstance();
    private final byte[] message = "message to protect".getBytes(StandardCharsets.UTF_8);
    /**
     * Used both as an SM4 key and as a one-block plaintext; with itself as the key, ECB encryption
     * gives the fixed ciphertext checked below.
     */
    private final byte[] sm4Block = Hex.decode("0123456789abcdeffedcba9876543210");
    private final byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");

    @Test
    public void sm2PairSignsEncryptsAndVerifies() {
        // first is the 64-byte public key; second is the private key that decrypt and sign take.
        Pair<byte[], byte[]> pair = crypto.genSm2Pair();
        assertEquals(64, pair.first.length);

        assertArrayEquals(message, crypto.sm2Decrypt(pair.second, crypto.sm2Encrypt(pair.first, message)));

        byte[] sig = crypto.sm2Sign(pair.second, message);
        assertTrue(crypto.sm2VerifySign(pair.first, message, sig));
        // A signature made over message must not verify over other data.
        assertFalse(crypto.sm2VerifySign(pair.first, sm4Block, sig));
    }

    @Test
    public void sm3OnceGivesStandardDigest() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(crypto.sm3Once("abc".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void sm4NoPaddingEcbGivesStandardCipherTextAndCbcRoundTrips() {
        // Status 0 means success.
        Pair<Integer, byte[]> enc = crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, sm4Block, iv);
        assertEquals(Integer.valueOf(0), enc.first);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(enc.second));
        // ECB ignores the IV: passing null gives the same ciphertext.
        assertArrayEquals(enc.second, crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, sm4Block, null).second);

        // 48 zero bytes, three whole blocks, as the no-padding call needs.
        byte[] data = new byte[48];
        byte[] cbc = crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_CBC, data, iv).second;
        assertArrayEquals(data, crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_DECRYPT, Sm4.FLAG_CBC, cbc, iv).second);
    }

    @Test
    public void sm4PaddingRoundTripsInBothModes() {
        // message is 18 bytes, so padding brings it to 32, with 14 bytes of padding in the second
        // block.
        for (int flag : new int[] {Sm4.FLAG_ECB, Sm4.FLAG_CBC}) {
            Pair<Integer, byte[]> enc = crypto.sm4OncePadding(sm4Block, Sm4.MODE_ENCRYPT, flag, message, iv);
            assertEquals(32, enc.second.length);
            assertArrayEquals(message, crypto.sm4OncePadding(sm4Block, Sm4.MODE_DECRYPT, flag, enc.second, iv).second);
        }
        // ECB with padding also works with a null IV.
        byte[] ecb = crypto.sm4OncePadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, message, null).second;
        assertArrayEquals(message, crypto.sm4OncePadding(sm4Block, Sm4.MODE_DECRYPT, Sm4.FLAG_ECB, ecb, null).second);
    }

    @Test
    public void sm4ErrorCodes() {
        // -1 for an 18-byte input that is not whole blocks, -2 for an 8-byte key, -1 for the
        // unknown flag 3, and -1 when decrypting 18 bytes, which cannot be padded ciphertext.
        assertEquals(Integer.valueOf(-1), crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, message, iv).first);
        assertEquals(Integer.valueOf(-2), crypto.sm4OnceNoPadding(new byte[8], Sm4.MODE_ENCRYPT, Sm4.FLAG_ECB, sm4Block, iv).first);
        assertEquals(Integer.valueOf(-1), crypto.sm4OncePadding(sm4Block, Sm4.MODE_ENCRYPT, 3, message, iv).first);
        assertEquals(Integer.valueOf(-1), crypto.sm4OncePadding(sm4Block, Sm4.MODE_DECRYPT, Sm4.FLAG_CBC, message, iv).first);
    }

    @Test
    public void pkcs7UnPaddingRejectsBadPadding() {
        // 18 bytes are padded to 32, with the last 14 bytes each holding 14.
        byte[] padded = crypto.pkcs7Padding(message, 16);
        assertArrayEquals(message, crypto.pkcs7UnPadding(padded, 16));
        // Zeroing the second-last byte breaks the run of equal padding bytes, so unpadding gives
        // null.
        padded[padded.length - 2] = 0;
        assertNull(crypto.pkcs7UnPadding(padded, 16));
    }

    @Test
    public void sm4UpdateThenDoFinalAndPartialBlock() {
        // CBC with the IV set once; the chaining must carry over from update to doFinal.
        Sm4 sm4 = new Sm4.Builder().setKey(sm4Block).setMode(Sm4.MODE_ENCRYPT).setFlag(Sm4.FLAG_CBC).setIv(iv).create();
        // Takes only the first 16 of the 32 bytes given, starting at offset 0.
        byte[] first = sm4.update(new byte[32], 0, 16);
        byte[] last = sm4.doFinal(new byte[16]);
        byte[] whole = crypto.sm4OnceNoPadding(sm4Block, Sm4.MODE_ENCRYPT, Sm4.FLAG_CBC, new byte[32], iv).second;
        // Two zero blocks fed in two calls must match the one-shot encryption of 32 zero bytes.
        assertArrayEquals(whole, Arrays.concatenate(first, last));

        // After doFinal, an 18-byte input that is not whole blocks gives null instead of output.
        assertNull(sm4.doFinal(message));
    }
}
