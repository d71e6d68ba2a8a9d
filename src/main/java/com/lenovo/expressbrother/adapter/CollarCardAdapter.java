/*
 * Binds CollarCardVo items to item_collar_card rows, writing a state label, the order number, the
 * receive count and the creation date.
 */
package com.lenovo.expressbrother.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.vo.CollarCardVo;

public class CollarCardAdapter extends BaseQuickAdapter<CollarCardVo, BaseViewHolder> {

    public CollarCardAdapter() {
        super(R.layout.item_collar_card, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, CollarCardVo item) {
        // State "1" selects mine_order_adapter_seven. Any other value selects
        // mine_order_adapter_eight, including null, since TextUtils.equals accepts null.
        if (TextUtils.equals(item.getState(), "1")){
            helper.setText(R.id.tv_item_state, mContext.getString(R.string.mine_order_adapter_seven));
        }else {
            helper.setText(R.id.tv_item_state, mContext.getString(R.string.mine_order_adapter_eight));
        }
        helper.setText(R.id.tv_item_order_num, item.getOrderNum());
        helper.setText(R.id.tv_item_num, item.getReceiveCount());
        helper.setText(R.id.tv_item_time, item.getCreateDate());
    }

}
