/*
 * Holds five values for one status entry; each setter stores its argument unchanged, and since the
 * class has no getters or other methods, nothing here reads the stored values back.
 */
package com.lenovo.expressbrother.vo;

/**
 * 模拟数据条目，由 DataServerBean 填充
 */
public class StatusEntity {
    private String userName;
    private String createdAt;
    private boolean isRetweet;
    private String userAvatar;
    private String text;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setRetweet(boolean retweet) {
        isRetweet = retweet;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setText(String text) {
        this.text = text;
    }
}
