/*
 * Parses a SLCINFPATDRV: QR code, with the prefix matched ignoring case, through QRCodeFields. Any
 * failure raises ResultParserException.
 */
package fr.raldario.thuit.qrcode.result;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lit un QRCode "SLCINFPATDRV:DT:&lt;yyyyMMdd&gt;;DNNS:&lt;données chiffrées en Base64&gt;".
 */
public final class InfPatDrvQRCodeResultParser {

    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/]+={0,2}");

    private InfPatDrvQRCodeResultParser() {
    }

    public static InfPatDrvQRCodeParsedResult parseQRCode(String pQrcode) throws ResultParserException {
        Map<String, String> fields = QRCodeFields.parse(pQrcode, "SLCINFPATDRV:");
        // DNNS is checked before DT, so a code missing both reports DNNS.
        String data = QRCodeFields.required(fields, "DNNS");
        // Accepts letters, digits, '+' and '/', followed by at most two '='.
        if (!BASE64.matcher(data).matches()) {
            throw new ResultParserException("Données non Base64");
        }
        return new InfPatDrvQRCodeParsedResult(
                QRCodeFields.date(QRCodeFields.required(fields, "DT"), "yyyyMMdd"), data);
    }
}
