/*
 * Two string fields filled from JSON and read through getters only. statusMsg carries the text
 * that goes with the status.
 */
package com.lenovo.expressbrother.vo;

/**
 * 菜单权限，status 为 "1" 时有权限
 */
public class MenuVo {
    private String status;
    private String statusMsg;

    public String getStatus() {
        return status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }
}
