/*
 * One ranking row from the server JSON. Rank and count stay strings as sent, so sorting or
 * arithmetic on them needs parsing.
 */
package com.lenovo.expressbrother.vo;

/**
 * 排行榜条目
 */
public class RankingListVo {
    private String serialNumber;  //名次
    private String userName;
    private String count;  //单数

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUserName() {
        return userName;
    }

    public String getCount() {
        return count;
    }
}
