/*
 * Shows one order's details in a centred dialog built from view_dialog_map_order: a number, a
 * name, a second number, an address, a state and a tv_dialog_rob_order action. The constructor
 * inflates the layout and finds all six text views. The caller fills them and attaches a click
 * listener to the action through the getters, then calls show. show sets the window's gravity,
 * DialogAlpha animation, width and side padding before displaying the dialog.
 */
package com.lenovo.expressbrother.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.BasicsUtil;

public class MapOrderDialog extends Dialog {
    /**
     * This is static because the style is handed to super() in the constructor, before instance
     * fields can be used.
     */
    private static int style = R.style.dialog_style;
    private Context context;
    private View dialogView;
    private TextView tvOrderNum;
    private TextView tvOrderName;
    private TextView tvOrderNumber;
    private TextView tvOrderAddress;
    private TextView tvOrderState;
    private TextView tvRobOrder;

    public MapOrderDialog(Context context) {
        super(context, style);
        this.context = context;
        init();

    }

    private void init() {
        //获得view
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_map_order, null);
        tvOrderNum = (TextView) dialogView.findViewById(R.id.tv_dialog_order_num);
        tvOrderName = (TextView) dialogView.findViewById(R.id.tv_dialog_order_name);
        tvOrderNumber = (TextView) dialogView.findViewById(R.id.tv_dialog_order_number);
        tvOrderAddress = (TextView) dialogView.findViewById(R.id.tv_dialog_order_address);
        tvOrderState = (TextView) dialogView.findViewById(R.id.tv_dialog_order_state);
        tvRobOrder = (TextView) dialogView.findViewById(R.id.tv_dialog_rob_order);
    }

    @Override
    public void show() {
        //设置dialog的layout
        setContentView(dialogView);
        Window window = getWindow();
        //获取window的属性
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogAlpha);
        // MATCH_PARENT width plus BasicsUtil.dip2px(context, 25) of left and right decor padding
        // keeps the dialog inset on both sides. setAttributes applies the edited width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(BasicsUtil.dip2px(context,25),0,BasicsUtil.dip2px(context,25),0);
        //设置属性
        getWindow().setAttributes(params);
        super.show();
    }

    public TextView getTvOrderNum() {
        return tvOrderNum;
    }

    public TextView getTvOrderName() {
        return tvOrderName;
    }

    public TextView getTvOrderNumber() {
        return tvOrderNumber;
    }

    public TextView getTvOrderAddress() {
        return tvOrderAddress;
    }

    public TextView getTvOrderState() {
        return tvOrderState;
    }

    public TextView getTvRobOrder() {
        return tvRobOrder;
    }
}
