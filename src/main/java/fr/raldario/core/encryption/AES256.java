package fr.raldario.core.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding. The key (32 characters for AES-256) and the IV
 * (16 characters) are given as text and used as their UTF-8 bytes.
 */
public class AES256 {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * @param pData The encrypted bytes
     * @param pKey  The key
     * @param pIv   The initialization vector
     * @return The decrypted bytes
     * @throws EncryptionException if the key or IV is unusable or the data does not decrypt
     */
    public static byte[] decode(byte[] pData, String pKey, String pIv) throws EncryptionException {
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(pKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(pIv.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(pData);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionException(e);
        }
    }
}
