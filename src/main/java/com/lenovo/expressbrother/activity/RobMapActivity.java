/*
 * Places nearby orders as tappable text markers around the middle of the screen, which stands for
 * the device's current position, and lets the user grab one. refreshViewData posts the signed
 * longitude and latitude to the query endpoint. On success, showOrders projects the current
 * position and each order with the same spherical Mercator projection and moves each marker by the
 * difference. Tapping a marker stores that order in orderVo and fills MapOrderDialog. The dialog's
 * grab button signs that order's number and posts it, and a "0000" reply closes the dialog and
 * finishes with RESULT_OK.
 */
package com.lenovo.expressbrother.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.dialog.MapOrderDialog;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.vo.OrderVo;
import com.lenovo.expressbrother.vo.Point;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.lenovo.expressbrother.vo.SphericalMercatorProjection;
import com.squareup.okhttp.Request;

import java.util.List;
import java.util.SortedMap;

/**
 * 地图接单：附近的待抢订单按墨卡托投影摆在当前位置（中心）周围，点击订单弹出订单框抢单，抢单成功返回RESULT_OK
 */
public class RobMapActivity extends BaseActivity implements View.OnClickListener {
    //缩放级别11时整个世界的宽度（dp）：5公里内的订单都在屏幕上
    private static final double WORLD_WIDTH_DP = 256 * Math.pow(2, 11);
    /**
     * Container whose centre stands for the current position. Each marker is a centred child moved
     * by a translation.
     */
    private FrameLayout fl_map;
    private MapOrderDialog mapOrderDialog;
    //弹框中的订单
    private OrderVo orderVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rob_map);
    }

    @Override
    protected void parseBundle() {

    }

    @Override
    protected void findView() {
        ((TextView) findViewById(R.id.text_title)).setText("地图接单");
        fl_map = (FrameLayout) findViewById(R.id.fl_map);
    }

    @Override
    protected void initControl() {
        findViewById(R.id.ll_back).setOnClickListener(this);
        mapOrderDialog = new MapOrderDialog(this);
        // The dialog's grab button shares this activity's listener, so onClick tells it apart from
        // the back button by view id.
        mapOrderDialog.getTvRobOrder().setOnClickListener(this);
    }

    @Override
    protected void refreshViewData() {
        SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
        // The current position from the application object. showOrders also uses it as the centre
        // of the map.
        sortedMap.put("lng", String.valueOf(mallApplication.getLongitude()));
        sortedMap.put("lat", String.valueOf(mallApplication.getLatitude()));
        sortedMap.put("sign", ToolUtil.getSign(sortedMap));
        queryMapOrder(sortedMap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_dialog_rob_order:
                SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
                // orderVo was set by showMapOrderDialog. The grab button lives in that dialog, so
                // it holds the order currently shown.
                sortedMap.put("orderNum", orderVo.getOrderNum());
                sortedMap.put("sign", ToolUtil.getSign(sortedMap));
                robOrder(sortedMap);
                break;
        }
    }

    /**
     * 把订单摆到地图上：与当前位置的投影坐标之差就是离中心的距离
     */
    private void showOrders(List<OrderVo> list) {
        // The world width in pixels is 256 × 2^11 = 524288 dp times the screen density. At density
        // 2 that is 1048576 px, so under spherical Mercator a longitude step of 0.01° moves a
        // marker about 1048576 × 0.01 / 360 ≈ 29 px.
        SphericalMercatorProjection projection = new SphericalMercatorProjection(WORLD_WIDTH_DP * getResources().getDisplayMetrics().density);
        Point center = projection.toPoint(new LatLng(mallApplication.getLatitude(), mallApplication.getLongitude()));
        for (final OrderVo order : list) {
            // lat and lng arrive as strings and must parse as numbers, because Double.parseDouble
            // throws on null or non-numeric text. LatLng takes latitude first.
            Point point = projection.toPoint(new LatLng(Double.parseDouble(order.getLat()), Double.parseDouble(order.getLng())));
            TextView marker = new TextView(this);
            marker.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // Gravity.CENTER puts an untranslated marker in the middle, so the projected
            // difference alone sets its place. An order at the current position sits exactly in
            // the centre.
            marker.setTranslationX((float) (point.x - center.x));
            marker.setTranslationY((float) (point.y - center.y));
            marker.setBackgroundResource(R.drawable.yellow_one);
            marker.setText(order.getContactAddr());
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMapOrderDialog(order);
                }
            });
            fl_map.addView(marker);
        }
    }

    private void showMapOrderDialog(OrderVo order) {
        // Kept so the grab click knows which order number to send.
        orderVo = order;
        mapOrderDialog.getTvOrderNum().setText(order.getOrderNum());
        mapOrderDialog.getTvOrderName().setText(ToolUtil.toConceal(order.getCustorName().length() - 2, order.getCustorName()));
        mapOrderDialog.getTvOrderNumber().setText(ToolUtil.toConceal(4, order.getContactPhone()));
        mapOrderDialog.getTvOrderAddress().setText(order.getContactAddr());
        mapOrderDialog.getTvOrderState().setText("待抢单");
        mapOrderDialog.show();
    }

    /**
     * 附近的待抢订单
     *
     * @param sortedMap 参数
     */
    private void queryMapOrder(SortedMap<String, String> sortedMap) {
        // The callbacks run on the main thread, so showOrders can add views directly.
        OkHttpClientManager.postAsyn("http://service.example/ability/grabOrderController/queryMapOrder", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(RobMapActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo<OrderVo> resultDataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<OrderVo>>() {
                });
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        // Only code "0000" draws markers. Other codes show the server's msg, and a
                        // null parse result shows a generic server-error toast.
                        showOrders(resultDataVo.getList());
                    } else {
                        ToastUtil.showToast(RobMapActivity.this, resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(RobMapActivity.this, "服务器异常");
                }
            }
        }, sortedMap);
    }

    /**
     * 抢弹框中的订单
     *
     * @param sortedMap 参数
     */
    private void robOrder(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://service.example/ability/grabOrderController/robOrder", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
                // onBefore runs on the calling thread before the request is queued. onAfter
                // follows both the success path and the error path, so the progress dialog opened
                // here is closed in either case.
                showDialog();
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(RobMapActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                // A raw type is enough because only code and msg are read from this reply.
                ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo>() {
                });
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        mapOrderDialog.dismiss();
                        // RESULT_OK tells the screen that started this one that an order was
                        // grabbed. The dialog is dismissed first, before its owning activity
                        // finishes.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showToast(RobMapActivity.this, resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(RobMapActivity.this, "服务器异常");
                }
            }
        }, sortedMap);
    }
}
