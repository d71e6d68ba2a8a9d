/*
 * Collects an ID card's front and back photos and a signature image for one order, uploads them
 * for a portrait check, and hands the outcome back to the calling screen through setResult. The
 * overridden hooks read the intent extras, bind the views, set the title and click handlers, and
 * fetch the number holder's name and ID for display. Picking a photo is a round trip keyed by
 * imgIndex: a tap sets the index, the select dialog launches the camera or a picker, and
 * onActivityResult reads the same index to decide which File field and preview receive the image.
 * The server's reply code then chooses the path: "00" finishes the screen, "10" opens the
 * hand-held photo dialog for a second upload, and "11" opens the manual-review dialog. A confirm
 * dialog resets the number and closes the screen with an isClose flag.
 */
package com.lenovo.expressbrother.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.dialog.ConfirmDialog;
import com.lenovo.expressbrother.dialog.HoldPhotoDialog;
import com.lenovo.expressbrother.dialog.InformationDialog;
import com.lenovo.expressbrother.dialog.SelectPhotoDialog;
import com.lenovo.expressbrother.util.FileUtil;
import com.lenovo.expressbrother.util.ImageUtil;
import com.lenovo.expressbrother.util.LogUtil;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 身份证照片上传
 */

public class IDCardUploadNewActivity extends BaseActivity implements View.OnClickListener {

