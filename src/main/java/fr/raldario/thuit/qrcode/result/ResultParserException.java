package fr.raldario.thuit.qrcode.result;

/**
 * Levée quand le contenu d'un QRCode ou d'un code barre ne suit pas le format attendu.
 */
public class ResultParserException extends Exception {

    public ResultParserException(String pMessage) {
        super(pMessage);
    }

    public ResultParserException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
