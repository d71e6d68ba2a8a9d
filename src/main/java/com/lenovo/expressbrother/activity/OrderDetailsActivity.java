/*
 * Shows one order passed in through the launching Intent, masks the customer's name and phones,
 * and lets the user call the contact, open a navigation app toward the order's coordinates, or act
 * on the order through four dialogs. orderVo must be set by parseBundle before findView or any
 * click handler runs, since each of them reads it. Each dialog is built lazily on first use, kept
 * in its field and reused, and its dismiss listener wipes its inputs so the next showing starts
 * empty. A save button builds a sorted, signed parameter map and posts it; response code "0000"
 * returns RESULT_OK and finishes the activity, otherwise a toast shows the error.
 */
package com.lenovo.expressbrother.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.dialog.ChangeOrderDialog;
import com.lenovo.expressbrother.dialog.OpenMapDialog;
import com.lenovo.expressbrother.dialog.RemarksDialog;
import com.lenovo.expressbrother.dialog.RetreatOrderDialog;
import com.lenovo.expressbrother.dialog.StatementDialog;
import com.lenovo.expressbrother.util.AppUtil;
import com.lenovo.expressbrother.util.MapUtil;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.vo.OrderVo;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.squareup.okhttp.Request;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;

/**
 * 订单详情
 */

