/*
 * Centered dialog whose layout holds close, clear and save views. They are inflated in the
 * constructor from the autograph layout and exposed through getters for the caller's click
 * handling. show() attaches it at full width with the DialogAlpha animation and 25dp padding on
 * all four sides of the decor view.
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

public class VersionDialog extends Dialog {
    private Context context;
    /**
     * Static so the theme id is readable in the super(...) call.
     */
    private static int style = R.style.dialog_style;
    private TextView tvCloseAutograph;
    private TextView tvClearAutograph;
    private TextView tvSaveAutograph;
    private View dialogView;

    public VersionDialog(Context context) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        // Layout and ids are the autograph ones. This class only looks up and returns the three
        // views and attaches no behaviour to them.
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_autograph, null);
        tvCloseAutograph = dialogView.findViewById(R.id.tv_close_autograph);
        tvClearAutograph = dialogView.findViewById(R.id.tv_clear_autograph);
        tvSaveAutograph = dialogView.findViewById(R.id.tv_save_autograph);
    }

    @Override
    public void show() {
        setContentView(dialogView);
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogAlpha);  // 添加动画
        android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();

        // WindowManager.LayoutParams extends ViewGroup.LayoutParams, so this MATCH_PARENT is the
        // same -1 value the other dialogs use.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        // Equal 25dp padding on every side. With a full-width window, the content sits 25dp in
        // from each screen edge and 25dp inside the window's top and bottom.
        getWindow().getDecorView().setPadding(BasicsUtil.dip2px(context, 25.0F), BasicsUtil.dip2px(context, 25.0F), BasicsUtil.dip2px(context, 25.0F), BasicsUtil.dip2px(context, 25.0F));
        this.getWindow().setAttributes(lp);
        super.show();
    }

    public TextView getTvCloseAutograph() {
        return tvCloseAutograph;
    }

    public TextView getTvClearAutograph() {
        return tvClearAutograph;
    }

    public TextView getTvSaveAutograph() {
        return tvSaveAutograph;
    }
}
