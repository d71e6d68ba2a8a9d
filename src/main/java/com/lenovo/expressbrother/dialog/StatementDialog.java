/*
 * Centered dialog with a text entry field and close and save views. They are inflated in the
 * constructor and exposed through getters, so the caller reads the text and handles the clicks.
 * show() attaches the layout, centres the window at full width with 30dp decor padding on each
 * side, and applies the DialogAlpha animation.
 */
package com.lenovo.expressbrother.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.BasicsUtil;

public class StatementDialog extends Dialog {
    private Context context;
    /**
     * Static so the theme id can be used in the super(...) call.
     */
    private static int style = R.style.dialog_style;
    private EditText etExplain;
    private TextView tvClose;
    private TextView tvSave;

    private View dialogView;

    public StatementDialog(Context context) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_statement, null);
        // The EditText is looked up under an id with a tv_ prefix. The layout must give that id to
        // an EditText, or this assignment throws ClassCastException.
        etExplain = dialogView.findViewById(R.id.tv_dialog_explain);
        tvClose = dialogView.findViewById(R.id.tv_dialog_close);
        tvSave = dialogView.findViewById(R.id.tv_dialog_save);
    }

    @Override
    public void show() {
        setContentView(dialogView);
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogAlpha);  // 添加动画
        android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
        // Horizontal padding on the decor view keeps the MATCH_PARENT window off both screen
        // edges; top and bottom stay 0.
        getWindow().getDecorView().setPadding(BasicsUtil.dip2px(context, 30.0F), 0, BasicsUtil.dip2px(context, 30.0F), 0);
        this.getWindow().setAttributes(lp);
        super.show();
    }

    /**
     * Returns the field itself, so the caller reads or clears its text directly.
     */
    public EditText getEtExplain() {
        return etExplain;
    }

    public TextView getTvClose() {
        return tvClose;
    }

    public TextView getTvSave() {
        return tvSave;
    }
}
