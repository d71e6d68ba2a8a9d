/*
 * Wraps every server reply. code and msg decide success, and data or list carries the typed
 * payload. The shown activities read list as RankingListVo or OrderVo and, for a grab, only code
 * and msg. The other fields belong to particular endpoints and stay null when the reply lacks
 * them.
 */
package com.lenovo.expressbrother.vo;

import java.util.List;

/**
 * 接口返回的统一结构，字段名即服务器 JSON 的键名
 */
public class ResultDataVo<T> {
    private String code;
    private String msg;
    /**
     * Typed as T only when the reply is parsed through a parameterized TypeToken, as in the list
     * queries.
     */
    private T data;
    private List<T> list;
    private OrderVo order;
    /**
     * Kept as a string, so it must be parsed before any arithmetic.
     */
    private String useTime;  //已抢单的秒数
    private String kdxgorderid;
    private String manname;
    private String idcard;
    private String result;
    private String name;
    private String idCardNum;
    private String phoneNumber;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public List<T> getList() {
        return list;
    }

    public OrderVo getOrder() {
        return order;
    }

    public String getUseTime() {
        return useTime;
    }

    public String getKdxgorderid() {
        return kdxgorderid;
    }

    public String getManname() {
        return manname;
    }

    public String getIdcard() {
        return idcard;
    }

    public String getResult() {
        return result;
    }

    public String getName() {
        return name;
    }

    public String getIdCardNum() {
        return idCardNum;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
