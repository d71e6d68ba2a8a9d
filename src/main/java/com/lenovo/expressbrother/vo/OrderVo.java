/*
 * One order as returned by the server. Every field is a string filled from JSON by field name and
 * read through getters only. Being Serializable lets an order travel in an Intent extra or a
 * Bundle. RobMapActivity reads the order number, customer name, contact phone, address and
 * coordinates.
 */
package com.lenovo.expressbrother.vo;

import java.io.Serializable;

/**
 * 订单实体类
 */
public class OrderVo implements Serializable {
    /**
     * A fixed id keeps serialized orders readable across builds, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String transferState;  //转单状态
    private String orderState;  //订单状态
    private String userid;
    private String orderType;  //订单类型
    private String orderNum;  //订单编号
    /**
     * RobMapActivity passes it to ToolUtil.toConceal with its length minus 2 before showing it.
     */
    private String custorName;  //客户名称
    private String handlePhone;  //办理号码
    private String contactPhone;  //联系电话
    private String contactAddr;  //联系地址
    private String annotationDate;  //预约时间
    private String remark;
    private String grabType;  //"1" 为人工派单
    /**
     * Parsed with Double.parseDouble in RobMapActivity and passed first, as latitude, to LatLng.
     */
    private String lat;  //百度纬度
    private String lng;  //百度经度

    public String getTransferState() {
        return transferState;
    }

    public String getOrderState() {
        return orderState;
    }

    public String getUserid() {
        return userid;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getCustorName() {
        return custorName;
    }

    public String getHandlePhone() {
        return handlePhone;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getContactAddr() {
        return contactAddr;
    }

    public String getAnnotationDate() {
        return annotationDate;
    }

    public String getRemark() {
        return remark;
    }

    public String getGrabType() {
        return grabType;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
