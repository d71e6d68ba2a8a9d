/*
 * Binds OrderVo items to item_order rows through BaseQuickAdapter. convert decides which sections
 * of the row are visible and which state label to show, based on the transfer state, the order
 * state and the owner id. It also maps the two-digit order type to a label and fills the text
 * fields, passing some through ToolUtil.toConceal. Finally it registers eight child views for
 * click handling, so the host receives their taps through the adapter's child-click listener.
 */
package com.lenovo.expressbrother.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lenovo.expressbrother.ProjectApplication;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.vo.OrderVo;

public class MineOrderAdapter extends BaseQuickAdapter<OrderVo, BaseViewHolder> {

    public MineOrderAdapter() {
        super(R.layout.item_order, null);
    }

    @Override
    protected void convert(BaseViewHolder helper, OrderVo item) {
        // This branch needs all three conditions: transfer state "1", order state "3", and an
        // order userid that differs from the ID in the application's cached user info. It then
        // shows only the transfer section, labelled with mine_order_adapter_four.
        if (TextUtils.equals(item.getTransferState(), "1") && TextUtils.equals(item.getOrderState(), "3") && !TextUtils.equals(item.getUserid(), ProjectApplication.context().getUserInfoCache().getID())) {
            helper.setGone(R.id.ll_item_order_time, false);
            helper.setGone(R.id.ll_item_order_remark, false);
            helper.setGone(R.id.ll_item_order, false);
            helper.setGone(R.id.ll_item_transfer_state, true);
            helper.setText(R.id.tv_item_order_state, mContext.getString(R.string.mine_order_adapter_four));
        } else {
            // Rows are recycled, so every optional section is hidden first and only the ones this
            // state needs are shown again. Without this reset, a row could keep sections left over
            // from the order it showed before.
            helper.setGone(R.id.ll_item_order_time, false);
            helper.setGone(R.id.ll_item_order_remark, false);
            helper.setGone(R.id.ll_item_transfer_state, false);
            helper.setGone(R.id.ll_item_order, false);
            // For example, state "0" shows the time, remark and ll_item_order sections. State "1"
            // shows only ll_item_order, and states "2", "3" and "4" show none of them. Only states
            // 0 to 4 set the state text.
            if (TextUtils.equals(item.getOrderState(), "0")) {
                helper.setGone(R.id.ll_item_order_time, true);
                helper.setGone(R.id.ll_item_order_remark, true);
                helper.setGone(R.id.ll_item_order, true);
                helper.setText(R.id.tv_item_order_state, mContext.getString(R.string.mine_order_adapter_one));
            } else if (TextUtils.equals(item.getOrderState(), "1")) {
                helper.setGone(R.id.ll_item_order, true);
                helper.setText(R.id.tv_item_order_state, mContext.getString(R.string.mine_order_adapter_two));
            } else if (TextUtils.equals(item.getOrderState(), "2")) {
                helper.setText(R.id.tv_item_order_state, mContext.getString(R.string.mine_order_adapter_three));
            } else if (TextUtils.equals(item.getOrderState(), "3")) {
                helper.setText(R.id.tv_item_order_state, mContext.getString(R.string.mine_order_adapter_four));
            } else if (TextUtils.equals(item.getOrderState(), "4")) {
                helper.setText(R.id.tv_item_order_state, mContext.getString(R.string.mine_order_adapter_five));
            }
        }
        // Types "01" to "08" each map to one label, mine_order_adapter_nine through sixteen. Any
        // other value sets no type text.
        if (TextUtils.equals(item.getOrderType(), "01")) {
            helper.setText(R.id.tv_item_order_type, mContext.getString(R.string.mine_order_adapter_nine));
        } else if (TextUtils.equals(item.getOrderType(), "02")) {
            helper.setText(R.id.tv_item_order_type, mContext.getString(R.string.mine_order_adapter_ten));
        } else if (TextUtils.equals(item.getOrderType(), "03")) {
            helper.setText(R.id.tv_item_order_type, mContext.getString(R.string.mine_order_adapter_eleven));
        } else if (TextUtils.equals(item.getOrderType(), "04")) {
            helper.setText(R.id.tv_item_order_type, mContext.getString(R.string.mine_order_adapter_twelve));
        } else if (TextUtils.equals(item.getOrderType(), "05")) {
            helper.setText(R.id.tv_item_order_type, mContext.getString(R.string.mine_order_adapter_thirteen));
        } else if (TextUtils.equals(item.getOrderType(), "06")) {
            helper.setText(R.id.tv_item_order_type, mContext.getString(R.string.mine_order_adapter_fourteen));
        } else if (TextUtils.equals(item.getOrderType(), "07")) {
            helper.setText(R.id.tv_item_order_type, mContext.getString(R.string.mine_order_adapter_fifteen));
        } else if (TextUtils.equals(item.getOrderType(), "08")) {
            helper.setText(R.id.tv_item_order_type, mContext.getString(R.string.mine_order_adapter_sixteen));
        }
        helper.setText(R.id.tv_item_order_num, item.getOrderNum());
        // The first toConceal argument is the name length minus 2, so a five-character name passes
        // 3. getCustorName must be non-null, or length() throws.
        helper.setText(R.id.tv_item_custor_name, ToolUtil.toConceal(item.getCustorName().length() - 2, item.getCustorName()));
        helper.setText(R.id.tv_item_handle_phone, ToolUtil.toConceal(4, item.getHandlePhone()));
        helper.setText(R.id.tv_item_contact_phone, ToolUtil.toConceal(4, item.getContactPhone()));
        helper.setText(R.id.tv_item_contact_addr, item.getContactAddr());
        helper.setText(R.id.tv_item_order_time, item.getAnnotationDate());
        helper.setText(R.id.tv_item_order_remark, item.getRemark());
        // Each registered id forwards its clicks to the adapter's child-click listener, where the
        // host tells them apart by view id.
        helper.addOnClickListener(R.id.ll_item_call_phone);
        helper.addOnClickListener(R.id.ll_item_position);
        helper.addOnClickListener(R.id.tv_item_change_order);
        helper.addOnClickListener(R.id.tv_item_retreat_order);
        helper.addOnClickListener(R.id.tv_item_retain_order);
        helper.addOnClickListener(R.id.tv_item_statement_order);
        helper.addOnClickListener(R.id.tv_item_receive);
        helper.addOnClickListener(R.id.tv_item_refuse);
    }

}
