/*
 * Holds a list of T under the JSON key list or orderList. The getter for a key missing from the
 * reply returns null.
 */
package com.lenovo.expressbrother.vo;

import java.util.List;

/**
 * 分页列表，领卡列表在 list 中，订单列表在 orderList 中
 */
public class DataVo<T> {
    private List<T> list;
    private List<T> orderList;

    public List<T> getList() {
        return list;
    }

    public List<T> getOrderList() {
        return orderList;
    }
}
