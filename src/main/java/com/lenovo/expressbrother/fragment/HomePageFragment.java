/*
 * Home screen for a store account: it shows the store name, a scrolling banner of notices, a badge
 * with the count of orders waiting to be assigned, a grid of menu entries and a grab-order mode
 * with a running clock in a dialog. After the view is built, initData wires the listeners and
 * calls refresh, which sends two signed POSTs: one for the order count and one for the notices.
 * Each menu click records the clicked view in viewId, adds an icoName and asks menuAuth; the
 * target page opens only when the server answers status "1". Grab-order mode runs on the handler:
 * message 1 sends a start request to openAndCloseGrabOrder, and codes "8007"/"8008" keep the mode
 * on, start the one-second clock (message 0) on the first reply and poll again every 10 s, while
 * "0000" turns everything off. The state they share is the handler, isFirst, baseTimer,
 * robOrderTime and the begin flag in ProjectApplication, which is not reset in onDestroy.
 */
package com.lenovo.expressbrother.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lenovo.expressbrother.ProjectApplication;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.activity.CollarCardActivity;
import com.lenovo.expressbrother.activity.MineOrderActivity;
import com.lenovo.expressbrother.activity.NoticeDetailsActivity;
import com.lenovo.expressbrother.activity.RankingListActivity;
import com.lenovo.expressbrother.activity.RobMapActivity;
import com.lenovo.expressbrother.activity.WebViewActivity;
import com.lenovo.expressbrother.dialog.RobOrderDialog;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.vo.CountVo;
import com.lenovo.expressbrother.vo.MenuVo;
import com.lenovo.expressbrother.vo.MessageDataVo;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.squareup.okhttp.Request;
import com.superluo.textbannerlibrary.ITextBannerItemClickListener;
import com.superluo.textbannerlibrary.TextBannerView;
import com.superluo.textbannerlibrary.vo.MessageVo;

import java.text.DecimalFormat;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 首页
 */
