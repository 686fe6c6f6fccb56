/*
 * Holds one certificate row: its name, valid-upto text, url and PDF name as strings, and an active
 * flag that starts false.
 */
package com.obrora.sudarshana.activitymanager;

public class CertList {
    private String CertName;
    private String VUpto;
    private String url;
    private String PDFname;
    /**
     * The flag is a boxed Boolean, so setActive(null) makes isActive return null rather than
     * false.
     */
    private Boolean Active = false;

    public String getCertName() {
        return CertName;
    }
    public void setCertName(String CertName) {
        this.CertName = CertName;
    }

    public String getVUpto() {
        return VUpto;
    }
    public void setVUpto(String VUpto) {
        this.VUpto = VUpto;
    }

    public String geturl() {
        return url;
    }
    public void seturl(String url) {
        this.url = url;
    }

    public String getPDFname() {
        return PDFname;
    }
    public void setPDFname(String PDFname) {
        this.PDFname = PDFname;
    }

    public Boolean isActive() {
        return Active;
    }
    public void setActive(Boolean Active) {
        this.Active = Active;
    }
}
