package com.ralvalor.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ralvalor.xdjacrypto.XdjaCrypto;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class XDJACryptoTest {
    private final XDJACrypto crypto = XDJACrypto.getInstance();
    private final byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");

    @Test
    public void getInstanceGivesOneInstanceWithVersion() {
        assertSame(crypto, XDJACrypto.getInstance());
        assertEquals("1.0.2055", crypto.getVersion());
    }

    @Test
    public void sm3GivesStandardDigestFedInTwoUpdates() {
        byte[] digest = new byte[32];
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM3Init());
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM3Update("ab".getBytes(StandardCharsets.US_ASCII), 2));
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM3Update("c".getBytes(StandardCharsets.US_ASCII), 1));
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM3Final(digest));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(digest));
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.SM3Final(digest));
    }

    @Test
    public void aesEcbGivesFips197CipherTextAndCbcRoundTrips() {
        byte[] key = iv;
        byte[] out = new byte[16];
        assertEquals(XdjaCrypto.XCR_OK, crypto.AES(key, 16, XdjaCrypto.ECB_ENCRYPT,
                Hex.decode("00112233445566778899aabbccddeeff"), 16, out, null));
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", Hex.toHexString(out));

        byte[] data = new byte[32];
        byte[] enc = new byte[32];
        byte[] dec = new byte[32];
        assertEquals(XdjaCrypto.XCR_OK, crypto.AES(key, 16, XdjaCrypto.CBC_ENCRYPT, data, 32, enc, iv));
        assertEquals(XdjaCrypto.XCR_OK, crypto.AES(key, 16, XdjaCrypto.CBC_DECRYPT, enc, 32, dec, iv));
        assertArrayEquals(data, dec);
    }

    @Test
    public void sm4EcbGivesStandardCipherTextAndCbcRoundTrips() {
        byte[] block = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] out = new byte[16];
        assertEquals(XdjaCrypto.XCR_OK, crypto.SM4(block, XdjaCrypto.ECB_ENCRYPT, block, 16, out, null));
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(out));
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
        assertEquals(XdjaCrypto.XCR_NOT_SUPPORT, crypto.AES(iv, 16, 2, new byte[16], 16, out, iv));
        assertEquals(XdjaCrypto.XCR_NOT_SUPPORT, crypto.SM4(iv, 18, new byte[16], 16, out, iv));
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.AES(iv, 16, XdjaCrypto.ECB_ENCRYPT, new byte[20], 20, out, iv));
        assertEquals(XdjaCrypto.XCR_INVALID_PARM, crypto.SM4(iv, XdjaCrypto.CBC_ENCRYPT, new byte[20], 20, out, iv));
    }
}
