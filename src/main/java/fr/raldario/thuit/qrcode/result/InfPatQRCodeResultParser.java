/*
 * Parses a SLCINFPAT: QR code into its date, version and data. Arguments run left to right, so DT
 * is checked first and must be a strict yyyyMMdd UTC date, then VRSN, then DNNS.
 */
package fr.raldario.thuit.qrcode.result;

import java.util.Map;

/**
 * Lit un QRCode "SLCINFPAT:VRSN:&lt;version&gt;;DT:&lt;yyyyMMdd&gt;;DNNS:&lt;données&gt;".
 */
public final class InfPatQRCodeResultParser {

    private InfPatQRCodeResultParser() {
    }

    public static InfPatQRCodeParsedResult parseQRCode(String pQrcode) throws ResultParserException {
        Map<String, String> fields = QRCodeFields.parse(pQrcode, "SLCINFPAT:");
        return new InfPatQRCodeParsedResult(
                QRCodeFields.date(QRCodeFields.required(fields, "DT"), "yyyyMMdd"),
                QRCodeFields.required(fields, "VRSN"),
                QRCodeFields.required(fields, "DNNS"));
    }
}
