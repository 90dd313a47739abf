/*
 * Parses a SLCPATTRSCHF: QR code, with the prefix matched ignoring case, into its version and
 * data. VRSN and DNNS are both required, and the first missing one raises ResultParserException.
 */
package fr.raldario.thuit.qrcode.result;

import java.util.Map;

/**
 * Lit un QRCode "SLCPATTRSCHF:VRSN:&lt;version&gt;;DNNS:&lt;données&gt;".
 */
public final class PatTrsChfQRCodeResultParser {

    private PatTrsChfQRCodeResultParser() {
    }

    public static PatTrsChfQRCodeParsedResult parseQRCode(String pQrcode) throws ResultParserException {
        Map<String, String> fields = QRCodeFields.parse(pQrcode, "SLCPATTRSCHF:");
        return new PatTrsChfQRCodeParsedResult(
                QRCodeFields.required(fields, "VRSN"),
                QRCodeFields.required(fields, "DNNS"));
    }
}
