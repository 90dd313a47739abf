/*
 * Extends the Patient class in its own package with the fields declared below. Each field is held
 * exactly as given, through a plain getter and setter with no checks or conversion. It inherits
 * that class's fields and its toString, which prints none of the fields added here.
 */
package fr.raldario.thuit.infpat;

import java.util.Collection;

public class FastCovid extends Patient {

    /**
     * setExm keeps the collection it is passed rather than a copy, so later changes to that
     * collection show here; the field is null until it is set.
     */
    private Collection<String> exm;
    /**
     * The other fields are Long or String wrappers, so each one is null, not zero, until its
     * setter is called.
     */
    private Long cvd_ps;
    private Long cvd_prf_snt;
    private Long cvd_tplg;
    private Long cvd_smptm;
    private Long cvd_cntct;
    private Long cvd_ps_frgn;
    /**
     * cvd_cmpgn and cvd_tmp_cp are the only text fields; all the others in this class are Long.
     */
    private String cvd_cmpgn;
    private String cvd_tmp_cp;
    private Long cvd_tmp_dpt;
    private Long cvd_tmp_ps;

    public Collection<String> getExm() {
        return exm;
    }

    public void setExm(Collection<String> pExm) {
        exm = pExm;
    }

    public Long getCvd_tplg() {
        return cvd_tplg;
    }

    public void setCvd_tplg(Long pCvd_tplg) {
        cvd_tplg = pCvd_tplg;
    }

    public Long getCvd_smptm() {
        return cvd_smptm;
    }

    public void setCvd_smptm(Long pCvd_smptm) {
        cvd_smptm = pCvd_smptm;
    }

    public Long getCvd_prf_snt() {
        return cvd_prf_snt;
    }

    public void setCvd_prf_snt(Long pCvd_prf_snt) {
        cvd_prf_snt = pCvd_prf_snt;
    }

    public Long getCvd_cntct() {
        return cvd_cntct;
    }

    public void setCvd_cntct(Long pCvd_cntct) {
        cvd_cntct = pCvd_cntct;
    }

    public Long getCvd_ps() {
        return cvd_ps;
    }

    public void setCvd_ps(Long pCvd_ps) {
        cvd_ps = pCvd_ps;
    }

    public Long getCvd_ps_frgn() {
        return cvd_ps_frgn;
    }

    public void setCvd_ps_frgn(Long pCvd_ps_frgn) {
        cvd_ps_frgn = pCvd_ps_frgn;
    }

    public String getCvd_cmpgn() {
        return cvd_cmpgn;
    }

    public void setCvd_cmpgn(String pCvd_cmpgn) {
        cvd_cmpgn = pCvd_cmpgn;
    }

    public String getCvd_tmp_cp() {
        return cvd_tmp_cp;
    }

    public void setCvd_tmp_cp(String pCvd_tmp_cp) {
        cvd_tmp_cp = pCvd_tmp_cp;
    }

    public Long getCvd_tmp_dpt() {
        return cvd_tmp_dpt;
    }

    public void setCvd_tmp_dpt(Long pCvd_tmp_dpt) {
        cvd_tmp_dpt = pCvd_tmp_dpt;
    }

    public Long getCvd_tmp_ps() {
        return cvd_tmp_ps;
    }

    public void setCvd_tmp_ps(Long pCvd_tmp_ps) {
        cvd_tmp_ps = pCvd_tmp_ps;
    }
}
