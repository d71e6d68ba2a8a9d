/*
 * Wraps a list of MessageVo notices; the setter keeps the given list object itself, and the getter
 * hands back that same object.
 */
package com.lenovo.expressbrother.vo;

import com.superluo.textbannerlibrary.vo.MessageVo;

import java.util.ArrayList;

public class MessageDataVo {
    private ArrayList<MessageVo> noticeList;

    public ArrayList<MessageVo> getNoticeList() {
        return noticeList;
    }

    public void setNoticeList(ArrayList<MessageVo> noticeList) {
        this.noticeList = noticeList;
    }
}
