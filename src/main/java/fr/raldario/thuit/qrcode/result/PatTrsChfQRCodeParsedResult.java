package fr.raldario.thuit.qrcode.result;

/**
 * Contenu d'un QRCode SLCPATTRSCHF: (patient transmis par un chauffeur) : la version et les
 * données que le serveur décode.
 */
public class PatTrsChfQRCodeParsedResult {

    private final String mVersion;
    private final String mData;

    PatTrsChfQRCodeParsedResult(String pVersion, String pData) {
        mVersion = pVersion;
        mData = pData;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getData() {
        return mData;
    }
}
