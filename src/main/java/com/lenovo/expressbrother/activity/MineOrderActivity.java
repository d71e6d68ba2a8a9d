/*
 * Shows the user's orders as a paged list filtered by a state tab, puts per-state counts on the
 * tab buttons, and lets each order be called, opened in a map app, retreated, retained,
 * transferred, accepted, refused or reported. A tab check, a search, a pull or a successful action
 * runs refreshTopData and then refreshBottomData. refreshTopData resets the page to 1 and sets
 * isRefresh before posting for the counts. refreshBottomData then posts for that page, and setData
 * replaces or appends the rows. An item click stores the tapped order in orderVo, which the call,
 * map and dialog handlers read later. Each dialog is built on first use, reused, and cleared when
 * dismissed.
 */
package com.lenovo.expressbrother.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.adapter.MineOrderAdapter;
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
import com.lenovo.expressbrother.view.SpaceItemDecoration;
import com.lenovo.expressbrother.vo.CountVo;
import com.lenovo.expressbrother.vo.DataVo;
import com.lenovo.expressbrother.vo.OrderVo;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.squareup.okhttp.Request;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;

/**
 * 我的订单
 */
public class MineOrderActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Tab buttons that carry counts. rb_order_today and rb_order_all only get count text from
     * queryCountOrderForState; the other five are also matched in onCheckedChanged, where each
     * picks an orderState code.
     */
    private RadioButton rb_order_today, rb_order_all, rb_pending_order, rb_retain_order;
    private RadioButton rb_retreat_order, rb_change_order, rb_all_order;
    private EditText et_search_order;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * The order last tapped in the list. It is replaced on every child click, and the permission
     * callback, map launches and dialog save buttons read it later, so they act on the most
     * recently tapped order.
     */
    private OrderVo orderVo;
    private MineOrderAdapter adapter;
    private OpenMapDialog openMapDialog;
    private ChangeOrderDialog changeOrderDialog;
    private RetreatOrderDialog retreatOrderDialog;
    private RemarksDialog remarksDialog;
    private StatementDialog statementDialog;
    /**
     * State code sent as orderState with every list request. It stays null until a tab in
     * rg_order_two is checked, and a checked id with no case leaves it unchanged.
     */
    private String orderState;
    /**
     * Retreat reason code picked in the retreat dialog. Its dismiss listener resets it to "", so
     * the save button refuses until a new reason is chosen.
     */
    private String reason;
    /**
     * 1-based page sent as pageCurrent. Load-more raises it by one before each request, a failed
     * load-more takes it back, and refreshTopData puts it back to 1.
     */
    private int mNextRequestPage = 1;
    /**
     * true means the next list response replaces the adapter data, false means it is appended.
     * Only the load-more listener sets it to false. A load-more response that arrives after a
     * reload has begun is not shown.
     */
    private boolean isRefresh = true;
    /**
     * Request code that ties the call permission request to onRequestPermissionsResult.
     */
    private static final int CALL_PHONE_STATE = 100;
    /**
     * Sent as pageSize and used by setData: a response shorter than this ends load-more. For
     * example, 10 rows leave load-more open, and 7 rows mark the end.
     */
    private static final int PAGE_SIZE = 10;//分页每页显示数据条数

    @Override
    protected void parseBundle() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_order);
    }

    @Override
    protected void findView() {
        // Every view used later is looked up here. initControl and the request callbacks
        // dereference these fields, so this must have run before them.
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText("我的订单");
        rb_order_today = (RadioButton) findViewById(R.id.rb_order_today);
        rb_order_all = (RadioButton) findViewById(R.id.rb_order_all);
        rb_pending_order = (RadioButton) findViewById(R.id.rb_pending_order);
        rb_retain_order = (RadioButton) findViewById(R.id.rb_retain_order);
        rb_retreat_order = (RadioButton) findViewById(R.id.rb_retreat_order);
        rb_change_order = (RadioButton) findViewById(R.id.rb_change_order);
        rb_all_order = (RadioButton) findViewById(R.id.rb_all_order);
        et_search_order = (EditText) findViewById(R.id.et_search_order);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    @Override
    protected void initControl() {
        // The back row is routed to onClick, which finishes the activity.
        findViewById(R.id.ll_back).setOnClickListener(this);
        ((RadioGroup) findViewById(R.id.rg_order_two)).setOnCheckedChangeListener(this);
        et_search_order.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                //点击搜索的时候隐藏软键盘
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(et_search_order,false);
                    // A search reloads the counts and restarts the list at page 1, with the
                    // trimmed text sent as orderNum. Returning false leaves the editor action
                    // unconsumed, so the default handling still runs.
                    refreshTopData();
                    refreshBottomData();
                }
                return false;
            }
        });
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MineOrderAdapter();
        // Load-more fetches the next page and appends it. For example, after page 1 has loaded,
        // reaching the list end sets mNextRequestPage to 2 and isRefresh to false, so setData
        // calls addData instead of setNewData.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                mNextRequestPage += 1;
                isRefresh = false;
                refreshBottomData();
            }
        }, recyclerView);
        recyclerView.addItemDecoration(new SpaceItemDecoration(false, 10, 30));
        recyclerView.setAdapter(adapter);
        // Child clicks come from buttons inside an item row and act on that row's order; a plain
        // click on the row opens its details.
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                super.onItemChildClick(adapter, view, position);
                // The row's order is stored before the switch, because the later call, dialog and
                // permission paths read orderVo and not the position.
                orderVo = (OrderVo) adapter.getData().get(position);
                switch (view.getId()) {
                    case R.id.ll_item_call_phone://拨打电话
                        // 版本判断。系统版本不低于 23 时，才需要判断权限是否获取
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // 检查该权限是否已经获取 第二个参数是需要申请的权限
                            if (ContextCompat.checkSelfPermission(MineOrderActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                //如果没有授予权限，就去提示用户请求
                                ActivityCompat.requestPermissions(MineOrderActivity.this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_STATE);
                            } else {
                                // With the permission already held, the call starts at once.
                                // Otherwise the request above leads to onRequestPermissionsResult,
                                // which dials the orderVo stored at click time.
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                Uri data = Uri.parse("tel:" + orderVo.getContactPhone());
                                intent.setData(data);
                                startActivity(intent);
                            }
                        }
                        // 小于23直接调用
                        else {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            Uri data = Uri.parse("tel:" + orderVo.getContactPhone());
                            intent.setData(data);
                            startActivity(intent);
                        }
                        break;
                    case R.id.ll_item_position://打开地图
                        showOpenMapDialog();
                        break;
                    case R.id.tv_item_retreat_order://退单
                        // An order whose grabType is "1" is refused here with a toast and no
                        // dialog. The transfer case below makes the same check.
                        if (TextUtils.equals(orderVo.getGrabType(), "1")) {
                            ToastUtil.showToast(MineOrderActivity.this, "人工派单不能进行退单");
                        } else {
                            showRetreatOrderDialog();
                        }
                        break;
                    case R.id.tv_item_retain_order://留单
                        showRemarksDialog();
                        break;
                    case R.id.tv_item_receive://接单
                        // Accept and refuse both go to transferOrderEnd with no confirmation
                        // dialog, and differ only in type "1" or "2".
                        SortedMap<String, String> receiveMap = ToolUtil.getSortedMaps();
                        receiveMap.put("orderNum", orderVo.getOrderNum());
                        receiveMap.put("type", "1");
                        // The sign is added last, from the map as it stands at that moment, so
                        // getSign is given every other entry. The same order is kept in every
                        // request map in this class.
                        receiveMap.put("sign", ToolUtil.getSign(receiveMap));
                        transferOrderEnd(receiveMap);
                        break;
                    case R.id.tv_item_refuse://拒单
                        SortedMap<String, String> refuseMap = ToolUtil.getSortedMaps();
                        refuseMap.put("orderNum", orderVo.getOrderNum());
                        refuseMap.put("type", "2");
                        refuseMap.put("sign", ToolUtil.getSign(refuseMap));
                        transferOrderEnd(refuseMap);
                        break;
                    case R.id.tv_item_change_order://转单
                        if (TextUtils.equals(orderVo.getGrabType(), "1")) {
                            ToastUtil.showToast(MineOrderActivity.this, "人工派单不能进行转单");
                        } else {
                            showChangeOrderDialog();
                        }
                        break;
                    case R.id.tv_item_statement_order://报单
                        // orderType "01" to "04" each open a different web form in
                        // WebViewActivity, with the order number and handle phone as query
                        // parameters. The request code is 100, so a RESULT_OK return reloads the
                        // list. Any other type, including null (TextUtils.equals is false for null
                        // against a literal), uses the statement dialog and finishOrder instead.
                        if (TextUtils.equals(orderVo.getOrderType(), "01")) {
                            Intent intent = new Intent(MineOrderActivity.this, WebViewActivity.class);
                            intent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOne.jsp?orderNum=" + orderVo.getOrderNum() + "&phoneNumber=" + orderVo.getHandlePhone());
                            startActivityForResult(intent, 100);
                        } else if (TextUtils.equals(orderVo.getOrderType(), "02")) {
                            Intent intent = new Intent(MineOrderActivity.this, WebViewActivity.class);
                            intent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneBk.jsp?orderNum=" + orderVo.getOrderNum() + "&phoneNumber=" + orderVo.getHandlePhone());
                            startActivityForResult(intent, 100);
                        } else if (TextUtils.equals(orderVo.getOrderType(), "03")) {
                            Intent intent = new Intent(MineOrderActivity.this, WebViewActivity.class);
                            intent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneBkjh.jsp?orderNum=" + orderVo.getOrderNum() + "&phoneNumber=" + orderVo.getHandlePhone());
                            startActivityForResult(intent, 100);
                        } else if (TextUtils.equals(orderVo.getOrderType(), "04")) {
                            Intent intent = new Intent(MineOrderActivity.this, WebViewActivity.class);
                            intent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneFd.jsp?orderNum=" + orderVo.getOrderNum() + "&phoneNumber=" + orderVo.getHandlePhone());
                            startActivityForResult(intent, 100);
                        } else {
                            showStatementDialog();
                        }
                        break;
                }
            }

            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The tapped order is passed as an extra. Request code 100 makes a RESULT_OK
                // return reload counts and list in onActivityResult.
                Intent intent = new Intent(MineOrderActivity.this, OrderDetailsActivity.class);
                intent.putExtra("orderVo", (OrderVo) adapter.getData().get(position));
                startActivityForResult(intent, 100);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the counts and the first page. The spinner is cleared in the list
                // request's onAfter.
                refreshTopData();
                refreshBottomData();
            }
        });
    }

    /**
     * 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CALL_PHONE_STATE) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and shows the manual-enable toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + orderVo.getContactPhone());
                intent.setData(data);
                // The permission is checked once more just before startActivity. If it is not
                // held, nothing happens and no toast is shown.
                if (ActivityCompat.checkSelfPermission(MineOrderActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(intent);
            } else {
                ToastUtil.showToast(MineOrderActivity.this, "拨打电话权限失败，请手动开启");
            }
        }
    }

    @Override
    protected void refreshViewData() {
        // Checking the pending tab goes through onCheckedChanged when the check state changes,
        // which sets orderState to "1" and starts the first load of counts and list.
        rb_pending_order.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Maps the checked tab to the orderState code sent with the list request; the codes come
        // from the case comments. The reload below runs for any checked id, including ids with no
        // case.
        switch (checkedId) {
            case R.id.rb_pending_order://待处理
                orderState = "1";
                break;
            case R.id.rb_retain_order://已留单
                orderState = "0";
                break;
            case R.id.rb_retreat_order://已退单
                orderState = "2";
                break;
            case R.id.rb_change_order://已转单
                orderState = "3";
                break;
            case R.id.rb_all_order://全部
                orderState = "9";
                break;
        }
        // The spinner is turned on by hand because this reload does not come from a pull. The list
        // request's onAfter turns it off.
        swipeRefreshLayout.setRefreshing(true);
        refreshTopData();
        refreshBottomData();
    }

    /**
     * 刷新头部数据
     */
    private void refreshTopData() {
        // The page is reset to 1 and the next response is marked as a replacement before
        // refreshBottomData builds its map, so this must run first. Load-more is switched off
        // until the list request's onAfter turns it back on, which keeps a scroll from raising the
        // page while page 1 is loading.
        mNextRequestPage = 1;
        isRefresh = true;
        adapter.setEnableLoadMore(false);
        // The count request carries only the base entries from getSortedMaps plus the sign.
        SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
        sortedMap.put("sign", ToolUtil.getSign(sortedMap));
        queryCountOrderForState(sortedMap);
    }

    /**
     * 查询订单数量接口
     */
    private void queryCountOrderForState(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://api.example/ability/grabOrderController/queryCountOrderForState", new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo<CountVo> result = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<CountVo>>() {
                });
                if (null != result) {
                    // Only code "0000" counts as success. Any other code shows the server's msg,
                    // and a null parse result shows the generic error toast.
                    if (TextUtils.equals(result.getCode(), "0000")) {
                        // String.replace swaps every "0" character in the resource text for the
                        // count. For example, a text holding one 0 with a count of "12" shows 12
                        // in that place. The other five labels instead append the count to their
                        // text.
                        rb_order_today.setText(getString(R.string.today_order_text).replace("0", result.getData().getTodayCount()));
                        rb_order_all.setText(getString(R.string.all_order_text).replace("0", result.getData().getTotalCount()));
                        rb_pending_order.setText(getString(R.string.mine_order_adapter_two) + result.getData().getReadyAllocatedCount());
                        rb_retain_order.setText(getString(R.string.mine_order_adapter_one) + result.getData().getAnnotationCount());
                        rb_retreat_order.setText(getString(R.string.mine_order_adapter_three) + result.getData().getChargebackCount());
                        rb_change_order.setText(getString(R.string.mine_order_adapter_four) + result.getData().getTransferCount());
                        rb_all_order.setText(getString(R.string.mine_order_adapter_six) + result.getData().getTotalCount());
                    } else {
                        ToastUtil.showToast(MineOrderActivity.this, result.getMsg());
                    }
                } else {
                    ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
                }
            }

            @Override
            public void onBefore() {

            }

            @Override
            public void onAfter() {

            }
        }, sortedMap);
    }

    /**
     * 刷新列表数据
     */
    private void refreshBottomData() {
        // Built from the current fields, so orderState, the search text and mNextRequestPage must
        // already be set. An empty search box sends "" as orderNum.
        SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
        sortedMap.put("orderState", orderState);
        sortedMap.put("orderNum", et_search_order.getText().toString().trim());
        sortedMap.put("pageSize", String.valueOf(PAGE_SIZE));
        sortedMap.put("pageCurrent", String.valueOf(mNextRequestPage));
        sortedMap.put("sign", ToolUtil.getSign(sortedMap));
        queryOrderPage(sortedMap);
    }

    /**
     * 查询订单列表接口
     */
    private void queryOrderPage(SortedMap<String, String> sortedMap) {
        // The refresh flag is captured when the request is sent, so the callback knows which kind
        // of request it answers even if isRefresh changes before the response arrives.
        final boolean refresh = isRefresh;
        OkHttpClientManager.postAsyn("http://api.example/ability/grabOrderController/queryOrderPage", new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                // The load-more footer is released on every failure path so it can be pulled
                // again, and a failed load-more's page is asked for again. On success setData does this.
                if (!isRefresh) mNextRequestPage -= 1;
                adapter.loadMoreComplete();
                ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo<DataVo<OrderVo>> result = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<DataVo<OrderVo>>>() {
                });
                if (null != result) {
                    if (TextUtils.equals(result.getCode(), "0000")) {
                        // Case by case: a response to a reload is always applied. A response to a
                        // load-more is applied only while isRefresh is still false. If a reload
                        // has set it to true in the meantime, the page is dropped.
                        if (refresh || !isRefresh) {
                            setData(result.getData().getOrderList());
                        }
                    } else {
                        if (!isRefresh) mNextRequestPage -= 1;
                        adapter.loadMoreComplete();
                        ToastUtil.showToast(MineOrderActivity.this, result.getMsg());
                    }
                } else {
                    if (!isRefresh) mNextRequestPage -= 1;
                    adapter.loadMoreComplete();
                    ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
                }
            }

            @Override
            public void onBefore() {

            }

            @Override
            public void onAfter() {
                // Re-enables load-more after refreshTopData switched it off, and stops the pull
                // spinner set by a pull, a tab check or onActivityResult.
                adapter.setEnableLoadMore(true);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, sortedMap);
    }

    /**
     * Replaces the list when isRefresh is true and appends otherwise. isRefresh is read at this
     * moment, not at the time of the request. An empty or null page adds nothing to the list.
     */
    private void setData(List<OrderVo> orders) {
        if (isRefresh) {
            adapter.setNewData(orders);
        } else {
            if (null != orders && orders.size() > 0) {
                adapter.addData(orders);
            }
        }
        //不足一页时表示没有更多数据
        if (null != orders && orders.size() < PAGE_SIZE) {
            adapter.loadMoreEnd(false);
        } else {
            adapter.loadMoreComplete();
        }
    }

    /**
     * 调起地图
     */
    private void showOpenMapDialog() {
        // The dialog and its labels are built once per activity instance. The installed or
        // not-installed text is worked out only at creation, and a map app installed later keeps
        // its old label until the activity is rebuilt.
        if (null == openMapDialog) {
            openMapDialog = new OpenMapDialog(this);
            if (!AppUtil.isAppInstalled(this, "com.baidu.BaiduMap")) {//百度地图
                openMapDialog.getTvBaiduMap().setText("百度地图(未安装)");
            } else {
                openMapDialog.getTvBaiduMap().setText("百度地图");
            }
            if (!AppUtil.isAppInstalled(this, "com.autonavi.minimap")) {//高德地图
                openMapDialog.getTvAutonaviMap().setText("高德地图(未安装)");
            } else {
                openMapDialog.getTvAutonaviMap().setText("高德地图");
            }
            if (!AppUtil.isAppInstalled(this, "com.tencent.map")) {//腾讯地图
                openMapDialog.getTvTencentMap().setText("腾讯地图(未安装)");
            } else {
                openMapDialog.getTvTencentMap().setText("腾讯地图");
            }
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
            openMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });
        }
        // Guarded so a second tap while the dialog is open does not show it again.
        if (!openMapDialog.isShowing()) {
            openMapDialog.show();
        }
    }

    private void selectBaidu() {
        // The destination comes from the stored order's lat, lng and URL-encoded contact address.
        // The dialog is dismissed only after startActivity returns, so a URI parse failure leaves
        // it open behind the failure toast.
        if (AppUtil.isInstalled(this, "com.baidu.BaiduMap")) {
            try {
                Intent intent = Intent.parseUri("intent://map/direction?destination=latlng:" + orderVo.getLat() + "," + orderVo.getLng() + "|name:" + Uri.encode(orderVo.getContactAddr()) +
                        "&mode=driving" + "&referer=Autohome|GasStation#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end", 0);
                startActivity(intent);
                disMissOpenMapDialog();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                ToastUtil.showToast(this, "启动地图失败");
            }
        } else {
            ToastUtil.showToast(this, "您还没有安装百度地图APP");
        }
    }

    private void selectAutonavi() {
        if (AppUtil.isInstalled(this, "com.autonavi.minimap")) {
            try {
                // Double.parseDouble throws for a null or non-numeric lat or lng. The catch of
                // Exception turns that into the failure toast, with the dialog left open.
                // latLon[0] is sent as dlat and latLon[1] as dlon.
                double[] latLon = MapUtil.bdToGaoDe(Double.parseDouble(orderVo.getLat()), Double.parseDouble(orderVo.getLng()));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amapuri://route/plan/?sid=BGVIS1&did=BGVIS2&dlat=" + latLon[0] + "&dlon=" + latLon[1]
                        + "&dname=" + Uri.encode(orderVo.getContactAddr()) + "&dev=0&t=1"));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setPackage("com.autonavi.minimap");
                intent.setAction(Intent.ACTION_VIEW);
                // Pins the view intent to the installed map package and starts it in a new task,
                // clearing any activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                disMissOpenMapDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(this, "启动地图失败");
            }
        } else {
            ToastUtil.showToast(this, "您还没有安装高德地图APP");
        }
    }

    private void selectTencent() {
        if (AppUtil.isInstalled(this, "com.tencent.map")) {
            try {
                // The same conversion and index order as selectAutonavi are used here, and the same
                // failure toast for lat or lng that are null or not numeric.
                double[] latLon = MapUtil.bdToGaoDe(Double.parseDouble(orderVo.getLat()), Double.parseDouble(orderVo.getLng()));
                Intent intent = Intent.parseUri("qqmap://map/routeplan?type=drive&to="
                        + Uri.encode(orderVo.getContactAddr()) + "&tocoord=" + latLon[0] + "," + latLon[1] + "&policy=1&referer=" + getResources().getString(R.string.app_name), 0);
                startActivity(intent);
                disMissOpenMapDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(this, "启动地图失败");
            }
        } else {
            ToastUtil.showToast(this, "您还没有安装腾讯地图APP");
        }
    }

    private void disMissOpenMapDialog() {
        // Tolerant of a dialog that was never built or is already hidden, so the map handlers can
        // call it unconditionally. The other dismiss helpers follow the same rule.
        if (null != openMapDialog && openMapDialog.isShowing()) {
            openMapDialog.dismiss();
        }
    }

    /**
     * 转单
     */
    private void showChangeOrderDialog() {
        // Built once and reused. orderVo is read when Save is tapped, so the transfer targets the
        // last tapped order.
        if (null == changeOrderDialog) {
            changeOrderDialog = new ChangeOrderDialog(this);
            changeOrderDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //手机号
                    if (TextUtils.isEmpty(changeOrderDialog.getEtPhone().getText().toString().trim())) {
                        ToastUtil.showToast(MineOrderActivity.this, "手机号不能为空");
                        return;
                    }
                    SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
                    // Transfer always sends reason "1", unlike the retreat flow, where the user
                    // picks the reason.
                    sortedMap.put("reason", "1");
                    sortedMap.put("orderNum", orderVo.getOrderNum());
                    sortedMap.put("targetUserPhone", changeOrderDialog.getEtPhone().getText().toString().trim());
                    sortedMap.put("remark", changeOrderDialog.getEtRemark().getText().toString().trim());
                    sortedMap.put("sign", ToolUtil.getSign(sortedMap));
                    transferOrderStart(sortedMap);
                }
            });
            changeOrderDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disMissChangeOrderDialog();
                }
            });
            changeOrderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Runs on any dismiss, whether from Close or after a successful transfer, so
                    // the next opening starts with empty fields.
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
     * 转单接口（发起）
     */
    private void transferOrderStart(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://api.example/ability/grabOrderController/transferOrderStart", new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo result = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                if (null != result) {
                    if (TextUtils.equals(result.getCode(), "0000")) {
                        // On success the counts and first page reload and the dialog closes. On a
                        // failure code or a parse failure the dialog stays open with its input, so
                        // the user can retry.
                        refreshTopData();
                        refreshBottomData();
                        disMissChangeOrderDialog();
                    } else {
                        ToastUtil.showToast(MineOrderActivity.this, result.getMsg());
                    }
                } else {
                    ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
                }
            }

            @Override
            public void onBefore() {
                // showDialog and disMissDialog wrap the request, as in the other action requests.
                showDialog();
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    private void disMissChangeOrderDialog() {
        if (null != changeOrderDialog && changeOrderDialog.isShowing()) {
            changeOrderDialog.dismiss();
        }
    }

    /**
     * 退单
     */
    private void showRetreatOrderDialog() {
        if (null == retreatOrderDialog) {
            retreatOrderDialog = new RetreatOrderDialog(this);
            retreatOrderDialog.getRgRetreat().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Each radio maps to a reason code from "1" to "5". clearCheck on dismiss
                    // calls this listener with -1, which matches no case and leaves reason as it
                    // was until the dismiss listener resets it.
                    switch (checkedId) {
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
                    // TextUtils.isEmpty is true for null as well as "", so a first opening with no
                    // choice and a reopened dialog are both refused.
                    if (TextUtils.isEmpty(reason)) {
                        ToastUtil.showToast(MineOrderActivity.this, "退单原因不能为空");
                        return;
                    }
                    SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
                    sortedMap.put("reason", reason);
                    sortedMap.put("orderNum", orderVo.getOrderNum());
                    sortedMap.put("remark", retreatOrderDialog.getEtRemark().getText().toString().trim());
                    sortedMap.put("sign", ToolUtil.getSign(sortedMap));
                    chargebackOrderStart(sortedMap);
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
                    // clearCheck runs before reason is set to "", so the listener call that
                    // clearCheck triggers cannot leave a stale code behind.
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
     * 退单接口
     */
    private void chargebackOrderStart(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://api.example/ability/grabOrderController/chargebackOrderStart", new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo result = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                if (null != result) {
                    if (TextUtils.equals(result.getCode(), "0000")) {
                        // Same outcome rules as the transfer request: success reloads counts and
                        // the first page and closes the dialog, and failures keep it open.
                        refreshTopData();
                        refreshBottomData();
                        disMissRetreatOrderDialog();
                    } else {
                        ToastUtil.showToast(MineOrderActivity.this, result.getMsg());
                    }
                } else {
                    ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
                }
            }

            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    private void disMissRetreatOrderDialog() {
        if (null != retreatOrderDialog && retreatOrderDialog.isShowing()) {
            retreatOrderDialog.dismiss();
        }
    }

    /**
     * 留单备注
     */
    private void showRemarksDialog() {
        if (null == remarksDialog) {
            remarksDialog = new RemarksDialog(this);
            remarksDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SortedMap<String, String> map = ToolUtil.getSortedMaps();
                    // DatePicker months are 0-based, so 1 is added and single digits are padded.
                    // For example, getMonth 8 gives "09" and getMonth 11 gives "12". The day is
                    // used without padding.
                    int month = remarksDialog.getDpDate().getMonth() + 1;
                    String mon = month < 10 ? "0" + month : String.valueOf(month);
                    // frozenDate is date, a space, the hour picker's displayed text at its current
                    // index, then ":00:00". getDisplayedValues must be set on the picker, or this
                    // indexing fails.
                    String time = remarksDialog.getDpDate().getYear() + "-" + mon + "-" + remarksDialog.getDpDate().getDayOfMonth() + " "
                            + remarksDialog.getDpTime().getDisplayedValues()[remarksDialog.getDpTime().getValue()] + ":00:00";
                    map.put("frozenDate", time);
                    map.put("orderNum", orderVo.getOrderNum());
                    map.put("remark", remarksDialog.getEtRemark().getText().toString().trim());
                    map.put("sign", ToolUtil.getSign(map));
                    orderAnnotation(map);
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
                    // On dismiss the date picker is reset to today by formatting the current time
                    // and splitting on "-". One is taken off the month because DatePicker months
                    // are 0-based, and the hour picker goes back to its first entry.
                    long time = System.currentTimeMillis();
                    String[] array = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time)).split("-");
                    remarksDialog.getDpDate().init(Integer.parseInt(array[0]), Integer.parseInt(array[1]) - 1, Integer.parseInt(array[2]),
                            null);
                    remarksDialog.getDpTime().setValue(0);
                }
            });
        }
        if (!remarksDialog.isShowing()) {
            remarksDialog.show();
        }
    }

    /**
     * 留单备注接口
     */
    private void orderAnnotation(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://api.example/ability/grabOrderController/orderAnnotation", new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo result = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                if (null != result) {
                    if (TextUtils.equals(result.getCode(), "0000")) {
                        // Success reloads counts and the first page and closes the dialog. Errors
                        // leave it open with the chosen date and remark.
                        refreshTopData();
                        refreshBottomData();
                        disMissRemarksDialog();
                    } else {
                        ToastUtil.showToast(MineOrderActivity.this, result.getMsg());
                    }
                } else {
                    ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
                }
            }

            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    private void disMissRemarksDialog() {
        if (null != remarksDialog && remarksDialog.isShowing()) {
            remarksDialog.dismiss();
        }
    }

    /**
     * 报单
     */
    private void showStatementDialog() {
        if (null == statementDialog) {
            statementDialog = new StatementDialog(this);
            statementDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the stored order with an optional explanation; an empty box sends ""
                    // as remark.
                    SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
                    sortedMap.put("orderNum", orderVo.getOrderNum());
                    sortedMap.put("remark", statementDialog.getEtExplain().getText().toString().trim());
                    sortedMap.put("sign", ToolUtil.getSign(sortedMap));
                    finishOrder(sortedMap);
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
     * 完成订单（报单）
     */
    private void finishOrder(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://api.example/ability/grabOrderController/finishOrder", new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo result = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                if (null != result) {
                    if (TextUtils.equals(result.getCode(), "0000")) {
                        // Same outcome rules as the other dialog actions: reload and close on
                        // success, toast and keep the dialog open on failure.
                        refreshTopData();
                        refreshBottomData();
                        disMissStatementDialog();
                    } else {
                        ToastUtil.showToast(MineOrderActivity.this, result.getMsg());
                    }
                } else {
                    ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
                }
            }

            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    private void disMissStatementDialog() {
        if (null != statementDialog && statementDialog.isShowing()) {
            statementDialog.dismiss();
        }
    }

    /**
     * 转单接口（接单或拒接）
     */
    private void transferOrderEnd(SortedMap<String, String> sortedMap) {
        // Used for both accept and refuse. There is no dialog to close, so success only reloads
        // the counts and the first page.
        OkHttpClientManager.postAsyn("http://api.example/ability/grabOrderController/transferOrderEnd", new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo result = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                if (null != result) {
                    if (TextUtils.equals(result.getCode(), "0000")) {
                        refreshTopData();
                        refreshBottomData();
                    } else {
                        ToastUtil.showToast(MineOrderActivity.this, result.getMsg());
                    }
                } else {
                    ToastUtil.showToast(MineOrderActivity.this, "服务器异常");
                }
            }

            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }
        }, sortedMap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including the canceled result from a back press, leaves
        // the list as it is.
        if (resultCode == RESULT_OK) {
            // 100 matches the web forms started for the statement action and the order details. The permission request
            // code shares the value, but its result arrives in onRequestPermissionsResult, not
            // here.
            if (requestCode == 100) {
                // The spinner is set by hand because this reload does not come from a pull. The
                // list request's onAfter clears it.
                swipeRefreshLayout.setRefreshing(true);
                refreshTopData();
                refreshBottomData();
            }
        }
    }
}
