/*
 * Bottom-anchored dialog with a radio group, a remark field and close and save views. All of them
 * are inflated in the constructor and exposed through getters, so the caller reads the checked
 * option and the remark text and handles the clicks. show() attaches the layout and pins it to the
 * bottom at full width, with no decor padding and the DialogTranslate animation.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lenovo.expressbrother.R;

public class RetreatOrderDialog extends Dialog {
    private Context context;
    /**
     * Static so the theme id can be handed to super(...) before instance fields are set.
     */
    private static int style = R.style.dialog_style;
    private RadioGroup rgRetreat;
    private EditText etRemark;
    private TextView tvClose;
    private TextView tvSave;

    private View dialogView;

    public RetreatOrderDialog(Context context) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        // Inflating with a null parent drops the root element's layout width and height
        // attributes, so the window size comes from show() instead.
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_retreat_order, null);
        rgRetreat = dialogView.findViewById(R.id.rg_dialog_retreat);
        etRemark = dialogView.findViewById(R.id.et_dialog_remark);
        tvClose = dialogView.findViewById(R.id.tv_dialog_close);
        tvSave = dialogView.findViewById(R.id.tv_dialog_save);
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
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        this.getWindow().setAttributes(lp);
        super.show();
    }

    /**
     * The caller reads getCheckedRadioButtonId() from this group, which returns -1 when nothing is
     * checked.
     */
    public RadioGroup getRgRetreat() {
        return rgRetreat;
    }

    public EditText getEtRemark() {
        return etRemark;
    }

    public TextView getTvSave() {
        return tvSave;
    }

    public TextView getTvClose() {
        return tvClose;
    }
}
