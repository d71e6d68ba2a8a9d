/*
 * Binds RankingListVo items to item_ranking_list rows: the serial number, the user name passed
 * through ToolUtil.toConceal, and the count.
 */
package com.lenovo.expressbrother.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.vo.RankingListVo;

public class RankingListAdapter extends BaseQuickAdapter<RankingListVo, BaseViewHolder> {

    public RankingListAdapter() {
        super(R.layout.item_ranking_list, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, RankingListVo item) {
        helper.setText(R.id.tv_item_ranking_list_num, item.getSerialNumber());
        // The first argument is the name length minus 2, so a four-character name passes 2. A null
        // name throws before the call is made.
        helper.setText(R.id.tv_item_ranking_list_name, ToolUtil.toConceal(item.getUserName().length() - 2, item.getUserName()));
        helper.setText(R.id.tv_item_ranking_list_count, item.getCount());
    }

}
