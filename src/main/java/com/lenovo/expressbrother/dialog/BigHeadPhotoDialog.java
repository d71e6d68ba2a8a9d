/*
 * Shows a centred, full-width dialog built from view_dialog_big_head_photo, holding a photo, a
 * name, and close and save buttons. The constructor inflates the layout and looks up its views, so
 * the getters return usable views straight away for the caller to fill and wire. show attaches the
 * layout and sets the window's gravity, animation, width and side padding, then displays the
 * dialog.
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

public class BigHeadPhotoDialog extends Dialog {
    /**
     * This is static so it can be passed to super() before the instance exists.
     */
    private static int style = R.style.dialog_style;
    private Context context;
    private View dialogView;
    private TextView tvClose;
    private TextView tvSave;
    private TextView tvName;
    private ImageView ivPhoto;

    public BigHeadPhotoDialog(Context context) {
        super(context, style);
        this.context = context;
        init();

    }

    private void init() {
        //获得view
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_big_head_photo, null);
        tvClose = (TextView) dialogView.findViewById(R.id.view_tv_close);
        tvSave = (TextView) dialogView.findViewById(R.id.view_tv_save);
        tvName = (TextView) dialogView.findViewById(R.id.view_tv_name);
        ivPhoto = (ImageView) dialogView.findViewById(R.id.view_iv_photo);
    }

    @Override
    public void show() {
        //设置dialog的layout
        setContentView(dialogView);
        Window window = getWindow();
        //获取window的属性
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogAlpha);
        // The width is MATCH_PARENT, but the decor view gets BasicsUtil.dip2px(context, 25) of
        // padding on left and right, leaving a margin at each side. setAttributes writes the
        // changed width back to the window. All of this is reapplied on every show.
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
