package fr.raldario.thuit.qrcode.result;

import java.util.Map;

/**
 * Lit le QRCode d'un code barre de kit : "LBRTR:&lt;FINESS&gt;;NMR:&lt;numéro&gt;", sans préfixe.
 * Le numéro est obligatoire ; le laboratoire peut manquer.
 */
public final class BarcodeQRCodeResultParser {

    private BarcodeQRCodeResultParser() {
    }

    public static BarcodeQRCodeParsedResult parseQRCode(String pQrcode) throws ResultParserException {
        Map<String, String> fields = QRCodeFields.parse(pQrcode, "");
        return new BarcodeQRCodeParsedResult(fields.get("LBRTR"), QRCodeFields.required(fields, "NMR"));
    }
}
