/*
 * Builds in-memory StatusEntity lists without any network or database, varying only the name, date
 * and retweet flag by index.
 */
package com.lenovo.expressbrother.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 模拟数据
 */

public class DataServerBean {

    /**
     * Builds length sample entries. Zero or a negative value returns an empty list.
     */
    public static List<StatusEntity> getSampleData(int length) {
        List<StatusEntity> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            StatusEntity status = new StatusEntity();
            status.setUserName("User" + i);
            // Index 12 gives 04/05/12, because the index is appended without padding.
            status.setCreatedAt("04/05/" + i);
            // Even indices are true, so entries 0 and 2 are retweets and entry 1 is not.
            status.setRetweet(i % 2 == 0);
            status.setUserAvatar("https://avatars.example/u/1?v=3&s=460");
            status.setText("BaseRecyclerViewAdpaterHelper https://www.recyclerview.org");
            list.add(status);
        }
        return list;
    }
}
