package fr.raldario.thuit.qrcode.result;

import java.util.Date;

/**
 * Patient lu sur un QRCode patient ou un code barre IPE. Seul l'IPE est toujours présent.
 */
public class RaldarioPatientParsedResult {

    private String mLaboratory;
    private String mName;
    private String mFirstname;
    private String mBirthname;
    private String mSex;
    private Date mBirthDate;
    private String mBirthdayString;
    private String mIpe;

    RaldarioPatientParsedResult(String pIpe) {
        mIpe = pIpe;
    }

    /**
     * @return le FINESS du laboratoire, ou null s'il n'est pas dans le code
     */
    public String getLaboratory() {
        return mLaboratory;
    }

    void setLaboratory(String pLaboratory) {
        mLaboratory = pLaboratory;
    }

    public String getName() {
        return mName;
    }

    void setName(String pName) {
        mName = pName;
    }

    public String getFirstname() {
        return mFirstname;
    }

    void setFirstname(String pFirstname) {
        mFirstname = pFirstname;
    }

    public String getBirthname() {
        return mBirthname;
    }

    void setBirthname(String pBirthname) {
        mBirthname = pBirthname;
    }

    /**
     * @return "M", "F" ou "I", ou null
     */
    public String getSex() {
        return mSex;
    }

    void setSex(String pSex) {
        mSex = pSex;
    }

    /**
     * @return la date de naissance (minuit UTC), ou null si elle manque ou n'est que partielle
     */
    public Date getBirthDate() {
        return mBirthDate;
    }

    void setBirthDate(Date pBirthDate) {
        mBirthDate = pBirthDate;
    }

    /**
     * @return la date de naissance telle que lue, "yyyyMMdd" (des zéros pour une partie inconnue), ou null
     */
    public String getBirthdayString() {
        return mBirthdayString;
    }

    void setBirthdayString(String pBirthdayString) {
        mBirthdayString = pBirthdayString;
    }

    public String getIpe() {
        return mIpe;
    }
}
