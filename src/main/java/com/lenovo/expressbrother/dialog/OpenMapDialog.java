/*
 * Bottom-anchored dialog offering three map choices as text views. It only builds and exposes the
 * views and leaves click handling to the caller through the getters. init() runs in the
 * constructor, so the views exist before show(). show() attaches the layout and applies full-width
 * bottom gravity and the DialogTranslate animation each time it is called.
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

public class OpenMapDialog extends Dialog {
    private Context context;
    /**
     * Static so the theme id is usable in the super(...) call, before instance fields exist.
     */
    private static int style = R.style.dialog_style;
    private TextView tvBaiduMap;
    private TextView tvAutonaviMap;
    private TextView tvTencentMap;

    private View dialogView;

    public OpenMapDialog(Context context) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_open_map, null);
        tvBaiduMap = dialogView.findViewById(R.id.tv_baidu_map);
        tvAutonaviMap = dialogView.findViewById(R.id.tv_autonavi_map);
        tvTencentMap = dialogView.findViewById(R.id.tv_tencent_map);
    }

    @Override
    public void show() {
        // Attaching the view here means a second show() reuses the same inflated layout and the
        // views returned by the getters.
        setContentView(dialogView);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);                    // dialog显示在底部
        window.setWindowAnimations(R.style.DialogTranslate);  // 添加动画
        // 获取和mDialog相关联的窗口的属性，可以设置它的尺寸和位置
        android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
        // Removing the decor view's default padding lets the MATCH_PARENT width reach both screen
        // edges.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        this.getWindow().setAttributes(lp);
        super.show();
    }

    /**
     * No click listeners are set in this class; the caller attaches them to these views.
     */
    public TextView getTvBaiduMap() {
        return tvBaiduMap;
    }

    public TextView getTvAutonaviMap() {
        return tvAutonaviMap;
    }

    public TextView getTvTencentMap() {
        return tvTencentMap;
    }
}
