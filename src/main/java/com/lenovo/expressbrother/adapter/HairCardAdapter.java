/*
 * Declares a BaseQuickAdapter for StatusEntity items whose rows are inflated from the
 * item_hair_card layout, with no initial list passed.
 */
package com.lenovo.expressbrother.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.vo.StatusEntity;

public class HairCardAdapter extends BaseQuickAdapter<StatusEntity, BaseViewHolder> {

    public HairCardAdapter() {
        super(R.layout.item_hair_card, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, StatusEntity item) {

    }
}
