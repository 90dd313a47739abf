package fr.raldario.thuit.qrcode.result;

/**
 * Contenu du QRCode d'un code barre de kit : le FINESS du laboratoire et le numéro.
 */
public class BarcodeQRCodeParsedResult {

    private final String mLbrtr;
    private final String mNmr;

    BarcodeQRCodeParsedResult(String pLbrtr, String pNmr) {
        mLbrtr = pLbrtr;
        mNmr = pNmr;
    }

    /**
     * @return le laboratoire (FINESS), ou null s'il n'est pas dans le QRCode
     */
    public String getLbrtr() {
        return mLbrtr;
    }

    public String getNmr() {
        return mNmr;
    }
}
