/*
 * Runs an identity check for one order: the user captures three ID photos (front, back, handheld)
 * by camera or gallery, uploads them for server OCR, may correct the recognised name, then
 * attaches a signature image from AutographActivity and submits it for head-image verification.
 * The shared field imgIndex records which slot a photo belongs to; it is set before the
 * photo-source dialog opens and read again in onActivityResult, so it must not change between
 * those two points. Each server reply is parsed into ResultDataVo and its code decides the next
 * step: enable a button, open the retake or manual-review dialog, or finish with a result intent.
 * Picked files wait in the camPicFile fields until the matching upload reads them.
 */
package com.lenovo.expressbrother.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.dialog.HoldPhotoDialog;
import com.lenovo.expressbrother.dialog.InformationDialog;
import com.lenovo.expressbrother.dialog.SelectPhotoDialog;
import com.lenovo.expressbrother.util.FileUtil;
import com.lenovo.expressbrother.util.ImageUtil;
import com.lenovo.expressbrother.util.LogUtil;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.view.ClickTextView;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements Handler.Callback only so uiHandler can be built with this activity as its callback;
 * handleMessage handles nothing.
 */
public class CardReaderActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Sent with the CameraActivity launch; onActivityResult then reads the photo path from the
     * "path" extra and stores it in the slot chosen by imgIndex.
     */
    public static final int REQUEST_CODE_CAMERA = 1;//调用摄像头
    /**
     * Sent with the gallery or document picker launch; the result carries a content Uri in
     * data.getData() instead of a path extra.
     */
    public static final int REQUEST_CODE_PIC = 2;//从相册获取图片
    /**
     * Must match the check in onRequestPermissionsResult, or the permission answer is ignored and
     * the photo dialog never opens.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 129; //摄像机权限

    private ImageView ivImgOne;
    private ImageView ivImgTwo;
    private ImageView ivImgThree;
    private ImageView ivImgFive;
    private TextView tvName;
    private TextView tvNumber;
    private TextView tvNameOne;
    private TextView tvNameTwo;
    private TextView tvNameThree;
    private TextView tvNameFive;
    private TextView tvClick;
    /**
     * Enabled only after OCR answers with code "12", so the user can send a corrected name.
     */
    private TextView tvUpdate; //用户姓名更新
    private TextView tvCheck; //校验图片
    /**
     * Enabled after OCR code "00" or after a successful name update; its click needs the signature
     * file camPicFileFour.
     */
    private TextView tvNext; //下一步
    private TextView viewTitleText;
    private View ll_back;
    /**
     * Photo slot for the next picture: 0 front, 1 back, 2 handheld (slots matched to the toasts in
     * the tv_check branch), 3 the retake inside HoldPhotoDialog. It picks the CameraActivity
     * extras and, in onActivityResult, which File field and ImageView receive the result.
     */
    private int imgIndex;
    private DisplayImageOptions displayImage;
    private SelectPhotoDialog selectPhotoDialog;
    private InformationDialog informationDialog;
    private HoldPhotoDialog holdPhotoDialog;
    /**
     * Files for slots 0, 1 and 2; all three must be set before tv_check will upload them together.
     */
    private File camPicFileOne;
    private File camPicFileTwo;
    private File camPicFileThree;
    /**
     * Set only from the signature page result (request code 100), not from a photo slot; tv_next
     * refuses to go on while it is null.
     */
    private File camPicFileFour;
    /**
     * Set from slot 3, the retake in HoldPhotoDialog; its Save button uploads only this file.
     */
    private File camPicFileFive;
    /**
     * Read from the launching intent in parseBundle; any of these three may be null if the extra
     * is absent and is passed to the server unchanged.
     */
    private String phonenumber;
    /**
     * Replaced by the value in the OCR reply on code "00", so every later request and result
     * intent carries the server's order id.
     */
    private String kdxgorderid;
    private String ordertype;
    /**
     * Since handleMessage returns false, a message sent here gets no handling from this class.
     */
    private Handler uiHandler = new Handler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; the fields are filled by the parseBundle, findView and
        // initControl overrides, which this class never calls itself.
        setContentView(R.layout.activity_card_reader);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void getCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The request returns at once; the answer arrives asynchronously in
                // onRequestPermissionsResult with request code 129.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            } else {
                showTranslateDialog();
            }
        } else {
            showTranslateDialog();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length >= 1) {
            boolean writeSD = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean camera = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            // If either permission is refused, a toast points the user to the settings' permission
            // management and no dialog opens; imgIndex keeps its value for the next try.
            if (!(writeSD && camera)) {
                ToastUtil.showToast(this, "请到设置-权限管理中开启");
            } else {
                showTranslateDialog();
            }
        }
    }

    @Override
    protected void parseBundle() {
        phonenumber = getIntent().getStringExtra("phonenumber");
        kdxgorderid = getIntent().getStringExtra("kdxgorderid");
        ordertype = getIntent().getStringExtra("ordertype");
    }

    @Override
    protected void findView() {
        ll_back = findViewById(R.id.ll_back);
        viewTitleText = (TextView) findViewById(R.id.text_title);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        ivImgOne = (ImageView) findViewById(R.id.iv_img_one);
        tvNameOne = (TextView) findViewById(R.id.tv_name_one);
        ivImgTwo = (ImageView) findViewById(R.id.iv_img_two);
        tvNameTwo = (TextView) findViewById(R.id.tv_name_two);
        ivImgThree = (ImageView) findViewById(R.id.iv_img_three);
        tvNameThree = (TextView) findViewById(R.id.tv_name_three);
        ivImgFive = (ImageView) findViewById(R.id.iv_img_five);
        tvNameFive = (TextView) findViewById(R.id.tv_name_five);
        tvCheck = (TextView) findViewById(R.id.tv_check);
        tvClick = (TextView) findViewById(R.id.tv_click);
        tvUpdate = (TextView) findViewById(R.id.tv_update);
        tvNext = (TextView) findViewById(R.id.tv_next);
    }

    @Override
    protected void initControl() {
        if (TextUtils.equals(ordertype, "1")) {
            viewTitleText.setText("号码实名业务办理");
        } else if (TextUtils.equals(ordertype, "2")) {
            viewTitleText.setText("返档激活业务办理");
        } else {
            viewTitleText.setText("补卡业务办理");
        }
        // One DisplayImageOptions object, with grey_three as its drawable, is shared by every
        // ImageLoader call in this class.
        displayImage = ImageUtil.initDisplayImageOptions(R.drawable.grey_three);
        // Turns part of tvClick's existing text into a link that asks the server whether this
        // account may read the ID card.
        SpannableString clickSpanString = new SpannableString(tvClick.getText());
        clickSpanString.setSpan(new ClickTextView() {
            @Override
            public void onClick(View widget) {
                hideKeyboard(tvName, false);
                HashMap<String, String> param = new HashMap<>();
                // Account id comes from the cached user info; the same getID() is sent as kdxgid
                // for OCR and as accountid for signature checks.
                param.put("accountid", mallApplication.getUserInfoCache().getID());
                getReadPrivilege(param);
            }
        }, 37, clickSpanString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvClick.setText(clickSpanString);
        // Without LinkMovementMethod the ClickTextView span receives no taps.
        tvClick.setMovementMethod(LinkMovementMethod.getInstance());
        ll_back.setOnClickListener(this);
        ivImgOne.setOnClickListener(this);
        ivImgTwo.setOnClickListener(this);
        ivImgThree.setOnClickListener(this);
        ivImgFive.setOnClickListener(this);
        tvCheck.setOnClickListener(this);
        tvUpdate.setOnClickListener(this);
        tvNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.iv_img_one:
                // imgIndex is set before the permission check because the dialog and
                // onActivityResult read it later, possibly after an asynchronous permission
                // prompt.
                imgIndex = 0;
                getCameraPermissions();
                break;
            case R.id.iv_img_two:
                imgIndex = 1;
                getCameraPermissions();
                break;
            case R.id.iv_img_three:
                imgIndex = 2;
                getCameraPermissions();
                break;
            case R.id.iv_img_five:
                // The signature page uses literal request code 100; its result sets camPicFileFour
                // in onActivityResult.
                startActivityForResult(new Intent(this, AutographActivity.class), 100);
                break;
            case R.id.tv_check:
                // Checked in order front, back, handheld, so only the first missing photo is
                // reported.
                if (null == camPicFileOne) {
                    ToastUtil.showToast(this, "请上传身份证正面图片");
                    return;
                }
                if (null == camPicFileTwo) {
                    ToastUtil.showToast(this, "请上传身份证反面图片");
                    return;
                }
                if (null == camPicFileThree) {
                    ToastUtil.showToast(this, "请上传手持身份证照片");
                    return;
                }
                // Order matters: checkIdCardInfoOCR reads the list by position with get(0) to
                // get(3).
                ArrayList<OkHttpClientManager.Param> paramsOcr = new ArrayList<>();
                paramsOcr.add(new OkHttpClientManager.Param("phonenumber", phonenumber));
                paramsOcr.add(new OkHttpClientManager.Param("kdxgorderid", kdxgorderid)); //订单编码
                paramsOcr.add(new OkHttpClientManager.Param("ordertype", ordertype)); //订单类型
                paramsOcr.add(new OkHttpClientManager.Param("kdxgid", mallApplication.getUserInfoCache().getID())); //快递小哥ID
                checkIdCardInfoOCR(paramsOcr);
                break;
            case R.id.tv_update:
                // Trimmed, so a name of only spaces counts as empty and is rejected.
                String name = tvName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showToast(this, "客户姓名不能为空");
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("phonenumber", phonenumber);
                params.put("kdxgorderid", kdxgorderid);
                params.put("ordertype", ordertype);
                params.put("name", name);
                // On success the name is locked and tv_next is enabled; on failure the server
                // message is shown.
                updateCustName(params);
                break;
            case R.id.tv_next:
                if (null == camPicFileFour) {
                    ToastUtil.showToast(this, "请上传签名照片");
                    return;
                }
                // Four positional parameters again; checkHeadImgOcr passes get(0) to get(3) to the
                // upload in this order.
                ArrayList<OkHttpClientManager.Param> paramsYjPassOcr = new ArrayList<>();
                paramsYjPassOcr.add(new OkHttpClientManager.Param("phonenumber", phonenumber));
                paramsYjPassOcr.add(new OkHttpClientManager.Param("kdxgorderid", kdxgorderid)); //订单编码
                paramsYjPassOcr.add(new OkHttpClientManager.Param("accountid", mallApplication.getUserInfoCache().getID())); //用户ID
                paramsYjPassOcr.add(new OkHttpClientManager.Param("agreementid", ""));
                checkHeadImgOcr(paramsYjPassOcr);
                break;
            default:
                break;
        }
    }

    /**
     * 选择照片对话框
     */
    private void showTranslateDialog() {
        // Created once and reused; the listeners read imgIndex when clicked, not when attached, so
        // one dialog serves all four slots.
        if (null == selectPhotoDialog) {
            selectPhotoDialog = new SelectPhotoDialog(this);
            selectPhotoDialog.getBtMakePhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taking a photo needs mounted external storage; otherwise only a toast
                    // appears, and the dialog still closes.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // 跳转到照相
                        Intent intent = new Intent(CardReaderActivity.this, CameraActivity.class);
                        // Slot 3 reuses photoType 2 with its own file name, so the handheld retake
                        // does not reuse the original handheld file name.
                        switch (imgIndex) {
                            case 0:
                                intent.putExtra("fileName", "positive");
                                intent.putExtra("photoType", 0);
                                break;
                            case 1:
                                intent.putExtra("fileName", "opposite");
                                intent.putExtra("photoType", 1);
                                break;
                            case 2:
                                intent.putExtra("fileName", "hold");
                                intent.putExtra("photoType", 2);
                                break;
                            case 3:
                                intent.putExtra("fileName", "holdNext");
                                intent.putExtra("photoType", 2);
                                break;
                            default:
                                break;
                        }
                        // Also sent for an imgIndex outside 0 to 3, then with no extras at all.
                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    } else {
                        ToastUtil.showToast(CardReaderActivity.this, "请检查内存卡");
                    }
                    // Runs after both branches, so the dialog closes whether or not the camera was
                    // started.
                    disMissTranslateDialog();
                }
            });
            selectPhotoDialog.getBtFromCamera().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到图片选择
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent intentFromGallery = new Intent();
                        // Below Android 4.4 the plain GET_CONTENT picker is used; from 4.4 the
                        // document picker with CATEGORY_OPENABLE, and the crop and scale extras
                        // are added only on that branch.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                        } else {
                            intentFromGallery.setAction(Intent.ACTION_OPEN_DOCUMENT);
                            intentFromGallery.addCategory(Intent.CATEGORY_OPENABLE);
                            intentFromGallery.putExtra("crop", "true");
                            intentFromGallery.putExtra("scale", "true");
                            intentFromGallery.putExtra("scaleUpIfNeeded", true);
                        }
                        intentFromGallery.setType("image/*");
                        // The chosen image comes back as a Uri and is turned into a file path in
                        // the REQUEST_CODE_PIC branch.
                        startActivityForResult(intentFromGallery, REQUEST_CODE_PIC);
                    } else {
                        ToastUtil.showToast(CardReaderActivity.this, "没有SD卡");
                    }
                    disMissTranslateDialog();
                }
            });
            selectPhotoDialog.getBtDismiss().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disMissTranslateDialog();
                }
            });
        }
        // The isShowing check keeps a repeated tap from showing the same dialog twice.
        if (!selectPhotoDialog.isShowing()) {
            selectPhotoDialog.show();
        }
    }

    /**
     * 取消选择照片对话框
     */
    private void disMissTranslateDialog() {
        // Safe to call before the dialog exists; each button handler calls it after acting.
        if (null != selectPhotoDialog && selectPhotoDialog.isShowing()) {
            selectPhotoDialog.dismiss();
        }
    }

    /**
     * 解析身份证正反面，手持身份证照片
     */
    private void checkIdCardInfoOCR(ArrayList<OkHttpClientManager.Param> params) {
        try {
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/checkIdCardInfoOCR.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    // onBefore shows the progress dialog and onAfter hides it, around both success
                    // and error.
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    // A transport failure is logged and shown as a server error; the form keeps
                    // its state.
                    LogUtil.getLog(e.getMessage());
                    ToastUtil.showToast(CardReaderActivity.this, "服务器异常");
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (resultDataVo != null) {
                        if (TextUtils.equals(resultDataVo.getCode(), "00")) {
                            kdxgorderid = resultDataVo.getKdxgorderid();
                            tvName.setText(resultDataVo.getManname());
                            tvNumber.setText(resultDataVo.getIdcard());
                            tvNext.setEnabled(true);
                            tvNext.setBackgroundResource(R.drawable.yellow_one);
                        } else if (TextUtils.equals(resultDataVo.getCode(), "12")) {
                            // Code "12" leaves Next disabled; the path on goes through tv_update
                            // and updateCustName, whose success enables Next.
                            tvName.setEnabled(true);
                            tvName.setText(resultDataVo.getManname());
                            tvNumber.setText(resultDataVo.getIdcard());
                            tvUpdate.setEnabled(true);
                            tvUpdate.setBackgroundResource(R.drawable.yellow_one);
                        } else {
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(CardReaderActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, new File[]{camPicFileOne, camPicFileTwo, camPicFileThree}, new String[]{"myfiles", "myfiles", "myfiles"}, params.get(0), params.get(1), params.get(2), params.get(3));
        } catch (Exception e) {
            // Only exceptions thrown while the request is being set up land here; failures after
            // sending reach onError.
            e.printStackTrace();
        }
    }

    /**
     * 查看身份证读取权限
     */
    private void getReadPrivilege(HashMap<String, String> params) {
        try {
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/getReadPrivilege.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (resultDataVo != null) {
                        if (!TextUtils.equals(resultDataVo.getResult(), "0")) {
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(CardReaderActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传签名照片进行头像校验
     */
    private void checkHeadImgOcr(ArrayList<OkHttpClientManager.Param> params) {
        try {
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/checkHeadImgOcr.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                    ToastUtil.showToast(CardReaderActivity.this, "服务器异常");
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (resultDataVo != null) {
                        if (TextUtils.equals(resultDataVo.getCode(), "00")) {
                            // Same result shape as the other finishing paths and the request code
                            // 200 forward: isJump, kdxgorderid, code and phonenumber.
                            Intent intent = new Intent();
                            intent.putExtra("isJump", true);
                            intent.putExtra("kdxgorderid", kdxgorderid);
                            intent.putExtra("code", "00");
                            intent.putExtra("phonenumber", phonenumber);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else if (TextUtils.equals(resultDataVo.getCode(), "11")) {
                            // The dialog opens before the toast, so the server message shows over
                            // it.
                            showInformationDialog();
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        } else if (TextUtils.equals(resultDataVo.getCode(), "10")) {
                            showHoldPhotoDialog();
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        } else {
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(CardReaderActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, new File[]{camPicFileFour}, new String[]{"myfiles"}, params.get(0), params.get(1), params.get(2), params.get(3));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户姓名更新
     */
    private void updateCustName(HashMap<String, String> params) {
        try {
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/updateCustName.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (resultDataVo != null) {
                        if (TextUtils.equals(resultDataVo.getCode(), "00")) {
                            tvName.setEnabled(false);
                            tvClick.setEnabled(false);
                            tvClick.setBackgroundResource(R.drawable.grey_one);
                            tvNext.setEnabled(true);
                            tvNext.setBackgroundResource(R.drawable.yellow_one);
                        } else {
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(CardReaderActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 校验手持身份证照片再次识别
     */
    private void checkHeadImgAgainOcr(ArrayList<OkHttpClientManager.Param> params) {
        try {
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/checkHeadImgAgainOcr.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                    ToastUtil.showToast(CardReaderActivity.this, "服务器异常");
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (resultDataVo != null) {
                        if (TextUtils.equals(resultDataVo.getCode(), "00")) {
                            // The dialog is closed before finish so it is not left attached to a
                            // finishing activity.
                            disMissHoldPhotoDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isJump", true);
                            intent.putExtra("kdxgorderid", kdxgorderid);
                            intent.putExtra("code", "00");
                            intent.putExtra("phonenumber", phonenumber);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else if (TextUtils.equals(resultDataVo.getCode(), "11")) {
                            disMissHoldPhotoDialog();
                            showInformationDialog();
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        } else if (TextUtils.equals(resultDataVo.getCode(), "10")) {
                            disMissHoldPhotoDialog();
                            // Resets the dialog to its empty state by showing the hint label and
                            // clearing the preview. camPicFileFive still holds the last file, so
                            // Save works again without a new pick. holdPhotoDialog is not null
                            // here because only its Save button starts this request.
                            holdPhotoDialog.getTvName().setVisibility(View.VISIBLE);
                            holdPhotoDialog.getIvPhoto().setImageBitmap(null);
                            showHoldPhotoDialog();
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        } else {
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(CardReaderActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, new File[]{camPicFileFive}, new String[]{"myfiles"}, params.get(0), params.get(1), params.get(2));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交人工审核
     */
    private void turnHandSh(HashMap<String, String> params) {
        try {
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/turnHandSh.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (resultDataVo != null) {
                        if (TextUtils.equals(resultDataVo.getCode(), "00")) {
                            disMissInformationDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isJump", true);
                            intent.putExtra("kdxgorderid", kdxgorderid);
                            intent.putExtra("code", "00");
                            intent.putExtra("phonenumber", phonenumber);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else if (TextUtils.equals(resultDataVo.getCode(), "11")) {
                            disMissInformationDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isJump", true);
                            intent.putExtra("kdxgorderid", kdxgorderid);
                            intent.putExtra("code", "11");
                            intent.putExtra("phonenumber", phonenumber);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            ToastUtil.showToast(CardReaderActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(CardReaderActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新拍摄手持照片或者提交人工审核
     */
    private void showInformationDialog() {
        if (null == informationDialog) {
            informationDialog = new InformationDialog(this);
            informationDialog.getTvClearPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hold dialog is shown first and the information dialog closed after, so
                    // one of the two is always on screen.
                    showHoldPhotoDialog();
                    disMissInformationDialog();
                }
            });
            informationDialog.getTvSubmitPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The manual-review request carries only the order id; the photos were
                    // uploaded earlier.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("kdxgorderid", kdxgorderid);
                    turnHandSh(params);
                }
            });
        }
        if (!informationDialog.isShowing()) {
            informationDialog.show();
        }
    }

    /**
     * 取消重新拍摄手持照片或者提交人工审核
     */
    private void disMissInformationDialog() {
        if (null != informationDialog && informationDialog.isShowing()) {
            informationDialog.dismiss();
        }
    }

    /**
     * 再次打开手持证件照片对话框
     */
    private void showHoldPhotoDialog() {
        if (null == holdPhotoDialog) {
            holdPhotoDialog = new HoldPhotoDialog(this);
            holdPhotoDialog.setCancelable(false);
            holdPhotoDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save needs a retake photo from slot 3; if none was picked, a toast appears
                    // and nothing is sent.
                    if (null == camPicFileFive) {
                        ToastUtil.showToast(CardReaderActivity.this, "请上传手持身份证照片");
                        return;
                    }
                    ArrayList<OkHttpClientManager.Param> paramsYjPassOcr = new ArrayList<>();
                    paramsYjPassOcr.add(new OkHttpClientManager.Param("phonenumber", phonenumber));
                    paramsYjPassOcr.add(new OkHttpClientManager.Param("kdxgorderid", kdxgorderid)); //订单编码
                    paramsYjPassOcr.add(new OkHttpClientManager.Param("accountid", mallApplication.getUserInfoCache().getID())); //用户ID
                    checkHeadImgAgainOcr(paramsYjPassOcr);
                }
            });
            holdPhotoDialog.getIvPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Slot 3 sends the result to camPicFileFive and this dialog's preview. The
                    // permission check is skipped here and the photo-source dialog opens directly.
                    imgIndex = 3;
                    showTranslateDialog();
                }
            });
            holdPhotoDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disMissHoldPhotoDialog();
                }
            });
        }
        if (!holdPhotoDialog.isShowing()) {
            holdPhotoDialog.show();
        }
    }

    /**
     * 取消再次打开手持证件照片对话框
     */
    private void disMissHoldPhotoDialog() {
        if (null != holdPhotoDialog && holdPhotoDialog.isShowing()) {
            holdPhotoDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA:
                    Bitmap bitmap;
                    // Which slot receives the file depends on imgIndex at the time the result
                    // arrives, not on the request.
                    switch (imgIndex) {
                        case 0:
                            tvNameOne.setVisibility(View.GONE);
                            // CameraActivity returns a file path in "path"; a missing extra gives
                            // null and new File(null) throws.
                            String camPicFile = data.getStringExtra("path");
                            camPicFileOne = new File(camPicFile);
                            LogUtil.getLog("image path:" + camPicFile);
                            // compressBitmap gets the same path as source and target with the
                            // value 200, and its return value is only logged; the preview below
                            // loads from that same path.
                            LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(camPicFile, 200, camPicFile));
                            ImageLoader.getInstance().displayImage("file:///" + camPicFile, ivImgOne, displayImage);
                            break;
                        case 1:
                            tvNameTwo.setVisibility(View.GONE);
                            String camPicTwoFile = data.getStringExtra("path");
                            camPicFileTwo = new File(camPicTwoFile);
                            LogUtil.getLog("image path:" + camPicTwoFile);
                            LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(camPicTwoFile, 200, camPicTwoFile));
                            ImageLoader.getInstance().displayImage("file:///" + camPicTwoFile, ivImgTwo, displayImage);
                            break;
                        case 2:
                            tvNameThree.setVisibility(View.GONE);
                            String camPicThreeFile = data.getStringExtra("path");
                            camPicFileThree = new File(camPicThreeFile);
                            LogUtil.getLog("image path:" + camPicThreeFile);
                            LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(camPicThreeFile, 200, camPicThreeFile));
                            ImageLoader.getInstance().displayImage("file:///" + camPicThreeFile, ivImgThree, displayImage);
                            break;
                        case 3:
                            // holdPhotoDialog exists here because slot 3 is chosen only from that
                            // dialog's photo click.
                            holdPhotoDialog.getTvName().setVisibility(View.GONE);
                            String camPicFiveFile = data.getStringExtra("path");
                            camPicFileFive = new File(camPicFiveFile);
                            LogUtil.getLog("image path:" + camPicFiveFile);
                            LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(camPicFiveFile, 200, camPicFiveFile));
                            ImageLoader.getInstance().displayImage("file:///" + camPicFiveFile, holdPhotoDialog.getIvPhoto(), displayImage);
                            break;
                        default:
                            break;
                    }
                    break;
                case REQUEST_CODE_PIC:
                    // The Uri is turned into a file path; FileUtil.getPath may return null, and
                    // the null is mapped to an empty path so the existence check below rejects it.
                    Uri uri = data.getData();
                    String camPicFile = FileUtil.getPath(getApplicationContext(), uri);
                    File file = new File(camPicFile == null ? "" : camPicFile);
                    LogUtil.getLog("image path:" + file.getAbsolutePath());
                    // Orientation is read before the file is checked; the value is used only when
                    // the file exists.
                    int degree = ImageUtil.readPictureDegree(file.getPath());
                    // Gallery files are used where they are, without the compression the camera
                    // branch applies.
                    if ((!TextUtils.isEmpty(camPicFile)) && (file.exists())) {
                        switch (imgIndex) {
                            case 0:
                                tvNameOne.setVisibility(View.GONE);
                                camPicFileOne = file;
                                // Only 90 and 180 degrees are rotated by hand into a bitmap; any
                                // other value, 270 included, goes to ImageLoader unrotated.
                                if (degree == 90 || degree == 180) {
                                    try {
                                        // If decoding or rotating fails, the exception is printed
                                        // and the preview stays as it was, while the File field is
                                        // already set.
                                        Bitmap bitmapPicture = ImageUtil.decodeFile(file.getAbsolutePath());
                                        bitmap = ImageUtil.rotateImageView(degree, bitmapPicture);
                                        ivImgOne.setImageBitmap(bitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ImageLoader.getInstance().displayImage("file:///" + file.getAbsolutePath(), ivImgOne, displayImage);
                                }
                                break;
                            case 1:
                                tvNameTwo.setVisibility(View.GONE);
                                camPicFileTwo = file;
                                if (degree == 90 || degree == 180) {
                                    try {
                                        Bitmap bitmapPicture = ImageUtil.decodeFile(file.getAbsolutePath());
                                        bitmap = ImageUtil.rotateImageView(degree, bitmapPicture);
                                        ivImgTwo.setImageBitmap(bitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ImageLoader.getInstance().displayImage("file:///" + file.getAbsolutePath(), ivImgTwo, displayImage);
                                }
                                break;
                            case 2:
                                tvNameThree.setVisibility(View.GONE);
                                camPicFileThree = file;
                                if (degree == 90 || degree == 180) {
                                    try {
                                        Bitmap bitmapPicture = ImageUtil.decodeFile(file.getAbsolutePath());
                                        bitmap = ImageUtil.rotateImageView(degree, bitmapPicture);
                                        ivImgThree.setImageBitmap(bitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ImageLoader.getInstance().displayImage("file:///" + file.getAbsolutePath(), ivImgThree, displayImage);
                                }
                                break;
                            case 3:
                                holdPhotoDialog.getTvName().setVisibility(View.GONE);
                                camPicFileFive = file;
                                if (degree == 90 || degree == 180) {
                                    try {
                                        Bitmap bitmapPicture = ImageUtil.decodeFile(file.getAbsolutePath());
                                        bitmap = ImageUtil.rotateImageView(degree, bitmapPicture);
                                        holdPhotoDialog.getIvPhoto().setImageBitmap(bitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ImageLoader.getInstance().displayImage("file:///" + file.getAbsolutePath(), holdPhotoDialog.getIvPhoto(), displayImage);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        ToastUtil.showToast(this, "该文件不存在");
                    }
                    break;
                // Signature page result; the image path comes in the "camPicFilePath" extra and
                // becomes camPicFileFour, which tv_next requires.
                case 100:
                    // 签名页返回
                    tvNameFive.setVisibility(View.GONE);
                    String camPicFilePath = data.getStringExtra("camPicFilePath");
                    camPicFileFour = new File(camPicFilePath);
                    ImageLoader.getInstance().displayImage("file:///" + camPicFilePath, ivImgFive, displayImage);
                    break;
                // Request code 200 copies the four extras from the returned intent into this
                // activity's result and finishes. The local kdxgorderid and phonenumber hide the
                // fields, so values come from the returned intent.
                case 200:
                    // 将下级页面的结果原样回传
                    boolean isJump = data.getBooleanExtra("isJump", false);
                    String kdxgorderid = data.getStringExtra("kdxgorderid");
                    String code = data.getStringExtra("code");
                    String phonenumber = data.getStringExtra("phonenumber");
                    Intent intent = new Intent();
                    intent.putExtra("isJump", isJump);
                    intent.putExtra("kdxgorderid", kdxgorderid);
                    intent.putExtra("code", code);
                    intent.putExtra("phonenumber", phonenumber);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    protected void refreshViewData() {
    }
}
