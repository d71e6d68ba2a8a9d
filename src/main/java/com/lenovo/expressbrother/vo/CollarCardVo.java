/*
 * Carries one order record for a recipient, entirely as strings set and read through plain
 * accessors: order number, recipient name, id, address and phone, item count, state, creation date
 * and remark. Nothing here validates or converts any field, and any field not set stays null.
 */
package com.lenovo.expressbrother.vo;

public class CollarCardVo {
    private String orderNum;  //订单编号
    private String contactUsername;  //收件人名称
    private String receiveUserid;  //收件人id
    private String contactAddr;  //收件人地址
    /**
     * The count is text, so a caller needing a number must parse it; a value such as "3" is stored
     * unchanged.
     */
    private String receiveCount;  //收件件数
    /**
     * State is an unrestricted string; this class defines no allowed values.
     */
    private String state;
    /**
     * The date is kept as text in whatever form the setter received; no format is enforced.
     */
    private String createDate;  //创建日期
    private String contactPhonenum;  //收件人电话
    private String receiveRemark;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getContactUsername() {
        return contactUsername;
    }

    public void setContactUsername(String contactUsername) {
        this.contactUsername = contactUsername;
    }

    public String getReceiveUserid() {
        return receiveUserid;
    }

    public void setReceiveUserid(String receiveUserid) {
        this.receiveUserid = receiveUserid;
    }

    public String getContactAddr() {
        return contactAddr;
    }

    public void setContactAddr(String contactAddr) {
        this.contactAddr = contactAddr;
    }

    public String getReceiveCount() {
        return receiveCount;
    }

    public void setReceiveCount(String receiveCount) {
        this.receiveCount = receiveCount;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getContactPhonenum() {
        return contactPhonenum;
    }

    public void setContactPhonenum(String contactPhonenum) {
        this.contactPhonenum = contactPhonenum;
    }

    public String getReceiveRemark() {
        return receiveRemark;
    }

    public void setReceiveRemark(String receiveRemark) {
        this.receiveRemark = receiveRemark;
    }
}
