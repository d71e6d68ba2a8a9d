/*
 * Card-collection screen: two radio buttons show available and total card counts, and a paged,
 * searchable list shows card orders. refreshTopData resets the paging state and fetches the
 * counts; refreshBottomData then fetches one page for the current search text and page number. A
 * swipe, a search key press, the first display and a successful return from the application form
 * each run both calls in that order. Load-more raises mNextRequestPage and clears isRefresh before
 * fetching, and a failed load-more lowers the page again so the same page is retried.
 */
package com.lenovo.expressbrother.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.reflect.TypeToken;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.adapter.CollarCardAdapter;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.view.SpaceItemDecoration;
import com.lenovo.expressbrother.vo.CollarCardVo;
import com.lenovo.expressbrother.vo.CountVo;
import com.lenovo.expressbrother.vo.DataVo;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.squareup.okhttp.Request;

import java.util.List;
import java.util.SortedMap;

/**
 * 领卡
 */
public class CollarCardActivity extends BaseActivity implements View.OnClickListener {
	private RadioButton rb_card_available, rb_card_all;
	private EditText et_search_order;
	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private CollarCardAdapter adapter;

	/**
	 * Next 1-based page to request. refreshTopData sets it back to 1 and each load-more adds one,
	 * so after the first page a load-more asks for page 2.
	 */
	private int mNextRequestPage = 1;
	private static final int PAGE_SIZE = 10;
	/**
	 * True while the current list request should replace the list, false while it should append a
	 * further page.
	 */
	private boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collar_card);
	}

	@Override
	protected void findView() {
		((TextView) findViewById(R.id.text_title)).setText("领卡");
		rb_card_available = (RadioButton) findViewById(R.id.rb_card_available);
		rb_card_all = (RadioButton) findViewById(R.id.rb_card_all);
		et_search_order = (EditText) findViewById(R.id.et_search_order);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
	}

	@Override
	protected void parseBundle() {

	}

	@Override
	protected void initControl() {
		et_search_order.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard(et_search_order, false);
					// Order matters: refreshTopData resets mNextRequestPage and isRefresh, and
					// refreshBottomData reads them to build the page request.
					refreshTopData();
					refreshBottomData();
				}
				// Returning false leaves the editor action to its default handling as well.
				return false;
			}
		});

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.tv_apply_card).setOnClickListener(this);
		swipeRefreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		adapter = new CollarCardAdapter();
		adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
			@Override
			public void onLoadMoreRequested() {
				mNextRequestPage++;
				isRefresh = false;
				refreshBottomData();
			}
		}, recyclerView);
		recyclerView.addItemDecoration(new SpaceItemDecoration(false, 10, 30));
		recyclerView.setAdapter(adapter);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshTopData();
				refreshBottomData();
			}
		});
	}

	@Override
	protected void refreshViewData() {
		swipeRefreshLayout.setRefreshing(true);
		refreshTopData();
		refreshBottomData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			case R.id.tv_apply_card:
				startActivityForResult(new Intent(this, CollarCardDetailsActivity.class), 100);
				break;
		}
	}

	/**
	 * 获取申请数以及数量
	 */
	private void refreshTopData() {
		mNextRequestPage = 1;
		isRefresh = true;
		adapter.setEnableLoadMore(false);// 这里的作用是防止下拉刷新的时候还可以上拉加载

		SortedMap<String, String> sortedMaps = ToolUtil.getSortedMaps();
		// The sign is put after every other parameter, so it is computed over the complete map.
		sortedMaps.put("sign", ToolUtil.getSign(sortedMaps));
		queryTdCardOrderCount(sortedMaps);
	}

	private void queryTdCardOrderCount(SortedMap<String, String> sortedMaps) {
		OkHttpClientManager.postAsyn("http://card-service.example/ability/cardController/queryTdCardOrderCount", new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onBefore() {

			}

			@Override
			public void onAfter() {
			}

			@Override
			public void onError(Request request, Exception e) {
				ToastUtil.showToast(CollarCardActivity.this, "服务器异常");
			}

			@Override
			public void onResponse(String response) {
				ResultDataVo<CountVo> dataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<CountVo>>() {
				});
				if (dataVo != null) {
					if (TextUtils.equals(dataVo.getCode(), "0000")) {
						// The string resource contains a 0, which is replaced by the count text
						// returned by the server.
						rb_card_available.setText(getString(R.string.available_card_text).replace("0", dataVo.getData().getAvailableCount()));
						rb_card_all.setText(getString(R.string.all_card_text).replace("0", dataVo.getData().getTotalCount()));
					} else {
						ToastUtil.showToast(CollarCardActivity.this, dataVo.getMsg());
					}
				} else {
					ToastUtil.showToast(CollarCardActivity.this, "服务器异常");
				}
			}
		}, sortedMaps);
	}

	/**
	 * 获取申请列表
	 */
	private void refreshBottomData() {
		SortedMap<String, String> sortedMaps = ToolUtil.getSortedMaps();
		sortedMaps.put("orderNum", et_search_order.getText().toString().trim());
		sortedMaps.put("pageSize", String.valueOf(PAGE_SIZE));
		sortedMaps.put("pageCurrent", String.valueOf(mNextRequestPage));
		sortedMaps.put("sign", ToolUtil.getSign(sortedMaps));

		queryTdCardOrderPage(sortedMaps);
	}

	private void queryTdCardOrderPage(SortedMap<String, String> sortedMaps) {
		// Keeps the mode this request was sent in. onResponse compares it with the live isRefresh
		// to tell whether a refresh has started since this request went out.
		final boolean refresh = isRefresh;
		OkHttpClientManager.postAsyn("http://card-service.example/ability/cardController/queryTdCardOrderPage", new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onBefore() {

			}

			@Override
			public void onAfter() {
				// Runs after success and failure alike. It re-enables the load-more that
				// refreshTopData disabled and stops the swipe spinner.
				adapter.setEnableLoadMore(true);
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onError(Request request, Exception e) {
				if (!isRefresh) mNextRequestPage--;// 失败的一页下次再请求
				adapter.loadMoreComplete();
				ToastUtil.showToast(CollarCardActivity.this, "服务器异常");
			}

			@Override
			public void onResponse(String response) {
				ResultDataVo<DataVo<CollarCardVo>> dataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<DataVo<CollarCardVo>>>() {
				});
				if (dataVo != null) {
					if (TextUtils.equals(dataVo.getCode(), "0000")) {
						// Shown when this request was a refresh, or when it was a load-more and no
						// refresh has started since. A load-more reply that arrives after a
						// refresh began (refresh false, isRefresh true) is dropped.
						if (refresh || !isRefresh) {// 刷新开始后才回来的下一页不再显示
							setData(dataVo.getData().getList());
						}
					} else {
						if (!isRefresh) mNextRequestPage--;
						adapter.loadMoreComplete();
						ToastUtil.showToast(CollarCardActivity.this, dataVo.getMsg());
					}
				} else {
					if (!isRefresh) mNextRequestPage--;
					adapter.loadMoreComplete();
					ToastUtil.showToast(CollarCardActivity.this, "服务器异常");
				}
			}
		}, sortedMaps);
	}

	/**
	 * A refresh replaces the list even with null data, while a load-more appends only non-empty
	 * pages. With PAGE_SIZE 10, a page of 7 ends loading more and a page of exactly 10 allows
	 * another request; null data calls loadMoreComplete.
	 */
	private void setData(List<CollarCardVo> data) {
		if (isRefresh) {
			adapter.setNewData(data);
		} else {
			if (data != null && data.size() > 0) {
				adapter.addData(data);
			}
		}

		if (data != null && data.size() < PAGE_SIZE) {
			adapter.loadMoreEnd(false);
		} else {
			adapter.loadMoreComplete();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 matches the launch of the application form, which returns RESULT_OK
		// only after a successful submission.
		if (resultCode == RESULT_OK && requestCode == 100) {
			swipeRefreshLayout.setRefreshing(true);
			refreshTopData();
			refreshBottomData();
		}
	}
}