public class HomePageFragment extends Fragment implements View.OnClickListener, Handler.Callback {
    //下拉刷新
    private SwipeRefreshLayout swipeRefreshLayout;
    //信息滚动栏
    private TextBannerView bvMessage;
    //开始抢单，待分配订单数
    private TextView tv_rob_order, tv_order_num;
    /**
     * Bound to this fragment as its callback, so every message lands in handleMessage: what 0 is a
     * one-second clock tick and what 1 sends a grab-order start or keep-alive request.
     */
    private Handler handler = new Handler(this);
    /**
     * Created lazily and only once by showRobOrderDialog, then reused, so its listeners are
     * attached a single time.
     */
    private RobOrderDialog robOrderDialog;
    //抢单时候的时间，用于累加
    private int robOrderTime;
    /**
     * Elapsed-realtime reading taken on the first clock tick; 0 means no baseline yet, and it is
     * set back to 0 when the mode is turned off.
     */
    private long baseTimer;
    //当前控件的ID
    private int viewId;
    //是否是开始抢单，用于出发handleMessage里时间的累加
    private boolean isFirst = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home_page, container, false);
        //门店的名称
        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        // getUserInfoCache() is dereferenced with no null check, so the cache must already be
        // filled before this screen is built.
        tv_name.setText(ProjectApplication.context().getUserInfoCache().getKDXGNAME());
        //下拉刷新
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        //信息滚动栏
        bvMessage = (TextBannerView) view.findViewById(R.id.bv_message);
        //开始抢单
        tv_rob_order = (TextView) view.findViewById(R.id.tv_rob_order);
        //待分配
        tv_order_num = (TextView) view.findViewById(R.id.tv_order_num);
        //地图接单
        View tv_map_order = view.findViewById(R.id.tv_map_order);
        //我的订单
        View rl_order = view.findViewById(R.id.rl_order);
        //排行榜
        View tv_ranking_list = view.findViewById(R.id.tv_ranking_list);
        //激活卡、补卡、激活补卡、配卡、缴费、领卡、铁通开户、更多
        View cv_activation_card = view.findViewById(R.id.cv_activation_card);
        View cv_repair_card = view.findViewById(R.id.cv_repair_card);
        View cv_activation_repair_card = view.findViewById(R.id.cv_activation_repair_card);
        View cv_match_card = view.findViewById(R.id.cv_match_card);
        View cv_pay = view.findViewById(R.id.cv_pay);
        View cv_collar_card = view.findViewById(R.id.cv_collar_card);
        View cv_hair_card = view.findViewById(R.id.cv_hair_card);
        View cv_more = view.findViewById(R.id.cv_more);
        //监听事件
        tv_map_order.setOnClickListener(this);
        rl_order.setOnClickListener(this);
        tv_ranking_list.setOnClickListener(this);
        cv_activation_card.setOnClickListener(this);
        cv_repair_card.setOnClickListener(this);
        cv_activation_repair_card.setOnClickListener(this);
        cv_match_card.setOnClickListener(this);
        cv_pay.setOnClickListener(this);
        cv_collar_card.setOnClickListener(this);
        cv_hair_card.setOnClickListener(this);
        cv_more.setOnClickListener(this);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initData runs here, not in onCreateView, because the view fields must already be bound
        // and getActivity() must be non-null for the dialog constructor.
        super.onActivityCreated(savedInstanceState);
        initData();
    }


    /**
     * 初始化数据
     */
    private void initData() {
        //初始化抢单dialog
        showRobOrderDialog();
        //设置抢单的文字
        if (ProjectApplication.isBeginRobOrder()) {
            // The mode was already on (the flag outlives this fragment), so a start request goes
            // out after 2 s. Its reply sets the "抢单中" text and resumes the clock and polling,
            // which is why no text is set in this branch.
            handler.sendMessageDelayed(Message.obtain(handler, 1), 2000);
        } else {
            tv_rob_order.setText("开始接单");
        }
        //监听事件
        tv_rob_order.setOnClickListener(this);
        //下来刷新加载的样式
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
        // A pull gesture reruns refresh; the spinner is stopped only in queryNoticeEntity's
        // onAfter.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        //消息栏的点击事件
        bvMessage.setItemOnClickListener(new ITextBannerItemClickListener() {
            @Override
            public void onItemClick(MessageVo data, int position) {
                startActivity(new Intent(getActivity(), NoticeDetailsActivity.class)
                        .putExtra("messageVo", data));
            }
        });
        // setRefreshing(true) shows the spinner but does not call onRefresh, so refresh is called
        // directly for the first load.
        swipeRefreshLayout.setRefreshing(true);
        refresh();
    }


    /**
     * 下来刷新或者第一次加载页面需要的数据
     */
    private void refresh() {
        //获取待分配订单
        SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
        // The sign is computed over the map before the "sign" key is added, so it does not cover
        // itself; any parameter added after this line would be left out of the signature.
        sortedMap.put("sign", ToolUtil.getSign(sortedMap));
        queryCountOrderForState(sortedMap);
        //获取消息
        SortedMap<String, String> sortedMapMessage = new TreeMap<>();
        // The notice query builds its own TreeMap instead of starting from getSortedMaps: the
        // first page of up to 1000 notices of type "2".
        sortedMapMessage.put("requestId", ToolUtil.getRequestId());
        sortedMapMessage.put("appid", "app00001");
        sortedMapMessage.put("type", "2");
        sortedMapMessage.put("pageSize", "1000");
        sortedMapMessage.put("pageCurrent", "1");
        sortedMapMessage.put("sign", ToolUtil.getSign(sortedMapMessage));
        queryNoticeEntity(sortedMapMessage);
    }


    /**
     * 待完成订单
     *
     * @param sortedMap 参数
     */
    private void queryCountOrderForState(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://service.example/ability/grabOrderController/queryCountOrderForState", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
            }

            @Override
            public void onAfter() {
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(getActivity(), "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo<CountVo> resultDataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<CountVo>>() {
                });
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        // The count comes as a string and is compared textually: "5" shows the
                        // badge with "5", while "0" hides it. A value such as "00" would still
                        // show. getData() is assumed non-null when the code is "0000".
                        if (!TextUtils.equals(resultDataVo.getData().getReadyAllocatedCount(), "0")) {
                            tv_order_num.setVisibility(View.VISIBLE);
                            tv_order_num.setText(resultDataVo.getData().getReadyAllocatedCount());
                        } else {
                            tv_order_num.setVisibility(View.GONE);
                        }
                    } else {
                        ToastUtil.showToast(getActivity(), resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(getActivity(), "服务器异常");
                }
            }
        }, sortedMap);
    }


    /**
     * 消息
     *
     * @param sortedMap 参数
     */
    private void queryNoticeEntity(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://service.example/ability/grabOrderController/queryNoticeEntity", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
            }

            @Override
            public void onAfter() {
                // This clears the spinner whatever the outcome. It tracks only the notice request,
                // so the count request may still be in flight when the spinner stops.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(getActivity(), "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo<MessageDataVo> resultDataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<MessageDataVo>>() {
                });
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        //加载
                        bvMessage.setDatas(getActivity(), resultDataVo.getData().getNoticeList(), 3);
                    } else {
                        ToastUtil.showToast(getActivity(), resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(getActivity(), "服务器异常");
                }
            }
        }, sortedMap);
    }


    @Override
    public void onClick(View view) {
        // Each click starts from the common parameters in getSortedMaps. Every view registered
        // with this listener has a case below that stores its id in viewId and adds an icoName
        // identifying the entry.
        SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
        switch (view.getId()) {
            case R.id.rl_order:
                viewId = R.id.rl_order;
                //我的订单
                sortedMap.put("icoName", "qd03");
                break;
            case R.id.tv_map_order:
                viewId = R.id.tv_map_order;
                //地图接单
                sortedMap.put("icoName", "qd02");
                break;
            case R.id.tv_ranking_list:
                viewId = R.id.tv_ranking_list;
                //排行榜
                sortedMap.put("icoName", "qd04");
                break;
            case R.id.tv_rob_order:
                viewId = R.id.tv_rob_order;
                //抢单
                sortedMap.put("icoName", "qd01");
                break;
            case R.id.cv_activation_card:
                viewId = R.id.cv_activation_card;
                //激活卡
                sortedMap.put("icoName", "kdxg01");
                break;
            case R.id.cv_repair_card:
                viewId = R.id.cv_repair_card;
                //补卡
                sortedMap.put("icoName", "kdxg02");
                break;
            case R.id.cv_activation_repair_card:
                viewId = R.id.cv_activation_repair_card;
                //激活补卡
                sortedMap.put("icoName", "kdxg03");
                break;
            case R.id.cv_match_card:
                viewId = R.id.cv_match_card;
                //配卡
                sortedMap.put("icoName", "kdxg04");
                break;
            case R.id.cv_pay:
                viewId = R.id.cv_pay;
                //缴费
                sortedMap.put("icoName", "kdxg05");
                break;
            case R.id.cv_collar_card:
                viewId = R.id.cv_collar_card;
                //领卡
                sortedMap.put("icoName", "uim01");
                break;
            case R.id.cv_hair_card:
                viewId = R.id.cv_hair_card;
                //铁通开户
                sortedMap.put("icoName", "uim02");
                break;
            case R.id.cv_more:
                viewId = R.id.cv_more;
                //更多
                sortedMap.put("icoName", "kdxg06");
                break;
        }
        // Signing comes after the switch so the signature covers icoName.
        sortedMap.put("sign", ToolUtil.getSign(sortedMap));
        menuAuth(sortedMap);
    }


    /**
     * 鉴权
     *
     * @param sortedMap 参数
     */
    private void menuAuth(SortedMap<String, String> sortedMap) {
        //鉴权的是这次点击的控件，回来时按它打开
        final int authViewId = viewId;
        // authViewId is copied from the field before the asynchronous call, because a second click
        // before this reply arrives would overwrite viewId.
        OkHttpClientManager.postAsyn("http://service.example/ability/grabOrderController/menuAuth", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
            }

            @Override
            public void onAfter() {
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(getActivity(), "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo<MenuVo> resultDataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<MenuVo>>() {
                });
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        // The outer "0000" only means the call succeeded; access itself depends on
                        // status "1". Otherwise the server's statusMsg is shown and nothing opens.
                        if (TextUtils.equals(resultDataVo.getData().getStatus(), "1")) {
                            //有权限
                            switch (authViewId) {
                                case R.id.rl_order:
                                    //我的订单
                                    startActivity(new Intent(getActivity(), MineOrderActivity.class));
                                    break;
                                case R.id.tv_map_order:
                                    //地图接单
                                    startActivityForResult(new Intent(getActivity(), RobMapActivity.class), 100);
                                    break;
                                case R.id.tv_ranking_list:
                                    //排行榜
                                    startActivity(new Intent(getActivity(), RankingListActivity.class));
                                    break;
                                // If the mode is off, message 1 is sent at once to start it. If it
                                // is already on, only the dialog is shown, so the running clock
                                // and polling are left untouched.
                                case R.id.tv_rob_order:
                                    //当前抢单状态
                                    if (!ProjectApplication.isBeginRobOrder()) {
                                        //进度
                                        handler.sendMessageDelayed(Message.obtain(handler, 1), 0);
                                    }
                                    //抢单弹框
                                    showRobOrderDialog();
                                    // Guards against a second show() when the entry is tapped
                                    // while the dialog is already up.
                                    if (!robOrderDialog.isShowing()) {
                                        robOrderDialog.show();
                                    }
                                    break;
                                case R.id.cv_activation_card:
                                    //激活卡
                                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                    intent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOne.jsp");
                                    // Started through the host activity, not the fragment, so the
                                    // result with code 100 goes to the activity's onActivityResult
                                    // instead of straight to this fragment's. requireNonNull fails
                                    // fast if the fragment is detached by the time the reply
                                    // arrives.
                                    Objects.requireNonNull(getActivity()).startActivityForResult(intent, 100);
                                    break;
                                case R.id.cv_repair_card:
                                    //补卡
                                    Intent repairIntent = new Intent(getActivity(), WebViewActivity.class);
                                    repairIntent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneBk.jsp");
                                    Objects.requireNonNull(getActivity()).startActivityForResult(repairIntent, 100);
                                    break;
                                case R.id.cv_activation_repair_card:
                                    //激活补卡
                                    Intent activationRepairIntent = new Intent(getActivity(), WebViewActivity.class);
                                    activationRepairIntent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneBkjh.jsp");
                                    Objects.requireNonNull(getActivity()).startActivityForResult(activationRepairIntent, 100);
                                    break;
                                case R.id.cv_match_card:
                                    //配卡
                                    Intent matchIntent = new Intent(getActivity(), WebViewActivity.class);
                                    matchIntent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOneFd.jsp");
                                    Objects.requireNonNull(getActivity()).startActivityForResult(matchIntent, 100);
                                    break;
                                case R.id.cv_pay:
                                    //缴费
                                    Intent payIntent = new Intent(getActivity(), WebViewActivity.class);
                                    payIntent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/payMoney.jsp");
                                    Objects.requireNonNull(getActivity()).startActivityForResult(payIntent, 100);
                                    break;
                                case R.id.cv_collar_card:
                                    //领卡
                                    startActivity(new Intent(getActivity(), CollarCardActivity.class));
                                    break;
                                case R.id.cv_hair_card:
                                    //铁通开户
                                    ToastUtil.showToast(getActivity(), "功能尚未开通");
                                    break;
                                case R.id.cv_more:
                                    //更多
                                    Intent moreIntent = new Intent(getActivity(), WebViewActivity.class);
                                    moreIntent.putExtra("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/orderOne.jsp");
                                    Objects.requireNonNull(getActivity()).startActivityForResult(moreIntent, 100);
                                    break;
                            }
                        } else {
                            ToastUtil.showToast(getActivity(), resultDataVo.getData().getStatusMsg());
                        }
                    } else {
                        ToastUtil.showToast(getActivity(), resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(getActivity(), "服务器异常");
                }
            }
        }, sortedMap);
    }


    /**
     * 开始抢单的handler
     *
     * @param msg 返回值
     * @return false
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Both branches return false, and the plain Handler's own handleMessage does nothing, so
        // the return value has no effect here.
        switch (msg.what) {
            //抢单时间
            case 0:
                // The first tick after a start fixes the baseline. Later ticks measure from it, so
                // the display does not drift when the 1 s delays run late.
                if (baseTimer == 0) {
                    baseTimer = SystemClock.elapsedRealtime();
                }
                // Seconds already used, as reported by the server, plus local elapsed seconds.
                // Example: robOrderTime 3600 and 125 s elapsed give 3725, which splits into
                // 3725/3600 = 1, 125/60 = 2 and 3725%60 = 5, displayed as "01:02:05".
                int timer = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000 + robOrderTime);
                String hh = new DecimalFormat("00").format(timer / 3600);
                String mm = new DecimalFormat("00").format(timer % 3600 / 60);
                String ss = new DecimalFormat("00").format(timer % 60);
                // The timer only runs after the dialog has been created, but the check keeps a
                // tick from failing if it has not been.
                if (robOrderDialog != null) {
                    robOrderDialog.getTvTime().setText(hh + ":" + mm + ":" + ss);
                }
                // Each tick queues exactly one next tick, so a single chain runs until
                // removeMessages(0) in the stop path or in onDestroy.
                handler.sendMessageDelayed(Message.obtain(handler, 0), 1000);
                break;
            //开启抢单
            case 1:
                // Start or keep-alive request: type "1" plus the current coordinates from
                // ProjectApplication, signed last so lng and lat are covered.
                SortedMap<String, String> sortedMapStart = ToolUtil.getSortedMaps();
                sortedMapStart.put("type", "1");
                sortedMapStart.put("lng", String.valueOf(ProjectApplication.context().getLongitude()));
                sortedMapStart.put("lat", String.valueOf(ProjectApplication.context().getLatitude()));
                sortedMapStart.put("sign", ToolUtil.getSign(sortedMapStart));
                openAndCloseGrabOrder(sortedMapStart);
                break;
        }
        return false;
    }


    /**
     * 弹框
     */
    private void showRobOrderDialog() {
        // Both initData and the rob-order click call this, and the null check means the dialog and
        // its three listeners are set up only once.
        if (robOrderDialog == null) {
            robOrderDialog = new RobOrderDialog(getActivity());
            //停止接单
            robOrderDialog.getTvCancel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭中
                    SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
                    // The stop button sends type "0" through the same method as a start. The reply
                    // code, not the request type, decides the new state.
                    sortedMap.put("type", "0");
                    sortedMap.put("lng", String.valueOf(ProjectApplication.context().getLongitude()));
                    sortedMap.put("lat", String.valueOf(ProjectApplication.context().getLatitude()));
                    sortedMap.put("sign", ToolUtil.getSign(sortedMap));
                    openAndCloseGrabOrder(sortedMap);
                }
            });
            //关闭弹框
            robOrderDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only hides the dialog; the mode, the clock and the 10 s polling keep
                    // running.
                    disMissRobOrderDialog();
                }
            });
            //点击其他的区域关闭弹框
            robOrderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A tap outside the dialog cancels it, and this also only dismisses it without
                    // stopping the mode.
                    disMissRobOrderDialog();
                }
            });
        }
    }


    /**
     * 打开和关闭抢单
     *
     * @param sortedMap 参数
     */
    private void openAndCloseGrabOrder(SortedMap<String, String> sortedMap) {
        // Start (type "1"), the 10 s polls and stop (type "0") all go through here, and the
        // reply's code alone drives the state: "0000" turns the mode off, "8007"/"8008" keep it
        // on, and any other code only shows a toast and leaves the state unchanged.
        OkHttpClientManager.postAsyn("http://service.example/ability/grabOrderController/openAndCloseGrabOrder", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
            }

            @Override
            public void onAfter() {
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(getActivity(), "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                // Parsed as a raw ResultDataVo because only getCode, getOrder, getUseTime and
                // getMsg are read.
                ResultDataVo resultDataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo>() {
                });
                if (resultDataVo != null) {
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        //点击了关闭弹出跳入我的订单（详情）页面（页面已销毁时不跳）
                        if (resultDataVo.getOrder() != null && isAdded()) {
                            Intent intent = new Intent(getActivity(), MineOrderActivity.class);
                            startActivity(intent);
                        }
                        //开始接单的标记
                        ProjectApplication.setBeginRobOrder(false);
                        // Setting isFirst back lets the next "8007"/"8008" reply reseed
                        // robOrderTime and start a fresh clock chain.
                        isFirst = true;
                        tv_rob_order.setText("开始接单");
                        //关闭弹窗
                        disMissRobOrderDialog();
                        //重置时间累加
                        baseTimer = 0;
                        //清除抢单的handler
                        handler.removeMessages(0);
                        // Removing both message types leaves no pending tick or poll, so the clock
                        // freezes and polling stops.
                        handler.removeMessages(1);
                    } else if (TextUtils.equals(resultDataVo.getCode(), "8007") || TextUtils.equals(resultDataVo.getCode(), "8008")) {
                        //开始接单的标志
                        if (!ProjectApplication.isBeginRobOrder()) {
                            // The flag is set before the isAdded check, so a recreated fragment
                            // sees it in initData and sends the start request again after 2 s.
                            ProjectApplication.setBeginRobOrder(true);
                        }
                        //页面已销毁：不再计时和轮询（重新创建时按上面的标记继续）
                        if (!isAdded()) {
                            return;
                        }
                        //请求成功是开始抢单，显示抢单的时间
                        if (isFirst) {
                            // Only the first running reply after a start seeds the clock; later
                            // polls skip this block, so no second tick chain is started.
                            isFirst = false;
                            tv_rob_order.setText("抢单中");
                            //抢单的时间
                            robOrderTime = Integer.parseInt(resultDataVo.getUseTime());
                            // baseTimer is 0 here (initial value or reset by a stop), so this
                            // first tick takes a new baseline and shows exactly robOrderTime.
                            handler.sendMessageDelayed(Message.obtain(handler, 0), 0);
                        }
                        //每过10s发送请求（只留一条轮询）
                        handler.removeMessages(1);
                        // The earlier removeMessages(1) means only one poll is ever pending: if a
                        // click-triggered start and a scheduled poll both reply, the second reply
                        // replaces the first one's poll instead of adding a second.
                        handler.sendMessageDelayed(Message.obtain(handler, 1), 10000);
                    } else {
                        ToastUtil.showToast(getActivity(), resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(getActivity(), "服务器异常");
                }
            }
        }, sortedMap);
    }


    /**
     * 销毁抢单的弹出框
     */
    private void disMissRobOrderDialog() {
        // dismiss() is called only on a dialog that exists and is showing.
        if (robOrderDialog != null && robOrderDialog.isShowing()) {
            robOrderDialog.dismiss();
        }
    }


    /**
     * 打开的页面的返回值
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK opens the order list. That is the map page started
        // through the fragment, plus any result the host activity forwards here.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            startActivity(new Intent(getActivity(), MineOrderActivity.class));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The banner animates only while the fragment is visible: it starts on resume and stops in
        // onStop.
        bvMessage.startViewAnimator();
    }


    @Override
    public void onStop() {
        super.onStop();
        bvMessage.stopViewAnimator();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ticks and polls are dropped with the fragment. Network replies already in flight
        // can still arrive, which is what the isAdded checks in openAndCloseGrabOrder handle.
        handler.removeMessages(0);
        handler.removeMessages(1);
    }
}
