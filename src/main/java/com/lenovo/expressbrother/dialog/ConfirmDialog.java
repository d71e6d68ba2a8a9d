/*
 * Asks for confirmation in a centred dialog inflated from view_dialog_confirm, with a name line
 * and close and save buttons. init runs in the constructor, so the getters give usable views at
 * once. show sets the content, gravity, DialogAlpha animation, full width and side padding each
 * time before calling Dialog.show.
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

public class ConfirmDialog extends Dialog {
    private static int style = R.style.dialog_style;
    private Context context;
    private View dialogView;
    private TextView tvClose;
    private TextView tvSave;
    private TextView tvName;

    public ConfirmDialog(Context context) {
        super(context, style);
        this.context = context;
        init();

    }

    private void init() {
        //获得view
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_confirm, null);
        tvClose = (TextView) dialogView.findViewById(R.id.view_tv_close);
        tvSave = (TextView) dialogView.findViewById(R.id.view_tv_save);
        tvName = (TextView) dialogView.findViewById(R.id.view_tv_name);
    }

    @Override
    public void show() {
        //设置dialog的layout
        setContentView(dialogView);
        Window window = getWindow();
        //获取window的属性
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogAlpha);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(BasicsUtil.dip2px(context,25),0,BasicsUtil.dip2px(context,25),0);
        //设置属性
        getWindow().setAttributes(params);
        super.show();
    }

    public TextView getTvClose() {
        return tvClose;
    }

    public TextView getTvSave() {
        return tvSave;
    }

    public TextView getTvName() {
        return tvName;
    }
}
