package fr.raldario.thuit.qrcode.result;

import java.util.Date;

/**
 * Contenu d'un QRCode SLCINFPATDRV: (dépistage en drive) : la date de la prescription et les
 * données chiffrées, en Base64.
 */
public class InfPatDrvQRCodeParsedResult {

    private final Date mDate;
    private final String mData;

    InfPatDrvQRCodeParsedResult(Date pDate, String pData) {
        mDate = pDate;
        mData = pData;
    }

    public Date getDate() {
        return mDate;
    }

    public String getData() {
        return mData;
    }
}
