/*
 * Presents a dialog from view_dialog_information with two actions, tv_clear_photo and
 * tv_submit_photo, which getters return for the caller to wire. show pins the window to the bottom
 * edge, uses the DialogTranslate animation and spans the full width.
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

public class InformationDialog extends Dialog {
    private static int style = R.style.dialog_style;
    private Context context;
    private View dialogView;
    private TextView tvClearPhoto;
    private TextView tvSubmitPhoto;

    public InformationDialog(Context context) {
        super(context, style);
        this.context = context;
        init();

    }

    private void init() {
        //获得view
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_information, null);
        tvClearPhoto = (TextView) dialogView.findViewById(R.id.tv_clear_photo);
        tvSubmitPhoto = (TextView) dialogView.findViewById(R.id.tv_submit_photo);
    }

    @Override
    public void show() {
        //设置dialog的layout
        setContentView(dialogView);
        Window window = getWindow();
        //获取window的属性
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogTranslate);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The decor padding is zero here, unlike the centred dialogs. This lets the content reach
        // both side edges and the bottom.
        getWindow().getDecorView().setPadding(0,0,0,0);
        //设置属性
        getWindow().setAttributes(params);
        super.show();
    }

    public TextView getTvClearPhoto() {
        return tvClearPhoto;
    }

    public TextView getTvSubmitPhoto() {
        return tvSubmitPhoto;
    }
}
