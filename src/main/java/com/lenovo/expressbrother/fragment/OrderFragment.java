/*
 * Shows the signed-in user's orders as a paged list with pull-to-refresh and load-more, and runs
 * four order actions (remark, appeal, change, return) from dialogs. Every list load goes through
 * refresh(), which builds a sorted, MD5-signed parameter map and posts it to the order-page
 * endpoint. Results return in queryOrderPage's callback and are passed to setData. The fields
 * mNextRequestPage and isRefresh are shared by the scroll listener, the swipe listener and the
 * callbacks: a listener sets them before calling refresh(), and the error path rolls the page
 * back. A tapped item's order is stored in orderVo before a dialog opens, and submit() reads it
 * when the user saves.
 */
package com.lenovo.expressbrother.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.lenovo.expressbrother.ProjectApplication;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.adapter.MineOrderAdapter;
import com.lenovo.expressbrother.dialog.ChangeOrderDialog;
import com.lenovo.expressbrother.dialog.RemarksDialog;
import com.lenovo.expressbrother.dialog.RetreatOrderDialog;
import com.lenovo.expressbrother.dialog.StatementDialog;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.view.SpaceItemDecoration;
import com.lenovo.expressbrother.vo.DataVo;
import com.lenovo.expressbrother.vo.OrderVo;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.squareup.okhttp.Request;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 我的订单
 */
public class OrderFragment extends Fragment {

    private MineOrderAdapter adapter;

    private static final int PAGE_SIZE = 10;
    /**
     * Incremented before each load-more request and reset to 1 on any full refresh. A failed
     * load-more request decrements it again so the same page is requested next time.
     */
    private int mNextRequestPage = 1;//计算当前请求的页码

