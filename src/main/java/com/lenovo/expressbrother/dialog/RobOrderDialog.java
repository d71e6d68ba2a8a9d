/*
 * Bottom-anchored dialog with a time text view and cancel and close views. They are inflated in
 * the constructor and exposed through getters, so the caller fills in the time and handles the
 * clicks. show() attaches the layout each time and sets full width and the DialogTranslate
 * animation. It pads the decor view by raw pixel values.
 */
package com.lenovo.expressbrother.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lenovo.expressbrother.R;

public class RobOrderDialog extends Dialog {
    private Context context;
    /**
     * Static so the theme id is available to super(...) in the constructor.
     */
    private static int style = R.style.dialog_style;
    private TextView tvTime;
    private TextView tvCancel;
    private TextView tvClose;

    private View dialogView;

    public RobOrderDialog(Context context) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_rob_order, null);
        tvTime = dialogView.findViewById(R.id.tv_dialog_time);
        tvCancel = dialogView.findViewById(R.id.tv_dialog_cancel);
        tvClose = dialogView.findViewById(R.id.tv_dialog_close);
    }

    @Override
    public void show() {
        setContentView(dialogView);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);                    // dialog显示在底部
        window.setWindowAnimations(R.style.DialogTranslate);  // 添加动画
        // 获取和mDialog相关联的窗口的属性，可以设置它的尺寸和位置
        android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
        // These values are raw pixels, not dp: 30px left, right and bottom, with none on top. The
        // gap therefore shrinks in dp as density rises; 30px is 10dp at 3x density.
        getWindow().getDecorView().setPadding(30, 0, 30, 30);
        this.getWindow().setAttributes(lp);
        super.show();
    }

    /**
     * This class never writes to the view; the caller sets its text.
     */
    public TextView getTvTime() {
        return tvTime;
    }

    public TextView getTvCancel() {
        return tvCancel;
    }

    public TextView getTvClose() {
        return tvClose;
    }
}
