/*
 * Collects a phone number and a remark in a centred dialog inflated from view_dialog_change_order,
 * with close and save buttons. The views are found in the constructor, so callers can read the two
 * EditTexts and attach listeners to the buttons before show. show lays out the window again on
 * each call.
 */
package com.lenovo.expressbrother.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.BasicsUtil;

public class ChangeOrderDialog extends Dialog {
    /**
     * This is static because an argument to super() cannot read an instance field.
     */
    private static int style = R.style.dialog_style;
    private Context context;
    private View dialogView;
    private EditText etPhone;
    private EditText etRemark;
    private TextView tvClose;
    private TextView tvSave;

    public ChangeOrderDialog(Context context) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        //获得view
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_change_order, null);
        etPhone = (EditText) dialogView.findViewById(R.id.et_dialog_phone);
        etRemark = (EditText) dialogView.findViewById(R.id.et_dialog_remark);
        tvClose = (TextView) dialogView.findViewById(R.id.tv_dialog_close);
        tvSave = (TextView) dialogView.findViewById(R.id.tv_dialog_save);
    }

    @Override
    public void show() {
        //设置dialog的layout
        setContentView(dialogView);
        Window window = getWindow();
        //获取window的属性
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogAlpha);
        // The window spans the screen width, minus BasicsUtil.dip2px(context, 30) of decor padding
        // on the left and right.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(BasicsUtil.dip2px(context,30),0,BasicsUtil.dip2px(context,30),0);
        //设置属性
        getWindow().setAttributes(params);
        super.show();
    }

    public EditText getEtPhone() {
        return etPhone;
    }

    /**
     * This only replaces the reference that getEtPhone returns. The EditText shown in the dialog
     * stays the one inflated in init.
     */
    public void setEtPhone(EditText etPhone) {
        this.etPhone = etPhone;
    }

    public EditText getEtRemark() {
        return etRemark;
    }

    /**
     * Like setEtPhone, this swaps only the returned reference, not the displayed view.
     */
    public void setEtRemark(EditText etRemark) {
        this.etRemark = etRemark;
    }

    public TextView getTvClose() {
        return tvClose;
    }

    public TextView getTvSave() {
        return tvSave;
    }
}