    /**
     * True when the pending load should replace the list, false when it should append a page.
     * setData and the callbacks read it.
     */
    private boolean isRefresh = true;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    private ChangeOrderDialog changeOrderDialog; //改单dialog
    private RetreatOrderDialog retreatOrderDialog; //退单dialog
    private RemarksDialog remarksDialog; //备注dialog
    private StatementDialog statementDialog; //申诉dialog
    /**
     * Set on every child click before the matching dialog opens. The dialogs are reused, so
     * submit() always acts on the most recently tapped order.
     */
    private OrderVo orderVo; //点击的订单

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the fullscreen flag so the status bar shows on this page. getActivity() is
        // attached at this point in the lifecycle.
        setFullScreenEnable(false);
        View view = inflater.inflate(R.layout.fragment_order, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        TextView textView = view.findViewById(R.id.text_title);
        textView.setText("我的订单");
        // Made INVISIBLE rather than GONE, so the back button keeps its space in the title bar but
        // cannot be seen.
        view.findViewById(R.id.ll_back).setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {

        swipeRefreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
        //设置布局类型
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //绑定adapter
        adapter = new MineOrderAdapter();
        //加载更多
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // The page is advanced before the request, so a page-1 list next asks for page 2.
                mNextRequestPage++;
                isRefresh = false;
                refresh();
            }
        }, recyclerView);

        //设置item的之间距离
        recyclerView.addItemDecoration(new SpaceItemDecoration(false, 10, 30));

        //添加adapter
        recyclerView.setAdapter(adapter);

        //item、内部点击事件监听
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {

            }

            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                super.onItemChildClick(adapter, view, position);
                // The order is stored before the switch, so all four dialogs see the same item
                // even if the click matched none of the ids.
                orderVo = (OrderVo) adapter.getData().get(position);
                switch (view.getId()) {
                    //备注
                    case R.id.tv_item_retain_order:
                        showRemarksDialog();
                        break;
                    //申诉
                    case R.id.tv_item_statement_order:
                        showStatementDialog();
                        break;
                    //改单
                    case R.id.tv_item_change_order:
                        showChangeOrderDialog();
                        break;
                    //退单
                    case R.id.tv_item_retreat_order:
                        showRetreatOrderDialog();
                        break;
                }
            }
        });


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts from page 1. Load-more is disabled until onAfter so a scroll cannot
                // request a later page while the list is being replaced.
                mNextRequestPage = 1;
                adapter.setEnableLoadMore(false);
                isRefresh = true;
                refresh();
            }
        });

        // The first load shows the spinner and is handled as a refresh. onAfter turns load-more
        // back on when the response arrives.
        swipeRefreshLayout.setRefreshing(true);
        adapter.setEnableLoadMore(false);
        refresh();
    }

    private void refresh() {
        SortedMap<String, String> map = new TreeMap<>();
        // requestId is the current time to the second followed by a six-digit random number.
        // (Math.random()*9+1)*100000 lies in [100000, 1000000), so the int cast gives 100000 to
        // 999999.
        map.put("requestId", new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + (int) ((Math.random() * 9 + 1) * 100000));
        map.put("appid", "YOUR_APP_ID");
        map.put("userid", ProjectApplication.context().getUserInfoCache().getID());
        map.put("pageSize", String.valueOf(PAGE_SIZE));
        map.put("pageCurrent", String.valueOf(mNextRequestPage));//页码
        // The sign must be added last, because getSign reads every entry already in the map.
        // Adding a parameter after this line would leave it out of the signature.
        map.put("sign", getSign(map));

        queryOrderPage(map);
    }

    /**
     * Joins the entries in TreeMap key order as key=value&. For this map the order is appid,
     * pageCurrent, pageSize, requestId, userid, because 'C' sorts before 'S'. It then appends the
     * key part, takes the MD5 and upper-cases the hex.
     */
    private String getSign(SortedMap<String, String> map) {

        String str = "";
        Set<Map.Entry<String, String>> entries = map.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            str += entry.getKey() + "=" + entry.getValue() + "&";
        }
        return MD5(str + "key=YOUR_SIGN_KEY").toUpperCase();
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always
     * 32 characters. An empty or null input, or a missing MD5 algorithm, returns "".
     */
    public static String MD5(String s) {

        if (TextUtils.isEmpty(s))
            return "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte bytes[] = md.digest(s.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff stops negative bytes from becoming sign-extended ints. Without
                // it, byte 0xF0 would print as fffffff0.
                String temp = Integer.toHexString(b & 0xff);
                // Pads single-digit values so each byte takes two characters. For example, 0x0a
                // gives "a", which becomes "0a".
                if (temp.length() == 1)
                    temp = "0" + temp;
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return "";
    }


    private void setData(List data) {
        if (isRefresh) {
            adapter.setNewData(data);
        } else {
            // An empty load-more page leaves the list unchanged.
            if (data.size() > 0) {
                adapter.addData(data);
            }
        }
        // A short page means the server has no more rows. With PAGE_SIZE 10, 7 items ends
        // load-more. Exactly 10 keeps it open, and if the next page is empty it ends there.
        if (data.size() < PAGE_SIZE) {
            adapter.loadMoreEnd(false);
            Toast.makeText(getActivity(), "no more data", Toast.LENGTH_SHORT).show();
        } else {
            adapter.loadMoreComplete();
        }
    }

    private void queryOrderPage(SortedMap<String, String> map) {
        // Records whether this request started as a refresh. A load-more response that arrives
        // after a pull-to-refresh has started has refresh false while isRefresh is true, so it is
        // dropped.
        final boolean refresh = isRefresh;
        OkHttpClientManager.postAsyn("http://orders.example/ability/grabOrderController/queryOrderPage", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {

            }

            @Override
            public void onAfter() {
                // Runs after both success and error, so load-more is re-enabled and the spinner
                // stops whatever the result.
                adapter.setEnableLoadMore(true);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Request request, Exception e) {
                if (!isRefresh) mNextRequestPage--;//失败的一页下次重新请求
                adapter.loadMoreComplete();
                ToastUtil.showToast(getActivity(), "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo<DataVo<OrderVo>> resultData = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<DataVo<OrderVo>>>() {
                });

                if (!TextUtils.equals(resultData.getCode(), "0000")) {
                    if (!isRefresh) mNextRequestPage--;
                    adapter.loadMoreComplete();
                    ToastUtil.showToast(getActivity(), resultData.getMsg());
                } else if (refresh || !isRefresh) {//刷新开始后才回来的下一页不再显示
                    setData(resultData.getData().getOrderList());
                }
            }
        }, map);
    }

    //提交订单操作（与我的订单页面相同的请求），成功后关闭dialog并刷新列表
    private void submit(String api, SortedMap<String, String> map, final Dialog dialog) {
        // Adds the order number of the clicked item and signs the map last. The caller's map is
        // changed in place.
        map.put("orderNum", orderVo.getOrderNum());
        map.put("sign", ToolUtil.getSign(map));
        OkHttpClientManager.postAsyn("http://orders.example/ability/grabOrderController/" + api, new OkHttpClientManager.ResultCallback<String>() {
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
                ResultDataVo resultData = ResultParserUtil.parseJSON(response, ResultDataVo.class);
                // A response that fails to parse shows the generic server-error toast. A
                // non-success code shows the server's message.
                if (null == resultData || !TextUtils.equals(resultData.getCode(), "0000")) {
                    ToastUtil.showToast(getActivity(), null == resultData ? "服务器异常" : resultData.getMsg());
                } else {
                    // On success, closes the dialog and reloads from page 1 the same way a
                    // pull-to-refresh does, so the changed order shows its new state.
                    dialog.dismiss();
                    swipeRefreshLayout.setRefreshing(true);
                    mNextRequestPage = 1;
                    adapter.setEnableLoadMore(false);
                    isRefresh = true;
                    refresh();
                }
            }
        }, map);
    }


    //显示改单 dialog
    private void showChangeOrderDialog() {

        // Each dialog is built and wired once, on first use, and reused after that. The listeners
        // read orderVo only when clicked.
        if (changeOrderDialog == null) {
            changeOrderDialog = new ChangeOrderDialog(getActivity());
            changeOrderDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(changeOrderDialog.getEtPhone().getText().toString().trim())) {
                        ToastUtil.showToast(getActivity(), "手机号不能为空");
                        return;
                    }
                    SortedMap<String, String> map = ToolUtil.getSortedMaps();
                    // A change-order request always sends reason "1". The phone field is required,
                    // and the remark may be empty.
                    map.put("reason", "1");
                    map.put("targetUserPhone", changeOrderDialog.getEtPhone().getText().toString().trim());
                    map.put("remark", changeOrderDialog.getEtRemark().getText().toString().trim());
                    submit("transferOrderStart", map, changeOrderDialog);
                }
            });

            //关闭dialog
            changeOrderDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disMissChangeOrderDialog();
                }
            });
        }
        if (!changeOrderDialog.isShowing()) {
            changeOrderDialog.show();
        }
    }

    //取消改单dialog
    private void disMissChangeOrderDialog() {
        if (null != changeOrderDialog && changeOrderDialog.isShowing()) {
            changeOrderDialog.dismiss();
        }
    }


    //显示退单dialog
    private void showRetreatOrderDialog() {

        if (retreatOrderDialog == null) {
            retreatOrderDialog = new RetreatOrderDialog(getActivity());
            retreatOrderDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the checked radio button to reason 1 to 5 by its position in the list.
                    // If nothing is checked, getCheckedRadioButtonId gives -1, indexOf returns -1,
                    // and the +1 gives 0, which is rejected. Checking the second button gives
                    // reason 2.
                    int reason = Arrays.asList(R.id.rb_dialog_one, R.id.rb_dialog_two, R.id.rb_dialog_three, R.id.rb_dialog_four,
                            R.id.rb_dialog_five).indexOf(retreatOrderDialog.getRgRetreat().getCheckedRadioButtonId()) + 1;
                    if (reason == 0) {
                        ToastUtil.showToast(getActivity(), "退单原因不能为空");
                        return;
                    }
                    SortedMap<String, String> map = ToolUtil.getSortedMaps();
                    map.put("reason", String.valueOf(reason));
                    map.put("remark", retreatOrderDialog.getEtRemark().getText().toString().trim());
                    submit("chargebackOrderStart", map, retreatOrderDialog);
                }
            });

            //关闭dialog
            retreatOrderDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disMissRetreatOrderDialog();
                }
            });
        }
        if (!retreatOrderDialog.isShowing()) {
            retreatOrderDialog.show();
        }
    }

    //取消退单dialog
    private void disMissRetreatOrderDialog() {
        if (null != retreatOrderDialog && retreatOrderDialog.isShowing()) {
            retreatOrderDialog.dismiss();
        }
    }


    //显示备注dialog
    private void showRemarksDialog() {

        if (remarksDialog == null) {
            remarksDialog = new RemarksDialog(getActivity());
            remarksDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The date picker's month is zero-based, hence the +1. Months below 10 are
                    // zero-padded, so month index 2 becomes "03". The day is added unpadded. The
                    // hour is the time picker's displayed string at its current value index,
                    // followed by ":00:00".
                    int month = remarksDialog.getDpDate().getMonth() + 1;
                    SortedMap<String, String> map = ToolUtil.getSortedMaps();
                    map.put("frozenDate", remarksDialog.getDpDate().getYear() + "-" + (month < 10 ? "0" + month : String.valueOf(month)) + "-" + remarksDialog.getDpDate().getDayOfMonth()
                            + " " + remarksDialog.getDpTime().getDisplayedValues()[remarksDialog.getDpTime().getValue()] + ":00:00");
                    map.put("remark", remarksDialog.getEtRemark().getText().toString().trim());
                    submit("orderAnnotation", map, remarksDialog);
                }
            });

            //关闭dialog
            remarksDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disMissRemarksDialog();
                }
            });
        }
        if (!remarksDialog.isShowing()) {
            remarksDialog.show();
        }
    }

    //取消备注dialog
    private void disMissRemarksDialog() {
        if (null != remarksDialog && remarksDialog.isShowing()) {
            remarksDialog.dismiss();
        }
    }

    //显示申诉dialog
    private void showStatementDialog() {

        if (statementDialog == null) {
            statementDialog = new StatementDialog(getActivity());
            statementDialog.getTvSave().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An appeal sends only the explanation text, and it may be empty.
                    SortedMap<String, String> map = ToolUtil.getSortedMaps();
                    map.put("remark", statementDialog.getEtExplain().getText().toString().trim());
                    submit("finishOrder", map, statementDialog);
                }
            });

            //关闭dialog
            statementDialog.getTvClose().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disMissStatementDialog();
                }
            });
        }
        if (!statementDialog.isShowing()) {
            statementDialog.show();
        }
    }

    //取消申诉dialog
    private void disMissStatementDialog() {
        if (null != statementDialog && statementDialog.isShowing()) {
            statementDialog.dismiss();
        }
    }


    private void setFullScreenEnable(boolean isFullScreen) {
        // The requested mode either sets or clears FLAG_FULLSCREEN on a copy of the window
        // attributes. FLAG_LAYOUT_NO_LIMITS is added in both cases.
        final Window window = getActivity().getWindow();
        WindowManager.LayoutParams winParma = window.getAttributes();
        if (isFullScreen) {
            winParma.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            winParma.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.setAttributes(winParma);
    }
}
