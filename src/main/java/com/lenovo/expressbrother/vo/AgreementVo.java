/*
 * Holds one agreement's id and name as plain strings; the getters return whatever the setters last
 * stored, or null before any set, with no checks.
 */
package com.lenovo.expressbrother.vo;

/**
 * 协议实体类
 */
public class AgreementVo {
    private String AGREEMENTID;
    private String AGREEMENT_NAME;

    public String getAGREEMENT_NAME() {
        return AGREEMENT_NAME;
    }

    public void setAGREEMENT_NAME(String AGREEMENT_NAME) {
        this.AGREEMENT_NAME = AGREEMENT_NAME;
    }

    public String getAGREEMENTID() {
        return AGREEMENTID;
    }

    public void setAGREEMENTID(String AGREEMENTID) {
        this.AGREEMENTID = AGREEMENTID;
    }
}
