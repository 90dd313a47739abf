package fr.raldario.core.encryption;

/**
 * Raised when data cannot be decrypted: bad key or IV, or bytes that are not valid cipher text.
 */
public class EncryptionException extends Exception {

    public EncryptionException(Throwable throwable) {
        super(throwable);
    }
}
