/*
 * Full-screen camera preview for one photo: the camera is opened in onResume and released in
 * onPause, the preview is attached to the SurfaceView's surface whenever that surface exists, and
 * the JPEG from takePicture is written to a file whose path goes back to the caller.
 */
package com.lenovo.expressbrother.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照，参数fileName（照片文件名）、photoType（取景框提示：0身份证正面，1身份证反面，2手持身份证，3大头照），
 * 返回照片路径path
 */
public class CameraActivity extends FragmentActivity implements SurfaceHolder.Callback, Camera.PictureCallback {
    /**
     * Indexed directly by photoType, so the extra must be 0 to 3.
     */
    private static final String[] HINTS = {"请将身份证正面放入框内", "请将身份证反面放入框内",
            "请手持身份证，人脸和证件都放入框内", "请将人脸放入框内"};
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ((TextView) findViewById(R.id.tv_camera_hint)).setText(HINTS[getIntent().getIntExtra("photoType", 0)]);
        ((SurfaceView) findViewById(R.id.sv_camera)).getHolder().addCallback(this);
        findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot call takePicture before onPictureTaken runs.
                v.setEnabled(false);
                camera.takePicture(null, null, CameraActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened here and released in onPause, so the camera is held only while the page is in the
        // foreground.
        camera = Camera.open();
        // If the surface survived the pause, surfaceCreated will not fire again, so the preview is
        // attached to the new camera here.
        if (holder != null) {
            surfaceCreated(holder);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so onResume can reattach the preview to a newly opened camera.
        this.holder = holder;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // JPEG bytes from the third takePicture callback, saved under the fileName extra plus
        // .jpg; a missing extra gives the name null.jpg.
        File file = new File(getExternalFilesDir(null), getIntent().getStringExtra("fileName") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            ToastUtil.showToast(this, "照片保存失败");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
        finish();
    }
}
