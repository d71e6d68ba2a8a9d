/*
 * Lays out view_dialog_autograph and routes the three button clicks through one onClick switch on
 * the view id; only save produces a result, and every other exit leaves the caller with the
 * default cancelled result.
 */
package com.lenovo.expressbrother.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.view.AutographView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 客户签名：关闭、清除、保存，保存为PNG图片并返回其路径camPicFilePath，没有签名时不保存
 */
public class AutographActivity extends FragmentActivity implements View.OnClickListener {
    private AutographView autographView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_dialog_autograph);
        autographView = (AutographView) findViewById(R.id.av_autograph);
        findViewById(R.id.tv_close_autograph).setOnClickListener(this);
        findViewById(R.id.tv_clear_autograph).setOnClickListener(this);
        findViewById(R.id.tv_save_autograph).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close_autograph:
                finish();
                break;
            case R.id.tv_clear_autograph:
                autographView.clear();
                break;
            case R.id.tv_save_autograph:
                // An empty pad keeps the page open with a hint instead of writing a blank image.
                if (autographView.isEmpty()) {
                    ToastUtil.showToast(this, "请先签名");
                    return;
                }
                // Fixed file name, so each save overwrites the previous signature file.
                File file = new File(getExternalFilesDir(null), "autograph.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument 100 has no effect.
                    autographView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    ToastUtil.showToast(this, "签名保存失败");
                    // The page stays open after a write failure so the user can save again.
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("camPicFilePath", file.getAbsolutePath()));
                finish();
                break;
            default:
                break;
        }
    }
}
