// Stand-in for the notice item of a modified TextBannerView library (com.superluo.textbannerlibrary.vo),
// which no Maven registry serves: a Gson target for one item of the server's noticeList.
package com.superluo.textbannerlibrary.vo;

import java.io.Serializable;

/**
 * 公告：标题（滚动栏显示的文字）、内容、发布时间。
 */
public class MessageVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String content;
    private String createDate;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreateDate() {
        return createDate;
    }
}
