/*
 * Card-collection application form. The user picks a collection mode and a city through
 * NumberPickerDialog, types a quantity and remark, and for one mode also a contact name, phone and
 * address. hashMap turns the shown mode and city labels into the codes sent to the server, and
 * index records which field the open picker edits. Save checks the required fields, builds a
 * signed parameter map and posts it through appReceiveCard. A "0000" reply sets RESULT_OK and
 * closes the screen.
 */
package com.lenovo.expressbrother.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.dialog.NumberPickerDialog;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class CollarCardDetailsActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_collar_card_mode, tv_collar_card_city;
	private EditText tv_collar_card_num, et_collar_card_remark, et_collar_card_name, et_collar_card_phone, et_collar_card_address;
	private LinearLayout ll_collar_card_message;
	private int index;//0-领卡模式 1-地市
	private String mode[] = {"非面对面领卡", "面对面领卡"};
	private String city[] = {"塔城", "哈密", "和田", "阿勒泰", "阿图什", "博州", "克拉玛依", "乌鲁木齐", "奎屯", "石河子", "昌吉", "吐鲁番", "库尔勒", "阿克苏", "喀什", "伊犁"};
	/**
	 * Holds both city-to-area-code and mode-to-sendByPost entries, keyed by the exact label text.
	 * The entries in mode and city must match these keys, or lookups return null.
	 */
	private HashMap<String, String> hashMap = new HashMap<String, String>();
	private NumberPickerDialog numberPickerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collar_card_details);
	}

	@Override
	protected void findView() {
		((TextView) findViewById(R.id.text_title)).setText("领卡申请");
		tv_collar_card_mode = (TextView) findViewById(R.id.tv_collar_card_mode);
		tv_collar_card_city = (TextView) findViewById(R.id.tv_collar_card_city);
		tv_collar_card_num = (EditText) findViewById(R.id.tv_collar_card_num);
		((TextView) findViewById(R.id.tv_collar_card_name)).setText(mallApplication.getUserInfoCache().getKDXGNAME());
		et_collar_card_remark = (EditText) findViewById(R.id.et_collar_card_remark);

		et_collar_card_name = (EditText) findViewById(R.id.et_collar_card_name);
		et_collar_card_phone = (EditText) findViewById(R.id.et_collar_card_phone);
		et_collar_card_address = (EditText) findViewById(R.id.et_collar_card_address);
		ll_collar_card_message = (LinearLayout) findViewById(R.id.ll_collar_card_message);
	}

	@Override
	protected void parseBundle() {

	}

	@Override
	protected void initControl() {
		hashMap.put("塔城", "0901");
		hashMap.put("哈密", "0902");
		hashMap.put("和田", "0903");
		hashMap.put("阿勒泰", "0906");
		hashMap.put("阿图什", "0908");
		hashMap.put("博州", "0909");
		hashMap.put("克拉玛依", "0990");
		hashMap.put("乌鲁木齐", "0991");
		hashMap.put("奎屯", "0992");
		hashMap.put("石河子", "0993");
		hashMap.put("昌吉", "0994");
		hashMap.put("吐鲁番", "0995");
		hashMap.put("库尔勒", "0996");
		hashMap.put("阿克苏", "0997");
		hashMap.put("喀什", "0998");
		hashMap.put("伊犁", "0999");

		hashMap.put("非面对面领卡", "2");
		hashMap.put("面对面领卡", "1");

		// Reverse lookup that preselects the city whose code equals the cached user's area code.
		// If nothing matches, the city view keeps its layout text.
		for (Map.Entry<String, String> entry : hashMap.entrySet()) {
			if (TextUtils.equals(entry.getValue(), mallApplication.getUserInfoCache().getAREACODE())) {
				tv_collar_card_city.setText(entry.getKey());
				break;
			}
		}

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_collar_card_mode).setOnClickListener(this);
		findViewById(R.id.ll_collar_card_city).setOnClickListener(this);
		findViewById(R.id.tv_collar_card_save).setOnClickListener(this);
		tv_collar_card_num.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				// Stops a lone leading zero: typing "0" into an empty field turns it into "1".
				if (s.toString().length() == 1 && str.startsWith("0")) {
					s.replace(0, 1, "1");
				}
			}
		});
	}

	@Override
	protected void refreshViewData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			case R.id.ll_collar_card_mode:
				// Set before the dialog opens, so the value-change listener knows which view to
				// update.
				index = 0;
				showNumberPickerDialog(mode, tv_collar_card_mode.getText().toString().trim());
				break;
			case R.id.ll_collar_card_city:
				index = 1;
				showNumberPickerDialog(city, tv_collar_card_city.getText().toString().trim());
				break;
			case R.id.tv_collar_card_save:
				if (TextUtils.isEmpty(tv_collar_card_city.getText().toString().trim())) {
					ToastUtil.showToast(this, "卡地市不能为空");
					return;
				}

				if (TextUtils.isEmpty(tv_collar_card_num.getText().toString().trim())) {
					ToastUtil.showToast(this, "领卡量不能为空");
					return;
				}

				SortedMap<String, String> sortedMaps = ToolUtil.getSortedMaps();
				sortedMaps.put("receiveCount", tv_collar_card_num.getText().toString().trim());
				// A city text that is not a key in hashMap puts null here.
				sortedMaps.put("areaCode", hashMap.get(tv_collar_card_city.getText().toString().trim()));
				sortedMaps.put("receiveRemark", et_collar_card_remark.getText().toString().trim());
				sortedMaps.put("sendByPost", hashMap.get(tv_collar_card_mode.getText().toString().trim()));

				// Mode code "2" needs contact name, phone and address, checked in that order. The
				// first empty one shows a toast and sends nothing. For any other mode these fields
				// are left out of the request.
				if (TextUtils.equals(hashMap.get(tv_collar_card_mode.getText().toString().trim()), "2")) {
					String collar_card_name = et_collar_card_name.getText().toString().trim();
					String collar_card_phone = et_collar_card_phone.getText().toString().trim();
					String collar_card_address = et_collar_card_address.getText().toString().trim();

					if (TextUtils.isEmpty(collar_card_name)) {
						ToastUtil.showToast(this, "联系人不能为空");
						return;
					}

					if (TextUtils.isEmpty(collar_card_phone)) {
						ToastUtil.showToast(this, "联系电话不能为空");
						return;
					}

					if (TextUtils.isEmpty(collar_card_address)) {
						ToastUtil.showToast(this, "联系地址不能为空");
						return;
					}
					sortedMaps.put("contactUsername", collar_card_name);
					sortedMaps.put("contactPhonenum", collar_card_phone);
					sortedMaps.put("contactAddr", collar_card_address);
				}

				// Added last so the signature covers every parameter, including the optional
				// contact fields.
				sortedMaps.put("sign", ToolUtil.getSign(sortedMaps));
				appReceiveCard(sortedMaps);
				break;
		}
	}

	private void showNumberPickerDialog(String[] labels, String defaultValue) {
		numberPickerDialog = new NumberPickerDialog(this, labels, defaultValue);
		// The chosen view updates on each value change, with no confirm step. For the mode, code
		// "1" hides the contact section and any other value shows it.
		numberPickerDialog.getDpContent().setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				switch (index) {
					case 0:
						tv_collar_card_mode.setText(picker.getDisplayedValues()[picker.getValue()]);
						if (TextUtils.equals(hashMap.get(tv_collar_card_mode.getText().toString().trim()), "1")) {
							ll_collar_card_message.setVisibility(View.GONE);
						} else {
							ll_collar_card_message.setVisibility(View.VISIBLE);
						}
						break;
					case 1:
						tv_collar_card_city.setText(picker.getDisplayedValues()[picker.getValue()]);
						break;
					default:
						break;
				}
			}
		});
		numberPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Drops the reference once the dialog closes, however it was closed.
				numberPickerDialog = null;
			}
		});
		if (!numberPickerDialog.isShowing()) {
			numberPickerDialog.show();
		}
	}

	/**
	 * Closes the picker only if one exists and is showing, then clears the reference.
	 */
	private void disMissNumberPickerDialog() {
		if (numberPickerDialog != null && numberPickerDialog.isShowing()) {
			numberPickerDialog.dismiss();
			numberPickerDialog = null;
		}
	}

	/**
	 * 领卡申请
	 */
	private void appReceiveCard(SortedMap<String, String> sortedMaps) {
		OkHttpClientManager.postAsyn("http://card-service.example/ability/cardController/appReceiveCard", new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onBefore() {
				// The progress dialog brackets the request; onAfter closes it on success and
				// failure alike.
				CollarCardDetailsActivity.this.showDialog();
			}

			@Override
			public void onAfter() {
				CollarCardDetailsActivity.this.disMissDialog();
			}

			@Override
			public void onError(Request request, Exception e) {
				ToastUtil.showToast(CollarCardDetailsActivity.this, "服务器异常");
			}

			@Override
			public void onResponse(String response) {
				// Parsed without a data type because only the code and message are read.
				ResultDataVo dataVo = ResultParserUtil.parseJSON(response, ResultDataVo.class);
				if (dataVo != null) {
					if (TextUtils.equals(dataVo.getCode(), "0000")) {
						// RESULT_OK tells the calling screen, which launched this form with
						// request code 100, to reload its counts and list.
						CollarCardDetailsActivity.this.setResult(RESULT_OK);
						CollarCardDetailsActivity.this.finish();
					} else {
						ToastUtil.showToast(CollarCardDetailsActivity.this, dataVo.getMsg());
					}
				} else {
					ToastUtil.showToast(CollarCardDetailsActivity.this, "服务器异常");
				}
			}
		}, sortedMaps);
	}
}