public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener {

    private OpenMapDialog openMapDialog;// 打开地图Dialog
    private ChangeOrderDialog changeOrderDialog;// 改单Dialog
    private RetreatOrderDialog retreatOrderDialog;// 退单Dialog
    private RemarksDialog remarksDialog;// 批注Dialog
    private StatementDialog statementDialog;// 销单Dialog
    private OrderVo orderVo;// 订单对象
    /**
     * Set by the return dialog's radio group to "1" through "5", null until the first pick and
     * reset to "" whenever that dialog closes; the save handler refuses to send while it is empty.
     */
    private String reason;// 退单原因
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both sites
     * must use this same constant to pair the request with its answer.
     */
    private static final int CALL_PHONE_STATE = 100;// 处理是否打开打电话允许

    /**
     * Only inflates the layout; reading the extras and binding views are left to the overridden
     * hooks parseBundle, findView and initControl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
    }

    /**
     * 解析上个页面传来的数据
     */
    @Override
    protected void parseBundle() {
        // Reads the order stored as a Serializable extra under the key "orderVo"; every other
        // method reads orderVo without a null check, so the launching Intent must carry this
        // extra.
        orderVo = (OrderVo) getIntent().getSerializableExtra("orderVo");
    }

    /**
     * 加载视图式，还没有填充数据
     */
    @Override
    protected void findView() {
        ((TextView) findViewById(R.id.text_title)).setText("订单详情");
        ((TextView) findViewById(R.id.tv_order_num)).setText(orderVo.getOrderNum());
        // Maps the type code to a string resource; a code outside "01" to "08" sets nothing here,
        // so the type label keeps whatever text the layout gives it.
        if (TextUtils.equals(orderVo.getOrderType(), "01")) {
            ((TextView) findViewById(R.id.tv_order_type)).setText(getString(R.string.mine_order_adapter_nine));
        } else if (TextUtils.equals(orderVo.getOrderType(), "02")) {
            ((TextView) findViewById(R.id.tv_order_type)).setText(getString(R.string.mine_order_adapter_ten));
        } else if (TextUtils.equals(orderVo.getOrderType(), "03")) {
            ((TextView) findViewById(R.id.tv_order_type)).setText(getString(R.string.mine_order_adapter_eleven));
        } else if (TextUtils.equals(orderVo.getOrderType(), "04")) {
            ((TextView) findViewById(R.id.tv_order_type)).setText(getString(R.string.mine_order_adapter_twelve));
        } else if (TextUtils.equals(orderVo.getOrderType(), "05")) {
            ((TextView) findViewById(R.id.tv_order_type)).setText(getString(R.string.mine_order_adapter_thirteen));
        } else if (TextUtils.equals(orderVo.getOrderType(), "06")) {
            ((TextView) findViewById(R.id.tv_order_type)).setText(getString(R.string.mine_order_adapter_fourteen));
        } else if (TextUtils.equals(orderVo.getOrderType(), "07")) {
            ((TextView) findViewById(R.id.tv_order_type)).setText(getString(R.string.mine_order_adapter_fifteen));
        } else if (TextUtils.equals(orderVo.getOrderType(), "08")) {
            ((TextView) findViewById(R.id.tv_order_type)).setText(getString(R.string.mine_order_adapter_sixteen));
        }
        ((TextView) findViewById(R.id.tv_custor_name)).setText(ToolUtil.toConceal(orderVo.getCustorName().length() - 2, orderVo.getCustorName()));// 客户姓名（中间字符用*号替代）
        ((TextView) findViewById(R.id.tv_handle_phone)).setText(ToolUtil.toConceal(4, orderVo.getHandlePhone()));// 机主电话（中间字符用*号替代）
        ((TextView) findViewById(R.id.tv_contact_phone)).setText(ToolUtil.toConceal(4, orderVo.getContactPhone()));// 联系电话（中间字符用*号替代）
        ((TextView) findViewById(R.id.tv_contact_addr)).setText(orderVo.getContactAddr());// 收货地址
    }

    /**
     * 加载视图完成后，初始化控件，
     */
    @Override
    protected void initControl() {
        // Every clickable control routes to this activity's onClick, which dispatches on the view
        // id.
        findViewById(R.id.ll_back).setOnClickListener(this);// 返回
        findViewById(R.id.ll_order_call_phone).setOnClickListener(this);// 电话
        findViewById(R.id.ll_order_position).setOnClickListener(this);// 位置
        findViewById(R.id.tv_change_order).setOnClickListener(this);// 改单
        findViewById(R.id.tv_retreat_order).setOnClickListener(this);// 退单
        findViewById(R.id.tv_retain_order).setOnClickListener(this);// 批注
        findViewById(R.id.tv_statement_order).setOnClickListener(this);// 消单
    }

    /**
     * 填充数据
     */
    @Override
    protected void refreshViewData() {

    }

    /**
     * 点击事件监听
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; an id not listed here is ignored.
        switch (view.getId()) {
            case R.id.ll_back:// 返回
                // Returns RESULT_OK before finishing so the caller learns to refresh, the same
                // result the back key sets in onKeyDown.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.ll_order_call_phone:// 拨打电话
                // From Android M on, CALL_PHONE is a runtime permission, so the call starts here
                // only if it is already granted; otherwise it is requested and the call is started
                // in onRequestPermissionsResult. Below M the permission comes with installation,
                // so the call starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // ACTION_CALL places the call at once instead of opening the dialer, and
                        // it uses the unmasked number from orderVo, not the starred text shown on
                        // screen.
                        Uri data = Uri.parse("tel:" + orderVo.getContactPhone());
                        intent.setData(data);
                        startActivity(intent);
                    } else {
                        // The answer arrives asynchronously in onRequestPermissionsResult under
                        // CALL_PHONE_STATE; nothing more happens on this tap.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_STATE);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    Uri data = Uri.parse("tel:" + orderVo.getContactPhone());
                    intent.setData(data);
                    startActivity(intent);
                }
                break;
            case R.id.ll_order_position:// 跳转到APP地图
                showOpenMapDialog();
                break;
            case R.id.tv_change_order:// 改单
                showChangeOrderDialog();
                break;
            case R.id.tv_retain_order:// 批注
                showRemarksDialog();
                break;
            case R.id.tv_retreat_order:// 退单
                showRetreatOrderDialog();
                break;
            case R.id.tv_statement_order:// 申销
                // Order types "01" to "04" are closed out through a web page opened in
                // WebViewActivity, each type with its own page and the order number and owner
                // phone appended as query parameters.
                if (TextUtils.equals(orderVo.getOrderType(), "01")) {
                    Intent intent = new Intent(OrderDetailsActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "http://shop.orderhost.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOne.jsp?orderNum="+ orderVo .getOrderNum()+"&phoneNumber="+orderVo.getHandlePhone());
                    startActivity(intent);
                } else if (TextUtils.equals(orderVo.getOrderType(), "02")) {
                    Intent intent = new Intent(OrderDetailsActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "http://shop.orderhost.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneBk.jsp?orderNum="+ orderVo.getOrderNum() +"&phoneNumber="+orderVo.getHandlePhone());
                    startActivity(intent);
                } else if (TextUtils.equals(orderVo.getOrderType(), "03")) {
                    Intent intent = new Intent(OrderDetailsActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "http://shop.orderhost.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneBkjh.jsp?orderNum="+ orderVo.getOrderNum() +"&phoneNumber="+orderVo.getHandlePhone());
                    startActivity(intent);
                } else if (TextUtils.equals(orderVo.getOrderType(), "04")) {
                    Intent intent = new Intent(OrderDetailsActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "http://shop.orderhost.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneFd.jsp?orderNum="+ orderVo.getOrderNum() +"&phoneNumber="+orderVo.getHandlePhone());
                    startActivity(intent);
                }else {
                    // Every other type, including any code findView has no label for, goes through
                    // the statement dialog and the finishOrder request.
                    showStatementDialog();
                }
                break;
        }
    }

    /**
     * 权限申请验证方式回调
     *
     * @param requestCode  //申请验证码
     * @param permissions  //相应权限
     * @param grantResults //授予权限状态
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result to the superclass first, then handles only the request made with
        // CALL_PHONE_STATE.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CALL_PHONE_STATE) {
            // grantResults can be empty, so its length is checked before the first entry is read;
            // anything other than a granted first entry ends in the toast asking the user to
            // enable the permission by hand.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + orderVo.getContactPhone());
                intent.setData(data);
                // Checks the permission once more just before startActivity and returns without
                // calling if it is not held.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(intent);
            } else {
                ToastUtil.showToast(this, "拨打电话权限失败，请手动开启");
            }
        }
    }

    /**
     * 显示打开地图Dialog
     */
    private void showOpenMapDialog() {
        // Built once: install labels and click listeners are set only at creation, so an app
        // installed or removed while this activity lives keeps its old label until the activity is
        // recreated.
        if (openMapDialog == null) {
            openMapDialog = new OpenMapDialog(this);
            // 判断百度地图是否安装
            if (!AppUtil.isAppInstalled(this, "com.baidu.BaiduMap")) {
                openMapDialog.getTvBaiduMap().setText("百度地图(未安装)");
            } else {
                openMapDialog.getTvBaiduMap().setText("百度地图");
            }

            // 判断高德地图是否安装
            if (!AppUtil.isAppInstalled(this, "com.autonavi.minimap")) {
                openMapDialog.getTvAutonaviMap().setText("高德地图(未安装)");
            } else {
                openMapDialog.getTvAutonaviMap().setText("高德地图");
            }

            // 判断腾讯地图是否安装
            if (!AppUtil.isAppInstalled(this, "com.tencent.map")) {
                openMapDialog.getTvTencentMap().setText("腾讯地图(未安装)");
            } else {
                openMapDialog.getTvTencentMap().setText("腾讯地图");
            }

            // Each row calls its select method, which dismisses this dialog only after the target
            // app has been started.
            openMapDialog.getTvBaiduMap().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectBaidu();
                }
            });
            openMapDialog.getTvAutonaviMap().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAutonavi();
                }
            });
            openMapDialog.getTvTencentMap().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTencent();
                }
            });
            // Does nothing on dismiss, because this dialog has no inputs to reset, unlike the
            // other dialogs here.
            openMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
        }
        // Guards against showing the same dialog twice when its button is tapped again while it is
        // already open; each show method here does the same.
        if (!openMapDialog.isShowing()) {
            openMapDialog.show();
        }
    }

    /**
     * 调起高德地图导航功能
     */
    private void selectAutonavi() {
        if (AppUtil.isInstalled(this, "com.autonavi.minimap")) {
            try {
                // Coordinates are held as strings; Double.parseDouble throws on null or
                // non-numeric text, which the catch below turns into the launch-failed toast.
                // MapUtil.bdToGaoDe converts the point, and index 0 is read as latitude and index
                // 1 as longitude in the URI.
                double[] gaodeLatLng = MapUtil.bdToGaoDe(Double.parseDouble(orderVo.getLat()), Double.parseDouble(orderVo.getLng()));
                // Builds a route-plan URI with the converted point as destination and the
                // URI-encoded contact address as its display name.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("amapuri://route/plan/?sid=BGVIS1&did=BGVIS2&dlat=" + gaodeLatLng[0] +
                                "&dlon=" + gaodeLatLng[1] + "&dname=" + Uri.encode(orderVo.getContactAddr()) + "&dev=0&t=1"));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // setPackage pins the intent to this one app, so no chooser appears and no other
                // handler receives the URI.
                intent.setPackage("com.autonavi.minimap");
                intent.setAction(Intent.ACTION_VIEW);
                // setFlags replaces any flags set earlier; NEW_TASK launches the map app in a task
                // of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Reached only after startActivity returned, so on an exception the dialog stays
                // open and the user can pick another app.
                disMissOpenMapDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(OrderDetailsActivity.this, "启动地图失败");
            }
        } else {
            ToastUtil.showToast(OrderDetailsActivity.this, "您还没有安装高德地图APP");
        }
    }

    /**
     * 调起百度地图驾车路线规划
     */
    private void selectBaidu() {
        if (AppUtil.isInstalled(this, "com.baidu.BaiduMap")) {
            try {
                // This app receives the stored lat and lng strings as they are, each URI-encoded,
                // with no MapUtil conversion; Intent.parseUri with flags 0 reads the intent URI,
                // whose fragment names the scheme and package, into an explicit Intent.
                Intent intent = Intent.parseUri("intent://map/direction?" + "destination=latlng:" + Uri.encode(orderVo.getLat()) + "," + Uri.encode(orderVo.getLng()) + "|name:" + Uri.encode(orderVo.getContactAddr()) +        //终点
                        "&mode=driving" + "&referer=Autohome|GasStation#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end", 0);
                startActivity(intent); //启动调用
                disMissOpenMapDialog();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                ToastUtil.showToast(OrderDetailsActivity.this, "启动地图失败");
            }
        } else {
            ToastUtil.showToast(OrderDetailsActivity.this, "您还没有安装百度地图APP");
        }
    }

    /**
     * 调起腾讯地图导航功能
     */
    private void selectTencent() {
        if (AppUtil.isInstalled(this, "com.tencent.map")) {
            try {
                // Uses the same conversion as selectAutonavi; tocoord takes latitude then
                // longitude, comma-separated, and the destination name is the URI-encoded address.
                double[] gaodeLatLng = MapUtil.bdToGaoDe(Double.parseDouble(orderVo.getLat()), Double.parseDouble(orderVo.getLng()));
                /**
                 * type=drive 驾车（driving） type=bus|coach(公交)  type=walk(走路)
                 */
                Intent intent = Intent.parseUri("qqmap://map/routeplan?" +
                        "type=drive" +
                        "&to=" + Uri.encode(orderVo.getContactAddr()) +
                        "&tocoord=" + gaodeLatLng[0] + "," + gaodeLatLng[1] +
                        "&policy=1" +
                        "&referer=" + getResources().getString(R.string.app_name), 0);
                startActivity(intent);
                disMissOpenMapDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(OrderDetailsActivity.this, "启动地图失败");
            }

        } else {
            ToastUtil.showToast(OrderDetailsActivity.this, "您还没有安装腾讯地图APP");
        }
    }

    // 销毁地图Dialog
    private void disMissOpenMapDialog() {
        // Does nothing when the dialog was never built or is already hidden, so callers need no
        // checks of their own.
        if (openMapDialog != null && openMapDialog.isShowing()) {
            openMapDialog.dismiss();
        }
    }

    /**
     * 显示改单Dialog
     */
    private void showChangeOrderDialog() {
        if (changeOrderDialog == null) {
            changeOrderDialog = new ChangeOrderDialog(this);
            changeOrderDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A reassignment needs a target phone: the trimmed field must be non-empty,
                    // and no other format check is made before sending.
                    if (TextUtils.isEmpty(changeOrderDialog.getEtPhone().getText().toString().trim())) {
                        ToastUtil.showToast(OrderDetailsActivity.this, "手机号不能为空");
                        return;
                    }

                    // Fields go into the map from ToolUtil.getSortedMaps, whose keys stay sorted;
                    // the reason is fixed at "1" for every reassignment.
                    SortedMap<String, String> sortedMaps = ToolUtil.getSortedMaps();
                    sortedMaps.put("reason", "1");// 改单原因
                    sortedMaps.put("orderNum", orderVo.getOrderNum());// 订单编号
                    sortedMaps.put("targetUserPhone", changeOrderDialog.getEtPhone().getText().toString().trim());// 工号
                    sortedMaps.put("remark", changeOrderDialog.getEtRemark().getText().toString().trim());// 说明
                    // sign is put after every other field so ToolUtil.getSign sees them all but no
                    // sign entry of its own; a field added after this line would be left out of
                    // the signature.
                    sortedMaps.put("sign", ToolUtil.getSign(sortedMaps));
                    transferOrderStart(sortedMaps);
                }
            });
            changeOrderDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disMissChangeOrderDialog();
                }
            });
            // Clears both inputs whenever the dialog closes, including after a successful save, so
            // the next showing starts empty.
            changeOrderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    changeOrderDialog.getEtPhone().setText("");
                    changeOrderDialog.getEtRemark().setText("");
                }
            });
        }
        if (!changeOrderDialog.isShowing()) {
            changeOrderDialog.show();
        }
    }

    /**
     * 转单
     *
     * @param sortedMap
     */
    private void transferOrderStart(SortedMap<String, String> sortedMap) {
        // Posts the signed map asynchronously; onBefore shows the inherited loading indicator and
        // onAfter hides it.
        OkHttpClientManager.postAsyn("http://orderhost.example/ability/grabOrderController/transferOrderStart", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onResponse(String result) {
                // A null parse result, meaning the body could not be read as ResultDataVo, gets
                // the same generic server-error toast as a transport failure in onError.
                ResultDataVo resultDataVo = ResultParserUtil.parseJSON(result, ResultDataVo.class);
                if (resultDataVo != null) {
                    // Only code "0000" counts as success: the dialog closes, RESULT_OK tells the
                    // caller to refresh, and this screen finishes. Any other code leaves the
                    // dialog open with its inputs and shows the server's message.
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        disMissChangeOrderDialog();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showToast(OrderDetailsActivity.this, resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(OrderDetailsActivity.this, "服务器异常");
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(OrderDetailsActivity.this, "服务器异常");
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    /**
     * 销毁改单Dialog
     */
    private void disMissChangeOrderDialog() {
        if (changeOrderDialog != null && changeOrderDialog.isShowing()) {
            changeOrderDialog.dismiss();
        }
    }

    /**
     * 显示退单Dialog
     */
    private void showRetreatOrderDialog() {
        if (retreatOrderDialog == null) {
            retreatOrderDialog = new RetreatOrderDialog(this);
            retreatOrderDialog.getRgRetreat().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup rg, int checkid) {
                    // Maps each radio button to a reason from "1" to "5"; an unlisted id leaves
                    // reason unchanged, and so does the -1 that clearCheck delivers.
                    switch (checkid) {
                        case R.id.rb_dialog_one:
                            reason = "1";
                            break;
                        case R.id.rb_dialog_two:
                            reason = "2";
                            break;
                        case R.id.rb_dialog_three:
                            reason = "3";
                            break;
                        case R.id.rb_dialog_four:
                            reason = "4";
                            break;
                        case R.id.rb_dialog_five:
                            reason = "5";
                            break;
                    }
                }
            });
            retreatOrderDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // TextUtils.isEmpty treats the initial null and the "" left by an earlier
                    // dismiss alike, so a reason must be picked on every showing.
                    if (TextUtils.isEmpty(reason)) {
                        ToastUtil.showToast(OrderDetailsActivity.this, "退单原因不能为空");
                        return;
                    }

                    SortedMap<String, String> sortedMaps = ToolUtil.getSortedMaps();
                    sortedMaps.put("reason", reason);// 退单原因
                    sortedMaps.put("orderNum", orderVo.getOrderNum());// 订单编号
                    sortedMaps.put("remark", retreatOrderDialog.getEtRemark().getText().toString().trim());// 说明
                    // Signed last, as in the reassignment dialog, so the signature covers reason,
                    // orderNum and remark.
                    sortedMaps.put("sign", ToolUtil.getSign(sortedMaps));
                    chargebackOrderStart(sortedMaps);
                }
            });
            retreatOrderDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disMissRetreatOrderDialog();
                }
            });
            retreatOrderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // clearCheck fires the checked-change listener with -1, which matches no case,
                    // so reason is cleared on the next line instead.
                    retreatOrderDialog.getRgRetreat().clearCheck();
                    reason = "";
                    retreatOrderDialog.getEtRemark().setText("");
                }
            });
        }
        if (!retreatOrderDialog.isShowing()) {
            retreatOrderDialog.show();
        }
    }

    /**
     * 退单
     *
     * @param sortedMap
     */
    private void chargebackOrderStart(SortedMap<String, String> sortedMap) {
        // Same request flow and response handling as transferOrderStart, posted to the return
        // endpoint; success finishes this screen with RESULT_OK.
        OkHttpClientManager.postAsyn("http://orderhost.example/ability/grabOrderController/chargebackOrderStart", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onResponse(String result) {
                ResultDataVo resultDataVo = ResultParserUtil.parseJSON(result, ResultDataVo.class);
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        disMissRetreatOrderDialog();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showToast(OrderDetailsActivity.this, resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(OrderDetailsActivity.this, "服务器异常");
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(OrderDetailsActivity.this, "服务器异常");
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    /**
     * 销毁退单Dialog
     */
    private void disMissRetreatOrderDialog() {
        if (retreatOrderDialog != null && retreatOrderDialog.isShowing()) {
            retreatOrderDialog.dismiss();
        }
    }

    /**
     * 显示批注Dialog
     */
    private void showRemarksDialog() {
        if (remarksDialog == null) {
            remarksDialog = new RemarksDialog(this);
            remarksDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SortedMap<String, String> sortedMaps = ToolUtil.getSortedMaps();
                    // DatePicker months count from 0, so one is added and the result padded to two
                    // digits: index 2 becomes "03", index 10 becomes "11".
                    int month = remarksDialog.getDpDate().getMonth() + 1;
                    String monthStr;
                    if (month < 10) {
                        monthStr = "0" + month;
                    } else {
                        monthStr = String.valueOf(month);
                    }
                    // Builds frozenDate from year, month, day, the hour label chosen in the time
                    // picker and ":00:00". The day is not padded, and the picker's value indexes
                    // its displayed labels directly, so month index 2, day 5 and label "14" give
                    // "<year>-03-5 14:00:00".
                    sortedMaps.put("frozenDate", remarksDialog.getDpDate().getYear() + "-" + monthStr + "-" + remarksDialog.getDpDate().getDayOfMonth() + " " + remarksDialog.getDpTime().getDisplayedValues()[remarksDialog.getDpTime().getValue()] + ":00:00");
                    sortedMaps.put("orderNum", orderVo.getOrderNum());// 订单编号
                    sortedMaps.put("remark", remarksDialog.getEtRemark().getText().toString().trim());// 说明
                    sortedMaps.put("sign", ToolUtil.getSign(sortedMaps));
                    orderAnnotation(sortedMaps);
                }
            });
            remarksDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disMissRemarksDialog();
                }
            });
            remarksDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    remarksDialog.getEtRemark().setText("");
                    // Resets the date picker to today: the formatted date is split on "-" and its
                    // month lowered by one for the picker's 0-based months; no change listener is
                    // attached, and the time picker returns to its first entry.
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
                    String[] split = date.split("-");
                    remarksDialog.getDpDate().init(Integer.parseInt(split[0]), Integer.parseInt(split[1]) - 1, Integer.parseInt(split[2]), null);
                    remarksDialog.getDpTime().setValue(0);
                }
            });
        }
        if (!remarksDialog.isShowing()) {
            remarksDialog.show();
        }
    }

    /**
     * 批注接口
     *
     * @param sortedMap
     */
    private void orderAnnotation(SortedMap<String, String> sortedMap) {
        // Same request flow and response handling as transferOrderStart, posted to the annotation
        // endpoint.
        OkHttpClientManager.postAsyn("http://orderhost.example/ability/grabOrderController/orderAnnotation", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onResponse(String result) {
                ResultDataVo resultDataVo = ResultParserUtil.parseJSON(result, ResultDataVo.class);
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        disMissRemarksDialog();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showToast(OrderDetailsActivity.this, resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(OrderDetailsActivity.this, "服务器异常");
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(OrderDetailsActivity.this, "服务器异常");
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    /**
     * 销毁批注Dialog
     */
    private void disMissRemarksDialog() {
        if (remarksDialog != null && remarksDialog.isShowing()) {
            remarksDialog.dismiss();
        }
    }

    /**
     * 显示申销Dialog
     */
    private void showStatementDialog() {
        if (statementDialog == null) {
            statementDialog = new StatementDialog(this);
            statementDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends only the order number and the trimmed explanation, which may be empty;
                    // no field is required before posting.
                    SortedMap<String, String> sortedMaps = ToolUtil.getSortedMaps();
                    sortedMaps.put("orderNum", orderVo.getOrderNum());
                    sortedMaps.put("remark", statementDialog.getEtExplain().getText().toString().trim());// 说明
                    sortedMaps.put("sign", ToolUtil.getSign(sortedMaps));
                    finishOrder(sortedMaps);
                }
            });
            statementDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disMissStatementDialog();
                }
            });
            statementDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    statementDialog.getEtExplain().setText("");
                }
            });
        }
        if (!statementDialog.isShowing()) {
            statementDialog.show();
        }
    }

    /**
     * 申请申销
     *
     * @param sortedMap
     */
    private void finishOrder(SortedMap<String, String> sortedMap) {
        // Same request flow and response handling as transferOrderStart, posted to the close-out
        // endpoint used for types outside "01" to "04".
        OkHttpClientManager.postAsyn("http://orderhost.example/ability/grabOrderController/finishOrder", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onResponse(String result) {
                ResultDataVo resultDataVo = ResultParserUtil.parseJSON(result, ResultDataVo.class);
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        disMissStatementDialog();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showToast(OrderDetailsActivity.this, resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(OrderDetailsActivity.this, "服务器异常");
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(OrderDetailsActivity.this, "服务器异常");
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    /**
     * 销毁申销Dialog
     */
    private void disMissStatementDialog() {
        if (statementDialog != null && statementDialog.isShowing()) {
            statementDialog.dismiss();
        }
    }

    /**
     * 点击返回时返回刷新
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of BACK sets RESULT_OK; the key still goes to super.onKeyDown, so the
        // default back handling closes the screen and the caller receives that result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

}
