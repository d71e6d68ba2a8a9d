/*
 * Displays a photo, a name, and close and save buttons in a centred dialog built from
 * view_dialog_hold_photo. Views are looked up once in the constructor and exposed through getters,
 * so the caller can fill the image and text and set click listeners. show then applies the window
 * layout and opens the dialog.
 */
package com.lenovo.expressbrother.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.BasicsUtil;

public class HoldPhotoDialog extends Dialog {
    /**
     * This is static because it is passed to super() before instance fields exist.
     */
    private static int style = R.style.dialog_style;
    private Context context;
    private View dialogView;
    private TextView tvClose;
    private TextView tvSave;
    private TextView tvName;
    private ImageView ivPhoto;

    public HoldPhotoDialog(Context context) {
        super(context, style);
        this.context = context;
        init();

    }

    private void init() {
        //获得view
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_hold_photo, null);
        tvClose = (TextView) dialogView.findViewById(R.id.view_tv_close);
        tvSave = (TextView) dialogView.findViewById(R.id.view_tv_save);
        tvName = (TextView) dialogView.findViewById(R.id.view_tv_name);
        ivPhoto = (ImageView) dialogView.findViewById(R.id.view_iv_photo);
    }

    @Override
    public void show() {
        //设置dialog的layout
        setContentView(dialogView);
        // Gravity, animation, width and padding are reapplied on every show. The width is
        // MATCH_PARENT with BasicsUtil.dip2px(context, 25) of left and right decor padding, so the
        // content sits inset from both screen edges.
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

    public ImageView getIvPhoto() {
        return ivPhoto;
    }
}
