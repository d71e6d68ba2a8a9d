/*
 * Fetches the ranking list from the server and shows it in a vertical RecyclerView. findView binds
 * the list and sets the title, and initControl gives the list a linear layout and an empty
 * adapter. refreshViewData builds the signed parameter map and posts it. The response callback,
 * which OkHttpClientManager runs on the main thread, either hands the parsed list to the adapter
 * or shows a toast. The back button's click only finishes the activity.
 */
package com.lenovo.expressbrother.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.adapter.RankingListAdapter;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.vo.RankingListVo;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.squareup.okhttp.Request;

import java.util.SortedMap;

/**
 * 排行榜：按完成的订单数排名
 */
public class RankingListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned in findView and read in initControl, so findView must run first.
     */
    private RecyclerView recyclerView;
    private RankingListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);
    }

    @Override
    protected void parseBundle() {

    }

    @Override
    protected void findView() {
        ((TextView) findViewById(R.id.text_title)).setText("排行榜");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    @Override
    protected void initControl() {
        findViewById(R.id.ll_back).setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RankingListAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void refreshViewData() {
        // Base parameters come from ToolUtil. The "sign" entry is put after them, so getSign is
        // given the map before it holds a sign.
        SortedMap<String, String> sortedMap = ToolUtil.getSortedMaps();
        sortedMap.put("sign", ToolUtil.getSign(sortedMap));
        queryRankingList(sortedMap);
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener, so any click here closes
        // the screen.
        finish();
    }

    /**
     * 排行榜
     *
     * @param sortedMap 参数
     */
    private void queryRankingList(SortedMap<String, String> sortedMap) {
        OkHttpClientManager.postAsyn("http://service.example/ability/grabOrderController/queryRankingList", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(RankingListActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                // Parsing through a type token turns the JSON list elements into RankingListVo
                // objects. A null result is handled like a server failure.
                ResultDataVo<RankingListVo> resultDataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<RankingListVo>>() {
                });
                if (resultDataVo != null) {
                    // Only code "0000" replaces the adapter's data. Any other code shows the
                    // server's own msg as a toast.
                    if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                        adapter.setNewData(resultDataVo.getList());
                    } else {
                        ToastUtil.showToast(RankingListActivity.this, resultDataVo.getMsg());
                    }
                } else {
                    ToastUtil.showToast(RankingListActivity.this, "服务器异常");
                }
            }
        }, sortedMap);
    }
}
