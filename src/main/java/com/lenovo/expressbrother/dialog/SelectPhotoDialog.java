/*
 * Bottom-anchored dialog with three buttons, inflated in the constructor and handed to the caller
 * through getters; it registers no click listeners itself. show() attaches the view and anchors
 * the window to the bottom at full screen width with no decor padding. It then applies the
 * DialogTranslate window animation before calling Dialog.show().
 */
package com.lenovo.expressbrother.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lenovo.expressbrother.R;

public class SelectPhotoDialog extends Dialog {
    private Context context;
    /**
     * Static so it can be passed to super(...) before any instance field is assigned.
     */
    private static int style = R.style.dialog_style;
    private Button btMakePhoto;
    private Button btFromCamera;
    private Button btDismiss;

    private View dialogView;

    public SelectPhotoDialog(Context context) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_select_photo, null);
        btMakePhoto = dialogView.findViewById(R.id.bt_makePhoto);
        btFromCamera = dialogView.findViewById(R.id.bt_fromCamera);
        // Because init() runs from the constructor, all three buttons are looked up before show()
        // is ever called.
        btDismiss = dialogView.findViewById(R.id.bt_dismiss);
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

    public Button getBtMakePhoto() {
        return btMakePhoto;
    }

    public Button getBtFromCamera() {
        return btFromCamera;
    }

    /**
     * Nothing in this class dismisses the dialog on this button; the caller's listener has to call
     * dismiss().
     */
    public Button getBtDismiss() {
        return btDismiss;
    }
}
