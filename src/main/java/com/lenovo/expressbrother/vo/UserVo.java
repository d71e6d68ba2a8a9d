/*
 * Holds one user's ID, phone number, KDXGNAME, ROLETYPE and AREACODE as strings through plain
 * accessors; nothing is validated, so any field not set returns null.
 */
package com.lenovo.expressbrother.vo;

public class UserVo {
    private String ID;
    private String PHONENUMBER;
    private String KDXGNAME;
    /**
     * The role type is free text, so callers compare it as a string rather than against a fixed
     * set defined here.
     */
    private String ROLETYPE;
    private String AREACODE;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getPHONENUMBER() {
        return PHONENUMBER;
    }

    public void setPHONENUMBER(String PHONENUMBER) {
        this.PHONENUMBER = PHONENUMBER;
    }

    public String getKDXGNAME() {
        return KDXGNAME;
    }

    public void setKDXGNAME(String KDXGNAME) {
        this.KDXGNAME = KDXGNAME;
    }

    public String getROLETYPE() {
        return ROLETYPE;
    }

    public void setROLETYPE(String ROLETYPE) {
        this.ROLETYPE = ROLETYPE;
    }

    public String getAREACODE() {
        return AREACODE;
    }

    public void setAREACODE(String AREACODE) {
        this.AREACODE = AREACODE;
    }
}
