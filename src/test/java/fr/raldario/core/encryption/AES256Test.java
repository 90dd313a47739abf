/*
 * Checks AES256.decode against a reference JCE encryption with AES/CBC/PKCS5Padding. The
 * 32-character key gives 32 UTF-8 bytes, hence AES-256, and the 16-character IV matches the
 * 16-byte block.
 */
package fr.raldario.core.encryption;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AES256Test {

    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static final String IV = "fedcba9876543210";

    private static byte[] encrypt(String pText) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
            new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(pText.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void decodeGivesBackTheEncryptedText() throws Exception {
        String json = "{\"exm\":[\"94531-1\"]}";

        byte[] decoded = AES256.decode(encrypt(json), KEY, IV);

        assertEquals(json, new String(decoded, StandardCharsets.UTF_8));
    }

    @Test(expected = EncryptionException.class)
    public void decodeWithAnotherKeyFails() throws Exception {
        // Same ciphertext and IV with another 32-byte key: decode must report the failure as
        // EncryptionException instead of returning bytes.
        AES256.decode(encrypt("{\"exm\":[]}"), "ffffffffffffffffffffffffffffffff", IV);
    }
}
