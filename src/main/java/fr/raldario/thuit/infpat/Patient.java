/*
 * Holds patient data as a mutable bean with fifteen fields, each with a plain getter and setter
 * that store and return the value unchanged. No constructor is declared, so the default one leaves
 * every field null until it is set. Nothing checks or normalises the values.
 */
package fr.raldario.thuit.infpat;

import java.util.Date;

/**
 * toString lists every field in declaration order; subclasses such as FastCovid inherit it without
 * adding their own fields to the output.
 */
public class Patient {

    private String nm;
    private String prnm;
    private String nmf;
    /**
     * datn is the only field that is not a String; setDatn keeps the Date it is passed, so later
     * changes to that object show here.
     */
    private Date datn;
    private String sex;
    private String adr1;
    private String adr2;
    private String cp;
    private String vl;
    private String tlphn;
    private String prtbl;
    private String ml;
    /**
     * Getter and setter names keep the field's underscores, for example getScrt_scl.
     */
    private String scrt_scl;
    private String trt_nm;
    private String trt_prnm;

    public String getNm() {
        return nm;
    }

    public void setNm(String pNm) {
        nm = pNm;
    }

    public String getPrnm() {
        return prnm;
    }

    public void setPrnm(String pPrnm) {
        prnm = pPrnm;
    }

    public String getNmf() {
        return nmf;
    }

    public void setNmf(String pNmf) {
        nmf = pNmf;
    }

    public Date getDatn() {
        return datn;
    }

    public void setDatn(Date pDatn) {
        datn = pDatn;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String pSex) {
        sex = pSex;
    }

    public String getAdr1() {
        return adr1;
    }

    public void setAdr1(String pAdr1) {
        adr1 = pAdr1;
    }

    public String getAdr2() {
        return adr2;
    }

    public void setAdr2(String pAdr2) {
        adr2 = pAdr2;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String pCp) {
        cp = pCp;
    }

    public String getVl() {
        return vl;
    }

    public void setVl(String pVl) {
        vl = pVl;
    }

    public String getTlphn() {
        return tlphn;
    }

    public void setTlphn(String pTlphn) {
        tlphn = pTlphn;
    }

    public String getPrtbl() {
        return prtbl;
    }

    public void setPrtbl(String pPrtbl) {
        prtbl = pPrtbl;
    }

    public String getMl() {
        return ml;
    }

    public void setMl(String pMl) {
        ml = pMl;
    }

    public String getScrt_scl() {
        return scrt_scl;
    }

    public void setScrt_scl(String pScrt_scl) {
        scrt_scl = pScrt_scl;
    }

    public String getTrt_nm() {
        return trt_nm;
    }

    public void setTrt_nm(String pTrt_nm) {
        trt_nm = pTrt_nm;
    }

    public String getTrt_prnm() {
        return trt_prnm;
    }

    public void setTrt_prnm(String pTrt_prnm) {
        trt_prnm = pTrt_prnm;
    }

    @Override
    public String toString() {
        // A null field prints as the text null. datn is unquoted and goes through Date.toString,
        // which renders it in the device's default time zone.
        return "Patient{" +
                "nm='" + nm + '\'' +
                ", prnm='" + prnm + '\'' +
                ", nmf='" + nmf + '\'' +
                ", datn=" + datn +
                ", sex='" + sex + '\'' +
                ", adr1='" + adr1 + '\'' +
                ", adr2='" + adr2 + '\'' +
                ", cp='" + cp + '\'' +
                ", vl='" + vl + '\'' +
                ", tlphn='" + tlphn + '\'' +
                ", prtbl='" + prtbl + '\'' +
                ", ml='" + ml + '\'' +
                ", scrt_scl='" + scrt_scl + '\'' +
                ", trt_nm='" + trt_nm + '\'' +
                ", trt_prnm='" + trt_prnm + '\'' +
                '}';
    }
}
