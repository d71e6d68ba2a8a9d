/*
 * Login page: a cached user skips straight to MainActivity; otherwise both fields are checked, the
 * request parameters are signed and posted, and a success code stores the returned user and opens
 * MainActivity.
 */
package com.lenovo.expressbrother.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lenovo.expressbrother.ProjectApplication;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.OkHttpClientManager;
import com.lenovo.expressbrother.util.ResultParserUtil;
import com.lenovo.expressbrother.util.ToastUtil;
import com.lenovo.expressbrother.util.ToolUtil;
import com.lenovo.expressbrother.vo.ResultDataVo;
import com.lenovo.expressbrother.vo.UserVo;
import com.squareup.okhttp.Request;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_login_phone, et_login_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first so mallApplication is set before the cache check.
        super.onCreate(savedInstanceState);
        //已经登录过，直接进入首页
        if (mallApplication.getUserInfoCache() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning before setContentView means the BaseActivity hooks never run for this
            // instance.
            return;
        }
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void parseBundle() {

    }

    @Override
    protected void findView() {
        et_login_phone = (EditText) findViewById(R.id.et_login_phone);
        et_login_password = (EditText) findViewById(R.id.et_login_password);
    }

    @Override
    protected void initControl() {
        findViewById(R.id.tv_login).setOnClickListener(this);
    }

    @Override
    protected void refreshViewData() {

    }

    @Override
    public void onClick(View v) {
        // The phone number is trimmed but the password is sent exactly as typed.
        String phone = et_login_phone.getText().toString().trim();
        String password = et_login_password.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(this, "手机号不能为空");
        } else if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(this, "密码不能为空");
        } else {
            // TreeMap iterates keys in sorted order, so getSign and the request always see the
            // entries in the same order.
            SortedMap<String, String> sortedMap = new TreeMap<>();
            sortedMap.put("requestId", ToolUtil.getRequestId());
            sortedMap.put("appid", "YOUR_APP_ID");
            sortedMap.put("phoneNumber", phone);
            sortedMap.put("password", password);
            // The sign is computed while the map holds only the four other entries, so it does not
            // cover itself; putting it earlier would change the input.
            sortedMap.put("sign", ToolUtil.getSign(sortedMap));
            login(sortedMap);
        }
    }

    private void login(SortedMap<String, String> sortedMap) {
        // onBefore and onAfter bracket the request with the loading dialog.
        OkHttpClientManager.postAsyn("http://service.example/ability/grabOrderController/login", new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onBefore() {
                showDialog();
            }

            @Override
            public void onAfter() {
                disMissDialog();
            }

            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.showToast(LoginActivity.this, "服务器异常");
            }

            @Override
            public void onResponse(String response) {
                ResultDataVo<UserVo> resultDataVo = ResultParserUtil.parseJSON(response, new TypeToken<ResultDataVo<UserVo>>() {
                });
                // A null parse result is reported with the same message as onError.
                if (resultDataVo == null) {
                    ToastUtil.showToast(LoginActivity.this, "服务器异常");
                } else if (TextUtils.equals(resultDataVo.getCode(), "0000")) {
                    // The user is stored as Gson JSON so getUserInfoCache can parse it back, and
                    // the beginRobOrder flag is reset for the new session.
                    mallApplication.setUserInfoCache(new Gson().toJson(resultDataVo.getData()));
                    ProjectApplication.setBeginRobOrder(false);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else {
                    ToastUtil.showToast(LoginActivity.this, resultDataVo.getMsg());
                }
            }
        }, sortedMap);
    }
}
