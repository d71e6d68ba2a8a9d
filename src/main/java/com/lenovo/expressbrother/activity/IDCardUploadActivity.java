/*
 * Collects three ID-card photos and a signature image for an order, shows holder details fetched
 * from the server, uploads the images for checking, and returns the outcome to the calling screen
 * through setResult. Intent extras supply the phone number, order id and order type; the order
 * type picks the title and, for type 2, shows a contract spinner filled from the server. Tapping
 * an image slot stores its index in imgIndex and opens a shared picker dialog. Camera, gallery or
 * signature results return to onActivityResult, which reads imgIndex to choose which File field
 * and ImageView to fill. Submit requires all four files and posts them, and server codes 10 and 11
 * open follow-up dialogs, one of which re-sends a single re-shot hand-held photo. The reset button
 * asks the server to reset the order and then closes the screen.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.adapter.AgreementAdapter;
import com.lenovo.expressbrother.dialog.BigHeadPhotoDialog;
import com.lenovo.expressbrother.dialog.ConfirmDialog;
import com.lenovo.expressbrother.dialog.InformationDialog;
import com.lenovo.expressbrother.dialog.SelectPhotoDialog;
import com.lenovo.expressbrother.util.FileUtil;
import com.lenovo.expressbrother.util.ImageUtil;
import com.lenovo.expressbrother.util.LogUtil;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.vo.AgreementVo;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every request callback here shows the progress dialog in onBefore and hides it in onAfter, and a
 * null parse result shows a server-busy toast. Dialogs are created on first use and then reused,
 * so their listeners are wired only once and read fields such as imgIndex and kdxgorderid when
 * clicked, not when created.
 */