    // 请求码
    public static final int REQUEST_CODE_CAMERA = 1;
    /**
     * Gallery request code. onActivityResult switches on this, on REQUEST_CODE_CAMERA (1) and on
     * the literal 100 used for the signature screen, so the three values must stay distinct.
     */
    public static final int REQUEST_CODE_PIC = 2;
    private TextView viewTitleText, tvNameOne, tvNameTwo, tvNameSix, tvNameSeven, tvNameEight;
    private TextView tvNameThree;
    private TextView tvClearPhoto, tvSubmitPhoto, tvResetting;
    private View ll_back;
    private ImageView ivImgOne, ivImgTwo, ivImgThree;
    private DisplayImageOptions displayImage;
    private SelectPhotoDialog selectPhotoDialog;
    private HoldPhotoDialog holdPhotoDialog;
    private InformationDialog informationDialog;
    private ConfirmDialog confirmDialog;
    /**
     * Slot chosen by the last tap: 0 is the front photo, 1 the back photo, 2 the hand-held photo.
     * It is set before a picker launches and read again in onActivityResult, so it must not change
     * while a picker is open.
     */
    private int imgIndex;
    /**
     * Photos chosen so far: One is the front, Two the back, Three the signature image, and Four
     * the hand-held photo. Null means the slot is still empty. The submit button checks One to
     * Three, and the hand-held dialog's save button checks Four.
     */
    private File camPicFileOne, camPicFileTwo, camPicFileThree, camPicFileFour;
    private String phonenumber;
    private String kdxgorderid;
    /**
     * These three values come from the intent extras. They are copied into every request's
     * parameters as they are.
     */
    private String ordertype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_upload_new);
    }

    @Override
    protected void parseBundle() {
        // getStringExtra returns null when the caller left an extra out, and that null is then
        // sent as the parameter value.
        phonenumber = getIntent().getStringExtra("phonenumber");
        kdxgorderid = getIntent().getStringExtra("kdxgorderid");
        ordertype = getIntent().getStringExtra("ordertype");
    }

    @Override
    protected void findView() {
        ll_back=findViewById(R.id.ll_back);
        viewTitleText = (TextView) findViewById(R.id.text_title);
        ivImgOne = (ImageView) findViewById(R.id.iv_img_one);
        tvNameOne = (TextView) findViewById(R.id.tv_name_one);
        ivImgTwo = (ImageView) findViewById(R.id.iv_img_two);
        tvNameTwo = (TextView) findViewById(R.id.tv_name_two);
        // The third image and label are bound to the "five" ids. onClick matches R.id.iv_img_five,
        // so the ids here and in the switch must change together.
        ivImgThree = (ImageView) findViewById(R.id.iv_img_five);
        tvNameThree = (TextView) findViewById(R.id.tv_name_five);
        tvNameSix = (TextView) findViewById(R.id.tv_name_six);
        tvNameSeven = (TextView) findViewById(R.id.tv_name_seven);
        tvNameEight = (TextView) findViewById(R.id.tv_name_eight);
        tvClearPhoto = (TextView) findViewById(R.id.tv_clear_photo);
        tvSubmitPhoto = (TextView) findViewById(R.id.tv_submit_photo);
        tvResetting = (TextView) findViewById(R.id.tv_resetting);
    }

    @Override
    protected void initControl() {
        // One placeholder option set is shared by every ImageLoader preview on this screen,
        // including the one inside the hand-held dialog.
        displayImage = ImageUtil.initDisplayImageOptions(R.drawable.grey_three);
        // The title depends on ordertype. Only "1" and "2" get their own titles; any other value,
        // null included, falls through to the last title.
        if(TextUtils.equals(ordertype,"1")){
            viewTitleText.setText("号码面签业务办理");
        }else if(TextUtils.equals(ordertype,"2")){
            viewTitleText.setText("返档激活业务办理");
        }else{
            viewTitleText.setText("补卡业务办理");
        }
        ll_back.setOnClickListener(this);
        ivImgOne.setOnClickListener(this);
        ivImgTwo.setOnClickListener(this);
        ivImgThree.setOnClickListener(this);
        tvClearPhoto.setOnClickListener(this);
        tvSubmitPhoto.setOnClickListener(this);
        tvResetting.setOnClickListener(this);
    }

    @Override
    protected void refreshViewData() {
        // Only the order id is sent. The response fills the name, ID number and phone prompt
        // labels.
        HashMap<String, String> params = new HashMap<>();
        params.put("kdxgorderid", kdxgorderid);
        getNumberInfo(params);
    }

    /**
     * 获取号码信息
     */
    private void getNumberInfo(HashMap<String, String> params) {
        try {
            // The post is asynchronous. onBefore shows the progress dialog and onAfter hides it,
            // so every request method here keeps that pairing.
            OkHttpClientManager.postAsyn("http://api.example:8081/webapp/KdxgAppController/getNumberInfo.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    // Network errors are only logged here. No toast is shown, and the labels keep
                    // their layout defaults.
                    LogUtil.getLog(e.getMessage());
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo vo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (vo != null) {
                        // On "00" the labels are filled from the parsed object. Any other code
                        // shows the server's own message.
                        if (TextUtils.equals(vo.getCode(), "00")) {
                            tvNameSix.setText(vo.getName());
                            tvNameSeven.setText(vo.getIdCardNum());
                            tvNameEight.setText("1、请确认办理" + vo.getPhoneNumber() + "号码的用户身份信息：");
                        } else {
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        }
                    } else {
                        // parseJSON returned null, meaning the body could not be parsed into
                        // ResultDataVo, so a generic busy toast is shown.
                        ToastUtil.showToast(IDCardUploadNewActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, params);
        } catch (Exception e) {
            // This catch covers only exceptions thrown while the request is being built; failures
            // after sending arrive through onError.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.iv_img_one:
                // The index must be set before the dialog opens, because the picker result is
                // routed by it later.
                imgIndex = 0;
                showTranslateDialog();
                break;
            case R.id.iv_img_two:
                imgIndex = 1;
                showTranslateDialog();
                break;
            case R.id.iv_img_five:
                // 手写签名
                Intent intent = new Intent(this, AutographActivity.class);
                // The signature screen is expected to return its image path in the camPicFilePath
                // extra; the case for 100 in onActivityResult reads it.
                startActivityForResult(intent, 100);
                break;
            case R.id.tv_clear_photo:
                clearData();
                break;
            case R.id.tv_resetting:
                showConfirmDialog();
                break;
            case R.id.tv_submit_photo:
                // Checks run in order: front, back, signature. The first empty slot shows its
                // toast and stops the submit.
                if (camPicFileOne == null) {
                    ToastUtil.showToast(IDCardUploadNewActivity.this, "请上传身份证正面照片");
                    return;
                }
                if (camPicFileTwo == null) {
                    ToastUtil.showToast(IDCardUploadNewActivity.this, "请上传身份证反面照片");
                    return;
                }
                if (camPicFileThree == null) {
                    ToastUtil.showToast(IDCardUploadNewActivity.this, "请上传签名照片");
                    return;
                }
                // The list order matters: checkHeadImgNew passes its elements by index 0 to 3, not
                // by name.
                ArrayList<OkHttpClientManager.Param> paramArrayList = new ArrayList<>();
                paramArrayList.add(new OkHttpClientManager.Param("phonenumber", phonenumber));
                paramArrayList.add(new OkHttpClientManager.Param("kdxgorderid", kdxgorderid));
                // agreementid is always sent as an empty string from this screen.
                paramArrayList.add(new OkHttpClientManager.Param("agreementid",""));
                // The account id comes from the application's cached user info.
                paramArrayList.add(new OkHttpClientManager.Param("accountid",mallApplication.getUserInfoCache().getID()));
                checkHeadImgNew(paramArrayList);
                break;
        }
    }

    /**
     * 初始化 清除照片
     */
    private void clearData() {
        // Restores the hint labels, blanks the three previews and drops all four files, including
        // the hand-held photo. The hand-held dialog's own preview is not touched here.
        tvNameOne.setVisibility(View.VISIBLE);
        tvNameTwo.setVisibility(View.VISIBLE);
        tvNameThree.setVisibility(View.VISIBLE);
        ivImgOne.setImageBitmap(null);
        ivImgTwo.setImageBitmap(null);
        ivImgThree.setImageBitmap(null);
        camPicFileOne = null;
        camPicFileTwo = null;
        camPicFileThree = null;
        camPicFileFour = null;
    }

    /**
     * 第一次提交
     */
    private void checkHeadImgNew(ArrayList<OkHttpClientManager.Param> params) {
        try {
            // Multipart upload. All three files share the field name "myfiles", so only their
            // order tells them apart: front, back, then signature.
            OkHttpClientManager.postAsyn("http://api.example:8081/webapp/KdxgAppController/checkHeadImgNew.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                    ToastUtil.showToast(IDCardUploadNewActivity.this, "服务器异常");
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo vo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (vo != null) {
                        // "00" returns RESULT_OK to the caller with isJump, the order id, code
                        // "00" and the phone number, then finishes.
                        if (TextUtils.equals(vo.getCode(), "00")) {
                            Intent intent = new Intent();
                            intent.putExtra("isJump",true);
                            intent.putExtra("kdxgorderid",kdxgorderid);
                            intent.putExtra("code","00");
                            intent.putExtra("phonenumber",phonenumber);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else if(TextUtils.equals(vo.getCode(), "11")){
                            // 人像比较失败，人工审核流程
                            showInformationDialog();
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        } else if (TextUtils.equals(vo.getCode(), "10")) {
                            // 人像比对失败，显示手持证件照片信息
                            showHoldPhotoDialog();
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        }else {
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadNewActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, new File[]{camPicFileOne, camPicFileTwo, camPicFileThree}, new String[]{"myfiles", "myfiles", "myfiles"}, params.get(0), params.get(1), params.get(2),params.get(3));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 人像比较流程，转人工审核
     */
    private void turnHandSh(HashMap<String, String> params) {
        try {
            // Asks the server to move the order to manual review. It is triggered only from the
            // information dialog's submit button.
            OkHttpClientManager.postAsyn("http://api.example:8081/webapp/KdxgAppController/turnHandSh.do", new OkHttpClientManager.ResultCallback<String>() {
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
                    ResultDataVo vo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (vo != null) {
                        // Here "11" is the success code. The dialog closes and the caller receives
                        // code "11" instead of "00".
                        if (TextUtils.equals(vo.getCode(), "11")) {
                            disMissInformationDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isJump",true);
                            intent.putExtra("kdxgorderid",kdxgorderid);
                            intent.putExtra("code","11");
                            intent.putExtra("phonenumber",phonenumber);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else {
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadNewActivity.this, "服务器繁忙");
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
     * 第二次提交信息
     *
     * @param params 参数
     */
    private void checkHeadImgAgainNew(ArrayList<OkHttpClientManager.Param> params) {
        try {
            // Second submission, made after a "10" reply. Only the hand-held photo is uploaded,
            // together with phone, order id and account id.
            OkHttpClientManager.postAsyn("http://api.example:8081/webapp/KdxgAppController/checkHeadImgAgainNew.do", new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                    ToastUtil.showToast(IDCardUploadNewActivity.this, "服务器异常");
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo vo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (vo != null) {
                        if (TextUtils.equals(vo.getCode(), "00")) {
                            // Every server code handled below first closes the hand-held dialog,
                            // then decides whether to finish, switch dialogs or reopen it.
                            disMissHoldPhotoDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isJump",true);
                            intent.putExtra("kdxgorderid",kdxgorderid);
                            intent.putExtra("code","00");
                            intent.putExtra("phonenumber",phonenumber);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else if(TextUtils.equals(vo.getCode(), "11")) {
                            disMissHoldPhotoDialog();
                            // 人像比较失败，转人工审核流程
                            showInformationDialog();
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        }else if (TextUtils.equals(vo.getCode(), "10")) {
                            disMissHoldPhotoDialog();
                            // 人像比对失败，显示手持证件照片信息
                            holdPhotoDialog.getTvName().setVisibility(View.VISIBLE);
                            holdPhotoDialog.getIvPhoto().setImageBitmap(null);
                            showHoldPhotoDialog();
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        } else {
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadNewActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            }, new File[]{camPicFileFour}, new String[]{"myfiles"}, params.get(0), params.get(1), params.get(2));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置号码信息
     */
    private void resetNumberInfo(HashMap<String, String> params) {
        try {
            // Reset request. On "00" the confirm dialog closes and the caller receives isClose
            // true instead of the upload extras.
            OkHttpClientManager.postAsyn("http://api.example:8081/webapp/KdxgAppController/resetNumberInfo.do", new OkHttpClientManager.ResultCallback<String>() {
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
                    ResultDataVo vo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (vo != null) {
                        if (TextUtils.equals(vo.getCode(), "00")) {
                            disMissConfirmDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isClose",true);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else {
                            ToastUtil.showToast(IDCardUploadNewActivity.this, vo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadNewActivity.this, "服务器繁忙");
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
     * 选择照片
     */
    private void showTranslateDialog() {
        // The dialog is built once. Its listeners read the imgIndex field when clicked, not when
        // created, so the one dialog serves all three slots.
        if (selectPhotoDialog == null) {
            selectPhotoDialog = new SelectPhotoDialog(IDCardUploadNewActivity.this);
            selectPhotoDialog.getBtMakePhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // External storage must be mounted or only a toast is shown. The select dialog
                    // closes in both cases.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        Intent intent = new Intent(IDCardUploadNewActivity.this, CameraActivity.class);
                        // imgIndex picks the fileName and photoType extras for CameraActivity. Any
                        // other index launches it with neither extra.
                        switch (imgIndex) {
                            // 身份证正面照片
                            case 0:
                                intent.putExtra("fileName", "positive");
                                intent.putExtra("photoType", 0);
                                break;
                            // 身份证反面照片
                            case 1:
                                intent.putExtra("fileName", "opposite");
                                intent.putExtra("photoType", 1);
                                break;
                            // 手持证件照片
                            case 2:
                                intent.putExtra("fileName", "hold");
                                intent.putExtra("photoType", 2);
                                break;
                        }
                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    } else {
                        ToastUtil.showToast(IDCardUploadNewActivity.this, "请检查内存卡");
                    }
                    disMissTranslateDialog();
                }
            });
            // This button opens a gallery or document picker rather than the camera, and its
            // result comes back under REQUEST_CODE_PIC.
            selectPhotoDialog.getBtFromCamera().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Intent intent = new Intent();
                        // Below KitKat the picker uses ACTION_GET_CONTENT. From KitKat on it uses
                        // ACTION_OPEN_DOCUMENT with the openable category, and only that path adds
                        // the crop and scale extras.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                        } else {
                            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra("crop", "true");
                            intent.putExtra("scale", "true");
                            intent.putExtra("scaleUpIfNeeded", true);
                        }
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_CODE_PIC);
                    } else {
                        ToastUtil.showToast(IDCardUploadNewActivity.this, "没有SD卡");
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

        // Guard against calling show on a dialog that is already on screen.
        if (!selectPhotoDialog.isShowing()) {
            selectPhotoDialog.show();
        }
    }

    private void disMissTranslateDialog() {
        // The null check covers dismiss calls made before the dialog was ever created.
        if (selectPhotoDialog != null && selectPhotoDialog.isShowing()) {
            selectPhotoDialog.dismiss();
        }
    }

    /**
     * 人像比对失败，转人工审核流程
     */
    private void showInformationDialog() {
        // Built once. The left button switches to the hand-held photo dialog, and the right button
        // asks for manual review. The dialog stays open until turnHandSh gets "11".
        if (informationDialog == null) {
            informationDialog = new InformationDialog(IDCardUploadNewActivity.this);
            informationDialog.getTvClearPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hand-held dialog is shown first and the information dialog is dismissed
                    // second.
                    showHoldPhotoDialog();
                    disMissInformationDialog();
                }
            });
            informationDialog.getTvSubmitPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("kdxgorderid",kdxgorderid);
                    turnHandSh(params);
                }
            });
        }

        if (!informationDialog.isShowing()) {
            informationDialog.show();
        }
    }
    private void disMissInformationDialog() {
        if (informationDialog != null && informationDialog.isShowing()) {
            informationDialog.dismiss();
        }
    }

    /**
     * 显示手持证件照
     */
    private void showHoldPhotoDialog() {
        if (holdPhotoDialog == null) {
            // Not cancelable, so the back key does not close it. Only the close button or a server
            // reply in checkHeadImgAgainNew dismisses it.
            holdPhotoDialog = new HoldPhotoDialog(IDCardUploadNewActivity.this);
            holdPhotoDialog.setCancelable(false);
            holdPhotoDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save needs the hand-held photo. Without it a toast is shown and nothing is
                    // sent.
                    if (camPicFileFour == null) {
                        ToastUtil.showToast(IDCardUploadNewActivity.this, "请上传手持身份证照片");
                        return;
                    }
                    ArrayList<OkHttpClientManager.Param> paramArrayList = new ArrayList<>();
                    paramArrayList.add(new OkHttpClientManager.Param("phonenumber", phonenumber));
                    paramArrayList.add(new OkHttpClientManager.Param("kdxgorderid", kdxgorderid));
                    paramArrayList.add(new OkHttpClientManager.Param("accountid",mallApplication.getUserInfoCache().getID()));
                    checkHeadImgAgainNew(paramArrayList);
                }
            });
            holdPhotoDialog.getIvPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index 2 routes the picked image to camPicFileFour and to this dialog's own
                    // preview.
                    imgIndex = 2;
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
    private void disMissHoldPhotoDialog() {
        if (holdPhotoDialog != null && holdPhotoDialog.isShowing()) {
            holdPhotoDialog.dismiss();
        }
    }

    /**
     * 号码重置
     */
    private void showConfirmDialog() {
        if (confirmDialog == null) {
            // Not cancelable. Save sends the reset request, and the dialog closes only when that
            // request returns "00".
            confirmDialog = new ConfirmDialog(IDCardUploadNewActivity.this);
            confirmDialog.setCancelable(false);
            confirmDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String,String> params = new HashMap<>();
                    params.put("kdxgorderid",kdxgorderid);
                    resetNumberInfo(params);
                }
            });
            confirmDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disMissConfirmDialog();
                }
            });
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }
    private void disMissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed pick returns here, so the current files and previews stay as they
        // were.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PIC:
                //通过相册获得
                Uri uriPic = intent.getData();
                // FileUtil resolves the picked Uri to a path. A null path becomes an empty File
                // name, so the exists check below fails and a toast is shown.
                String path = FileUtil.getPath(getApplicationContext(), uriPic);
                File file = new File(path == null ? "" : path);
                LogUtil.getLog("image path:" + file.getAbsolutePath());
                // The rotation is read before the path is validated, so this call also runs for a
                // missing file.
                int degreePic = ImageUtil.readPictureDegree(file.getPath());
                if (!TextUtils.isEmpty(path) && file.exists()) {
                    switch (imgIndex) {
                        case 0:
                            tvNameOne.setVisibility(View.GONE);
                            // The file is stored before the preview is drawn. If decoding or
                            // rotating throws, the slot still holds the file and only the preview
                            // is missing.
                            camPicFileOne = file;
                            // Only 90 and 180 are rotated here by decoding and rotating a bitmap.
                            // Any other degree, 0 and 270 included, is shown through ImageLoader
                            // as stored.
                            if (degreePic == 90 || degreePic == 180) {
                                try {
                                    Bitmap bitmap = ImageUtil.rotateImageView(degreePic, ImageUtil.decodeFile(file.getAbsolutePath()));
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
                            if (degreePic == 90 || degreePic == 180) {
                                try {
                                    Bitmap bitmap = ImageUtil.rotateImageView(degreePic, ImageUtil.decodeFile(file.getAbsolutePath()));
                                    ivImgTwo.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ImageLoader.getInstance().displayImage("file:///" + file.getAbsolutePath(), ivImgTwo, displayImage);
                            }
                            break;
                        case 2:
                            // holdPhotoDialog exists here, because index 2 is only set from a
                            // click inside that dialog.
                            holdPhotoDialog.getTvName().setVisibility(View.GONE);
                            camPicFileFour = file;
                            if (degreePic == 90 || degreePic == 180) {
                                try {
                                    Bitmap bitmap = ImageUtil.rotateImageView(degreePic, ImageUtil.decodeFile(file.getAbsolutePath()));
                                    holdPhotoDialog.getIvPhoto().setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ImageLoader.getInstance().displayImage("file:///" + file.getAbsolutePath(), holdPhotoDialog.getIvPhoto(), displayImage);
                            }
                            break;
                    }
                } else {
                    ToastUtil.showToast(IDCardUploadNewActivity.this, "该文件不存在");
                }
                break;
            case REQUEST_CODE_CAMERA:
                // Camera results carry the saved file in the "path" extra. The file is passed to
                // compressBitmap as both source and destination with 200, the call's result is
                // logged, and the preview then loads that same path.
                switch (imgIndex) {
                    case 0:
                        tvNameOne.setVisibility(View.GONE);
                        String positivePath = intent.getStringExtra("path");
                        camPicFileOne = new File(positivePath);
                        LogUtil.getLog("image path:" + positivePath);
                        // 压缩图片
                        LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(positivePath, 200, positivePath));
                        ImageLoader.getInstance().displayImage("file:///" + positivePath, ivImgOne, displayImage);
                        break;
                    case 1:
                        tvNameTwo.setVisibility(View.GONE);
                        String oppositePath = intent.getStringExtra("path");
                        camPicFileTwo = new File(oppositePath);
                        LogUtil.getLog("image path:" + oppositePath);
                        LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(oppositePath, 200, oppositePath));
                        ImageLoader.getInstance().displayImage("file:///" + oppositePath, ivImgTwo, displayImage);
                        break;
                    case 2:
                        holdPhotoDialog.getTvName().setVisibility(View.GONE);
                        String holdPath = intent.getStringExtra("path");
                        camPicFileFour = new File(holdPath);
                        LogUtil.getLog("image path:" + holdPath);
                        LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(holdPath, 200, holdPath));
                        ImageLoader.getInstance().displayImage("file:///" + holdPath, holdPhotoDialog.getIvPhoto(), displayImage);
                        break;
                }
                break;
            // Signature result. The path comes from the camPicFilePath extra and fills the third
            // slot and its preview.
            case 100:
                tvNameThree.setVisibility(View.GONE);
                String camPicFilePath = intent.getStringExtra("camPicFilePath");
                camPicFileThree = new File(camPicFilePath);
                ImageLoader.getInstance().displayImage("file:///" + camPicFilePath, ivImgThree, displayImage);
                break;
        }
    }
}
