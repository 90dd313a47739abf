package fr.raldario.thuit.qrcode.result;

import java.util.Date;

/**
 * Contenu d'un QRCode SLCINFPAT: (prescription transmise par une infirmière) : la date de la
 * prescription, et la version et les données que le serveur décode.
 */
public class InfPatQRCodeParsedResult {

    private final Date mDate;
    private final String mVersion;
    private final String mData;

    InfPatQRCodeParsedResult(Date pDate, String pVersion, String pData) {
        mDate = pDate;
        mVersion = pVersion;
        mData = pData;
    }

    public Date getDate() {
        return mDate;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getData() {
        return mData;
    }
}