public class IDCardUploadActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private View ll_back;
    private TextView viewTitleText;

    /**
     * ivImgOne to ivImgThree show the front, back and hand-held ID photos. ivImgFour shows the
     * signature and is bound to the layout's iv_img_five view.
     */
    private ImageView ivImgOne, ivImgTwo, ivImgThree, ivImgFour;
    /**
     * tvNameOne to tvNameFour are placeholder labels, hidden once their slot has an image and
     * shown again by clearData. tvNameSix, tvNameSeven and tvNameEight show the name, ID number
     * and phone prompt filled by getNumberInfo.
     */
    private TextView tvNameOne, tvNameTwo, tvNameThree, tvNameFour,
            tvNameSix, tvNameSeven, tvNameEight;
    private TextView tvClearPhoto, tvSubmitPhoto, tvResetting;

    private SelectPhotoDialog selectPhotoDialog;
    private InformationDialog informationDialog;
    private BigHeadPhotoDialog bigHeadPhotoDialog;
    private ConfirmDialog confirmDialog;

    /**
     * camPicFileOne to camPicFileFour form the multipart upload of checkHeadImg. camPicFileFive is
     * the re-shot hand-held photo, which checkHeadImgAgain sends on its own. A null field means
     * that slot is still empty, and the submit and save checks rely on that.
     */
    private File camPicFileOne, camPicFileTwo, camPicFileThree, camPicFileFour, camPicFileFive;
    /**
     * Request code for CameraActivity results. The signature screen uses the literal 100, so 1, 2
     * and 100 must stay distinct for the switch in onActivityResult to route correctly.
     */
    public static final int REQUEST_CODE_CAMERA = 1;
    /**
     * Request code for picking an existing image through the system picker. Its result arrives as
     * a content URI in data.getData().
     */
    public static final int REQUEST_CODE_PIC = 2;
    private DisplayImageOptions displayImage;

    /**
     * Slot chosen by the last tap: 0 front, 1 back, 2 hand-held, 3 the re-shot photo inside
     * bigHeadPhotoDialog. It is written before showTranslateDialog opens and read later in
     * onActivityResult, so a result always lands in whichever slot was tapped last. The signature
     * slot never sets it.
     */
    private int imgIndex;
    /**
     * Copied from intent extras in parseBundle. phonenumber and kdxgorderid are sent with the
     * uploads and echoed in the result intent, and ordertype picks the title branch in
     * initControl.
     */
    private String phonenumber, kdxgorderid, ordertype;

    private LinearLayout llOne;
    private Spinner spDown;
    private AgreementAdapter agreementAdapter;
    /**
     * Backing list for the contract spinner, created only for order type 2. Element 0 is the
     * placeholder entry with an empty id, and server entries are appended after it.
     */
    private ArrayList<AgreementVo> agreementVos;
    /**
     * Contract id sent with every checkHeadImg submit. It stays empty unless the order type is 2
     * and a real contract is selected, and selecting the placeholder sets it back to empty.
     */
    private String agreementid = "";

    /**
     * Only inflates the layout. findView's lookups depend on this content view already being set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card_upload);
    }

    /**
     * A missing extra leaves its field null. For ordertype, null then matches none of the first
     * three branches in initControl and gets the last title.
     */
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
        ivImgOne = (ImageView) findViewById(R.id.iv_img_one);
        tvNameOne = (TextView) findViewById(R.id.tv_name_one);
        ivImgTwo = (ImageView) findViewById(R.id.iv_img_two);
        tvNameTwo = (TextView) findViewById(R.id.tv_name_two);
        ivImgThree = (ImageView) findViewById(R.id.iv_img_three);
        tvNameThree = (TextView) findViewById(R.id.tv_name_three);
        // The fourth image slot and its label use the layout's iv_img_five and tv_name_five ids.
        // That is why onClick handles R.id.iv_img_five as the signature slot.
        ivImgFour = (ImageView) findViewById(R.id.iv_img_five);
        tvNameFour = (TextView) findViewById(R.id.tv_name_five);
        tvNameSix = (TextView) findViewById(R.id.tv_name_six);
        tvNameSeven = (TextView) findViewById(R.id.tv_name_seven);
        tvNameEight = (TextView) findViewById(R.id.tv_name_eight);
        tvClearPhoto = (TextView) findViewById(R.id.tv_clear_photo);
        tvSubmitPhoto = (TextView) findViewById(R.id.tv_submit_photo);
        tvResetting = (TextView) findViewById(R.id.tv_resetting);
        llOne = (LinearLayout) findViewById(R.id.ll_one);
        spDown = (Spinner) findViewById(R.id.sp_down);
    }

    @Override
    protected void initControl() {
        // These options, built with a grey placeholder drawable, are passed to every ImageLoader
        // call in onActivityResult.
        displayImage = ImageUtil.initDisplayImageOptions(R.drawable.grey_three);

        // Order types "1", "2" and "3" each get their own title. Any other value, including null,
        // falls to the final branch.
        if(TextUtils.equals(ordertype,"1")) {
            //号码面签
            viewTitleText.setText("号码面签业务办理");
        }else if(TextUtils.equals(ordertype,"2")) {
            //返档激活
            viewTitleText.setText("返档激活业务办理");
            // Only type 2 shows the contract row, builds the spinner and registers the selection
            // listener. For other types agreementVos and agreementAdapter stay null.
            llOne.setVisibility(View.VISIBLE);
            agreementVos = new ArrayList<>();
            // The placeholder has an empty id, so position 0 in onItemSelected yields agreementid
            // "" until a real contract is chosen.
            AgreementVo agreementVo = new AgreementVo();
            agreementVo.setAGREEMENTID("");
            agreementVo.setAGREEMENT_NAME("请选择合约");
            agreementVos.add(agreementVo);
            agreementAdapter = new AgreementAdapter(this,agreementVos);
            spDown.setAdapter(agreementAdapter);
            // The contract list is requested with the logged-in user's id from the application
            // cache. Its entries are appended after the placeholder when the response arrives.
            HashMap<String, String> params = new HashMap<>();
            params.put("kdxgid",mallApplication.getUserInfoCache().getID());
            getAgreementInfo(params);
            spDown.setOnItemSelectedListener(this);
        }else if (TextUtils.equals(ordertype,"3")) {
            //补卡
            viewTitleText.setText("补卡业务办理");
        }else {
            //激活补卡
            viewTitleText.setText("激活补卡业务办理");
        }

        // The fourth image's clicks reach onClick with R.id.iv_img_five, which opens the signature
        // screen instead of the photo picker.
        ll_back.setOnClickListener(this);
        ivImgOne.setOnClickListener(this);
        ivImgTwo.setOnClickListener(this);
        ivImgThree.setOnClickListener(this);
        ivImgFour.setOnClickListener(this);
        tvClearPhoto.setOnClickListener(this);
        tvSubmitPhoto.setOnClickListener(this);
        tvResetting.setOnClickListener(this);
    }

    @Override
    protected void refreshViewData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("kdxgorderid", kdxgorderid);
        getNumberInfo(params);
    }

    /*
     * 请求网络，获取数据
     */
    private void getNumberInfo(HashMap<String, String> params) {
        // On code "00" the name, ID number and a prompt embedding the returned phone number are
        // shown, and any other code shows the server message. Network errors are only logged, so
        // the labels keep their layout text.
        try {
            OkHttpClientManager.ResultCallback<String> resultCallback = new OkHttpClientManager.ResultCallback<String>() {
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
                            tvNameSix.setText(resultDataVo.getName());
                            tvNameSeven.setText(resultDataVo.getIdCardNum());
                            // The prompt shows the phone number returned by the server, not the
                            // phonenumber extra.
                            tvNameEight.setText("1、请确认办理" + resultDataVo.getPhoneNumber() + "号码的用户身份信息：");
                        } else {
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            };
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/getNumberInfo.do", resultCallback, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Slots 0 to 2 record which slot was tapped before opening the shared picker. The picker's
        // result handler needs imgIndex to know where the image belongs.
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.iv_img_one:
                imgIndex = 0;
                showTranslateDialog();
                break;
            case R.id.iv_img_two:
                imgIndex = 1;
                showTranslateDialog();
                break;
            case R.id.iv_img_three:
                imgIndex = 2;
                showTranslateDialog();
                break;
            case R.id.iv_img_five:
                // The signature slot bypasses both the picker and imgIndex. AutographActivity
                // returns its file path under camPicFilePath with request code 100.
                Intent intent = new Intent(this, AutographActivity.class);
                startActivityForResult(intent, 100);
                break;
            case R.id.tv_clear_photo:
                clearData();
                break;
            case R.id.tv_submit_photo:
                // Files are checked in slot order, so the toast names the first empty slot. For
                // example, with front and back set but hand-held missing, only the hand-held
                // prompt appears and nothing is sent.
                if (camPicFileOne == null) {
                    ToastUtil.showToast(IDCardUploadActivity.this, "请上传身份证正面照片");
                    return;
                }
                if (camPicFileTwo == null) {
                    ToastUtil.showToast(IDCardUploadActivity.this, "请上传身份证反面照片");
                    return;
                }
                if (camPicFileThree == null) {
                    ToastUtil.showToast(IDCardUploadActivity.this, "请上传手持身份证照片");
                    return;
                }
                if (camPicFileFour == null) {
                    ToastUtil.showToast(IDCardUploadActivity.this, "请上传签名照片");
                    return;
                }
                // The order of these params matters because checkHeadImg reads them back by index
                // 0, 1 and 2.
                ArrayList<OkHttpClientManager.Param> params = new ArrayList<>();
                params.add(new OkHttpClientManager.Param("phonenumber", phonenumber));
                params.add(new OkHttpClientManager.Param("kdxgorderid", kdxgorderid));
                // agreementid is empty for order types other than 2, or while the placeholder is
                // selected.
                params.add(new OkHttpClientManager.Param("agreementid", agreementid));

                checkHeadImg(params);
                break;
            case R.id.tv_resetting:
                // This only opens the confirmation. The reset request runs from that dialog's save
                // button.
                showConfirmDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Restores the empty state of the four main slots, with their labels visible again, and also
     * drops camPicFileFive. The photo shown inside bigHeadPhotoDialog, the spinner selection and
     * agreementid are left as they are.
     */
    private void clearData(){
        tvNameOne.setVisibility(View.VISIBLE);
        tvNameTwo.setVisibility(View.VISIBLE);
        tvNameThree.setVisibility(View.VISIBLE);
        tvNameFour.setVisibility(View.VISIBLE);
        ivImgOne.setImageBitmap(null);
        ivImgTwo.setImageBitmap(null);
        ivImgThree.setImageBitmap(null);
        ivImgFour.setImageBitmap(null);
        camPicFileOne = null;
        camPicFileTwo = null;
        camPicFileThree = null;
        camPicFileFour = null;
        camPicFileFive = null;
    }

    private void getAgreementInfo(HashMap<String,String> params){
        // The response code is not checked here, so any parsed body with a non-empty list has its
        // entries appended after the placeholder, and the spinner is refreshed. An empty list
        // leaves only the placeholder.
        OkHttpClientManager.ResultCallback<String> resultCallback = new OkHttpClientManager.ResultCallback<String>() {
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
                // The TypeToken passes the full generic type ResultDataVo<AgreementVo> to the
                // parser, so list items can be typed as AgreementVo.
                ResultDataVo<AgreementVo> resultDataVo = ResultParserUtil.parseJSON(response,new TypeToken<ResultDataVo<AgreementVo>>(){});
                if (resultDataVo != null) {
                    if(resultDataVo.getList().size() > 0) {
                        agreementVos.addAll(resultDataVo.getList());
                        agreementAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.showToast(IDCardUploadActivity.this, "服务器繁忙");
                }
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        };
        OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/getAgreementInfo.do",resultCallback,params);
    }

    /*
     * 请求网络，获取数据
     */
    private void checkHeadImg(ArrayList<OkHttpClientManager.Param> params) {
        try {
            // Unlike the detail requests, a network error here also shows a toast, because this is
            // the user's submit action.
            OkHttpClientManager.ResultCallback<String> resultCallback = new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                    ToastUtil.showToast(IDCardUploadActivity.this, "服务器异常");
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (resultDataVo != null) {
                        // Code "00" finishes with RESULT_OK and carries isJump, the order id, code
                        // "00" and the phone number. Code "11" opens the information dialog and
                        // code "10" opens the re-shoot dialog. Any other code only shows the
                        // server message and leaves every slot filled for another try.
                        if (TextUtils.equals(resultDataVo.getCode(), "00")) {
                            Intent intent = new Intent();
                            intent.putExtra("isJump",true);
                            intent.putExtra("kdxgorderid",kdxgorderid);
                            intent.putExtra("code","00");
                            intent.putExtra("phonenumber",phonenumber);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else if (TextUtils.equals(resultDataVo.getCode(), "11")) {
                            showInformationDialog();
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        } else if (TextUtils.equals(resultDataVo.getCode(), "10")) {
                            showHoldPhotoDialog();
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        } else {
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            };
            // All four files go up as parts named myfiles, followed by phonenumber, kdxgorderid
            // and agreementid. The File and name arrays are paired by index, so changing the slot
            // count means changing both.
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/checkHeadImg.do", resultCallback, new File[]{camPicFileOne, camPicFileTwo, camPicFileThree, camPicFileFour},
                    new String[]{"myfiles", "myfiles", "myfiles","myfiles"}, params.get(0), params.get(1), params.get(2));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 请求网络，获取数据
     */
    private void turnHandSh(HashMap<String, String> params) {
        // Called from the information dialog's submit button. Here code "11" counts as success:
        // the dialog closes and the screen finishes with code "11" in the result instead of "00".
        // Any other code leaves the dialog open and shows the server message.
        try {
            OkHttpClientManager.ResultCallback<String> resultCallback = new OkHttpClientManager.ResultCallback<String>() {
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
                        if (TextUtils.equals(resultDataVo.getCode(), "11")) {
                            disMissInformationDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isJump",true);
                            intent.putExtra("kdxgorderid",kdxgorderid);
                            intent.putExtra("code","11");
                            intent.putExtra("phonenumber",phonenumber);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else {
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            };
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/turnHandSh.do", resultCallback, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 请求网络，获取数据
     */
    private void checkHeadImgAgain(ArrayList<OkHttpClientManager.Param> params) {
        try {
            // Sends only camPicFileFive together with phonenumber and kdxgorderid.
            OkHttpClientManager.ResultCallback<String> resultCallback = new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onBefore() {
                    showDialog();
                }

                @Override
                public void onError(Request request, Exception e) {
                    LogUtil.getLog(e.getMessage());
                    ToastUtil.showToast(IDCardUploadActivity.this, "服务器异常");
                }

                @Override
                public void onResponse(String response) {
                    ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                    if (resultDataVo != null) {
                        // "00" closes the re-shoot dialog and finishes exactly like a first-time
                        // pass. "11" swaps it for the information dialog, and "10" asks for yet
                        // another photo.
                        if (TextUtils.equals(resultDataVo.getCode(), "00")) {
                            disMissHoldPhotoDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isJump",true);
                            intent.putExtra("kdxgorderid",kdxgorderid);
                            intent.putExtra("code","00");
                            intent.putExtra("phonenumber",phonenumber);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else if (TextUtils.equals(resultDataVo.getCode(), "11")) {
                            disMissHoldPhotoDialog();
                            showInformationDialog();
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        } else if (TextUtils.equals(resultDataVo.getCode(), "10")) {
                            disMissHoldPhotoDialog();
                            // Before re-showing, the dialog's image is cleared and its label made
                            // visible again. camPicFileFive is not reset here and keeps the
                            // previous file until a new one is picked.
                            bigHeadPhotoDialog.getTvName().setVisibility(View.VISIBLE);
                            bigHeadPhotoDialog.getIvPhoto().setImageBitmap(null);
                            showHoldPhotoDialog();
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        } else {
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            };
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/checkHeadImgAgain.do", resultCallback, new File[]{camPicFileFive},
                    new String[]{"myfiles"}, params.get(0), params.get(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 请求网络，获取数据
     */
    private void resetNumberInfo(HashMap<String, String> params) {
        try {
            // Runs from the confirmation dialog. On "00" it closes that dialog and finishes with
            // isClose=true, unlike the isJump extras used by the upload paths. Any other code
            // leaves the dialog open with the server message.
            OkHttpClientManager.ResultCallback<String> resultCallback = new OkHttpClientManager.ResultCallback<String>() {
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
                            disMissConfirmDialog();
                            Intent intent = new Intent();
                            intent.putExtra("isClose",true);
                            setResult(RESULT_OK,intent);
                            finish();
                        } else {
                            ToastUtil.showToast(IDCardUploadActivity.this, resultDataVo.getMsg());
                        }
                    } else {
                        ToastUtil.showToast(IDCardUploadActivity.this, "服务器繁忙");
                    }
                }

                @Override
                public void onAfter() {
                    disMissDialog();
                }
            };
            OkHttpClientManager.postAsyn("http://api.example:8081/xjwt_webapp/KdxgAppController/resetNumberInfo.do", resultCallback, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //底部弹出框
    private void showTranslateDialog() {
        // Built once, and its three button listeners read imgIndex only when tapped. That lets one
        // dialog serve all four photo slots, including slot 3 opened from bigHeadPhotoDialog.
        if (selectPhotoDialog == null) {
            selectPhotoDialog = new SelectPhotoDialog(IDCardUploadActivity.this);

            selectPhotoDialog.getBtMakePhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shooting needs mounted external storage, otherwise only a toast shows. The
                    // dialog closes in either case.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        Intent intent = new Intent(IDCardUploadActivity.this, CameraActivity.class);
                        // fileName and photoType tell CameraActivity which slot is being shot,
                        // with photoType equal to imgIndex. For example, slot 2 sends fileName
                        // "hold" and photoType 2. The image path comes back in the "path" extra.
                        switch (imgIndex) {
                            case 0:
                                intent.putExtra("fileName", "positive");
                                intent.putExtra("photoType", imgIndex);
                                break;
                            case 1:
                                intent.putExtra("fileName", "opposite");
                                intent.putExtra("photoType", imgIndex);
                                break;
                            case 2:
                                intent.putExtra("fileName", "hold");
                                intent.putExtra("photoType", imgIndex);
                                break;
                            case 3:
                                intent.putExtra("fileName", "bigHead");
                                intent.putExtra("photoType", imgIndex);
                                break;
                            default:
                                break;
                        }
                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    } else {
                        ToastUtil.showToast(IDCardUploadActivity.this, "请检查内存卡");
                    }
                    disMissTranslateDialog();
                }
            });
            // This button picks an existing image instead of shooting one, and its result is
            // handled under REQUEST_CODE_PIC.
            selectPhotoDialog.getBtFromCamera().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String storageState = Environment.getExternalStorageState();
                    if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                        Intent intent = new Intent();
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
                        ToastUtil.showToast(IDCardUploadActivity.this, "没有SD卡");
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
        // The isShowing guard stops a repeated tap from calling show on a dialog that is already
        // visible.
        if (!selectPhotoDialog.isShowing()) {
            selectPhotoDialog.show();
        }
    }

    //隐藏底部弹出框
    private void disMissTranslateDialog() {
        // The null check lets this helper run before the dialog was ever created, for example from
        // any path that dismisses defensively.
        if (selectPhotoDialog != null && selectPhotoDialog.isShowing()) {
            selectPhotoDialog.dismiss();
        }
    }

    //弹出提示框
    private void showInformationDialog() {
        // Shown after code "11". Its clear button switches to the re-shoot dialog, and its submit
        // button posts turnHandSh for the order, leaving the dismissal to that request's success
        // branch.
        if (informationDialog == null) {
            informationDialog = new InformationDialog(IDCardUploadActivity.this);
            informationDialog.getTvClearPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHoldPhotoDialog();
                    disMissInformationDialog();
                }
            });
            informationDialog.getTvSubmitPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

    //隐藏提示框
    private void disMissInformationDialog() {
        if (informationDialog != null && informationDialog.isShowing()) {
            informationDialog.dismiss();
        }
    }

    //打开本地或拍照
    private void showHoldPhotoDialog() {
        // Non-cancelable, so it closes only through its close button or a re-check response.
        // Tapping its photo sets imgIndex to 3 before the shared picker opens, which routes the
        // result into this dialog's image view and camPicFileFive.
        if (bigHeadPhotoDialog == null) {
            bigHeadPhotoDialog = new BigHeadPhotoDialog(IDCardUploadActivity.this);
            bigHeadPhotoDialog.setCancelable(false);
            bigHeadPhotoDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save requires the re-shot photo and does nothing but toast while
                    // camPicFileFive is null.
                    if (camPicFileFive == null) {
                        ToastUtil.showToast(IDCardUploadActivity.this, "请上传手持身份证照片");
                        return;
                    }
                    // checkHeadImgAgain reads these back by index, with phonenumber at 0 and
                    // kdxgorderid at 1.
                    ArrayList<OkHttpClientManager.Param> params = new ArrayList<>();
                    params.add(new OkHttpClientManager.Param("phonenumber", phonenumber));
                    params.add(new OkHttpClientManager.Param("kdxgorderid", kdxgorderid));

                    checkHeadImgAgain(params);
                }
            });
            bigHeadPhotoDialog.getIvPhoto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgIndex = 3;
                    showTranslateDialog();
                }
            });
            bigHeadPhotoDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disMissHoldPhotoDialog();
                }
            });
        }
        if (!bigHeadPhotoDialog.isShowing()) {
            bigHeadPhotoDialog.show();
        }
    }

    //关闭打开本地或拍照
    private void disMissHoldPhotoDialog() {
        if (bigHeadPhotoDialog != null && bigHeadPhotoDialog.isShowing()) {
            bigHeadPhotoDialog.dismiss();
        }
    }

    //打开确认弹出框
    private void showConfirmDialog() {
        // Non-cancelable confirmation for resetting the order. Save posts resetNumberInfo and
        // close only dismisses.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(IDCardUploadActivity.this);
            confirmDialog.setCancelable(false);
            confirmDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("kdxgorderid", kdxgorderid);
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

    //关闭确认弹出框
    private void disMissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results return before data is read. The cases below read extras from data
        // without a null check.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Signature result: the path is wrapped in camPicFileFour and displayed in the fourth
            // slot.
            case 100:
                // 签名页面返回
                tvNameFour.setVisibility(View.GONE);
                String autographPath = data.getStringExtra("camPicFilePath");
                camPicFileFour = new File(autographPath);
                // The absolute path is prefixed with a file URI scheme so ImageLoader can load it
                // as a local file.
                ImageLoader.getInstance().displayImage("file:///" + autographPath, ivImgFour, displayImage);
                break;
            // Camera results are routed by imgIndex, the slot tapped before the picker opened.
            case REQUEST_CODE_CAMERA:
                switch (imgIndex) {
                    case 0:
                        tvNameOne.setVisibility(View.GONE);
                        String imagePathOne = data.getStringExtra("path");
                        camPicFileOne = new File(imagePathOne);
                        LogUtil.getLog("image path:" + imagePathOne);
                        // ImageUtil.compressBitmap receives the same path as source and target.
                        // Its return value is only logged, and the slot's File already points at
                        // that path.
                        LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(imagePathOne, 200, imagePathOne));
                        ImageLoader.getInstance().displayImage("file:///" + imagePathOne, ivImgOne, displayImage);

                        break;
                    case 1:
                        tvNameTwo.setVisibility(View.GONE);
                        String imagePathTwo = data.getStringExtra("path");
                        camPicFileTwo = new File(imagePathTwo);
                        LogUtil.getLog("image path:" + imagePathTwo);
                        LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(imagePathTwo, 200, imagePathTwo));
                        ImageLoader.getInstance().displayImage("file:///" + imagePathTwo, ivImgTwo, displayImage);

                        break;
                    case 2:
                        tvNameThree.setVisibility(View.GONE);
                        String imagePathThree = data.getStringExtra("path");
                        camPicFileThree = new File(imagePathThree);
                        LogUtil.getLog("image path:" + imagePathThree);
                        LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(imagePathThree, 200, imagePathThree));
                        ImageLoader.getInstance().displayImage("file:///" + imagePathThree, ivImgThree, displayImage);

                        break;
                    case 3:
                        // Case 3 uses bigHeadPhotoDialog without a null check. imgIndex only
                        // becomes 3 from that dialog's photo click, so the dialog already exists.
                        bigHeadPhotoDialog.getTvName().setVisibility(View.GONE);
                        String imagePathFive = data.getStringExtra("path");
                        camPicFileFive = new File(imagePathFive);
                        LogUtil.getLog("image path:" + imagePathFive);
                        LogUtil.getLog("图片压缩结果:" + ImageUtil.compressBitmap(imagePathFive, 200, imagePathFive));
                        ImageLoader.getInstance().displayImage("file:///" + imagePathFive, bigHeadPhotoDialog.getIvPhoto(),
                                displayImage);

                        break;
                    default:
                        break;
                }
                break;
            case REQUEST_CODE_PIC:
                // FileUtil resolves the picked content URI to a file path. An empty result stops
                // here with a file-not-found toast.
                Uri uri = data.getData();
                String path = FileUtil.getPath(getApplicationContext(), uri);
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.showToast(this,"该文件不存在");
                    break;
                }
                File photoFile = new File(path);
                LogUtil.getLog("image path:" + photoFile.getAbsolutePath());
                // The orientation read from the file decides how it is shown. For 90 or 180 the
                // bitmap is decoded and rotated in memory, and any other value, such as 0, goes
                // through ImageLoader. Only the on-screen image is rotated, and the slot keeps the
                // original file.
                int degree = ImageUtil.readPictureDegree(photoFile.getPath());
                // The existence check catches paths that resolve but point to no file. The
                // repeated empty-path check cannot fail here because of the break above.
                if(!TextUtils.isEmpty(path) && photoFile.exists()) {
                    switch (imgIndex) {
                        case 0:
                            tvNameOne.setVisibility(View.GONE);
                            // Gallery picks are stored as the user's own file, without the
                            // compression step the camera branch runs.
                            camPicFileOne = photoFile;
                            if(degree == 90 || degree == 180){
                                try {
                                    Bitmap concludeBitmap = ImageUtil.rotateImageView(degree, ImageUtil.decodeFile(photoFile.getAbsolutePath()));
                                    ivImgOne.setImageBitmap(concludeBitmap);
                                }catch (Exception e){
                                    // A decode or rotate failure is only printed. The slot's file
                                    // stays set while the view keeps whatever it showed before.
                                    e.printStackTrace();
                                }
                            }else {
                                ImageLoader.getInstance().displayImage("file:///" + photoFile.getAbsolutePath(), ivImgOne, displayImage);
                            }
                            break;
                        case 1:
                            tvNameTwo.setVisibility(View.GONE);
                            camPicFileTwo = photoFile;
                            if(degree == 90 || degree == 180){
                                try {
                                    Bitmap concludeBitmap = ImageUtil.rotateImageView(degree, ImageUtil.decodeFile(photoFile.getAbsolutePath()));
                                    ivImgTwo.setImageBitmap(concludeBitmap);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else {
                                ImageLoader.getInstance().displayImage("file:///" + photoFile.getAbsolutePath(), ivImgTwo, displayImage);
                            }
                            break;
                        case 2:
                            tvNameThree.setVisibility(View.GONE);
                            camPicFileThree = photoFile;
                            if(degree == 90 || degree == 180){
                                try {
                                    Bitmap concludeBitmap = ImageUtil.rotateImageView(degree, ImageUtil.decodeFile(photoFile.getAbsolutePath()));
                                    ivImgThree.setImageBitmap(concludeBitmap);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else {
                                ImageLoader.getInstance().displayImage("file:///" + photoFile.getAbsolutePath(), ivImgThree, displayImage);
                            }
                            break;
                        case 3:
                            // As in the camera branch, imgIndex 3 is only reachable from
                            // bigHeadPhotoDialog, so the dialog exists here.
                            bigHeadPhotoDialog.getTvName().setVisibility(View.GONE);
                            camPicFileFive = photoFile;
                            if(degree == 90 || degree == 180){
                                try {
                                    Bitmap concludeBitmap = ImageUtil.rotateImageView(degree, ImageUtil.decodeFile(photoFile.getAbsolutePath()));
                                    bigHeadPhotoDialog.getIvPhoto().setImageBitmap(concludeBitmap);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }else {
                                ImageLoader.getInstance().displayImage("file:///" + photoFile.getAbsolutePath(),
                                        bigHeadPhotoDialog.getIvPhoto(), displayImage);
                            }
                            break;
                        default:
                            break;
                    }
                }else{
                    ToastUtil.showToast(this,"该文件不存在");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes agreementVos directly, which is valid because the adapter was built on
        // that same list. Position 0 yields the placeholder's empty id.
        agreementid = agreementVos.get(position).getAGREEMENTID();
    }

    /**
     * Nothing selected leaves agreementid at its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
