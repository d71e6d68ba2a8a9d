/*
 * Shows a loading message in a dialog built from view_dialog_loading, placed a configurable
 * fraction of the screen height away from the centre. settext changes the message and setLocation
 * changes the offset. show reads location, so setLocation must be called before show to take
 * effect.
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

public class LoadingDialog extends Dialog {
    private static int style = R.style.dialog_style_transparent;
    private Context context;
    private TextView tv_text;
    private View dialogView;
    /**
     * This is measured in tenths of the screen height, with a default of 2.
     */
    private int location = 2;

    public LoadingDialog(Context context) {
        super(context, style);
        this.context = context;
        init();

    }

    private void init() {
        //获得view
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_loading, null);
        tv_text = (TextView) dialogView.findViewById(R.id.tv_text);
    }

    public void settext(String text) {
        tv_text.setText(text);
    }

    public void setLocation(int location) {
        this.location = location;
    }

    @Override
    public void show() {
        //设置dialog的layout
        setContentView(dialogView);
        Window window = getWindow();
        //获取window的属性
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // For example, location 2 on a 1920-pixel-tall screen gives y = 1920 * 2 * 0.1 = 384, an
        // offset from the centred position. The product is truncated to an int.
        params.y = (int) (getScreenHeight() * location * 0.1);
        window.setAttributes(params);
        super.show();
    }

    int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
