/*
 * Hosts a WebView that loads the URL passed as the "url" argument and connects the page to native
 * code. Pull-to-refresh reloads the page, and loading progress drives the spinner. When loading
 * reaches 100, the page's webLoadFinished() is called. Link navigation is not handled in place:
 * each URL opens in a new WebViewActivity. The page reaches native code through
 * JavaScriptInterface, which can read the cached user, toggle pull-to-refresh, log out, or open an
 * ID-card screen. That screen's result returns through onActivityResult and is passed to the
 * page's idCardResult().
 */
package com.lenovo.expressbrother.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lenovo.expressbrother.ProjectApplication;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.activity.CardReaderActivity;
import com.lenovo.expressbrother.activity.IDCardUploadActivity;
import com.lenovo.expressbrother.activity.IDCardUploadNewActivity;
import com.lenovo.expressbrother.activity.LoginActivity;
import com.lenovo.expressbrother.activity.WebViewActivity;

import java.util.Objects;

public class WebViewFragment extends Fragment {
    //证件照片页面的请求码
    private static final int ID_CARD_REQUEST = 300;

    private WebView webView;
    private SwipeRefreshLayout swipeLayout;
    private String loadUrl;
    /**
     * Used by jsReflashAble to move view changes off the JavaScript bridge thread onto the
     * handler's looper.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        swipeLayout = view.findViewById(R.id.swipe_container);
        webView = view.findViewById(R.id.wb_main);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must hold "url". Without arguments this line throws before the page
        // loads.
        loadUrl = getArguments().getString("url");
        initData();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initData() {
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        swipeLayout.setColorSchemeResources(R.color.refresh_color1,
                R.color.refresh_color1,
                R.color.refresh_color2,
                R.color.refresh_color3);

        WebSettings settings = webView.getSettings();

        // 支持DomStorage缓存,对局部刷新有用
        settings.setDomStorageEnabled(true);
        // 支持JavaScript,默认是false
        settings.setJavaScriptEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);

        // The database and app-cache storage share one directory under the app's private files
        // dir.
        String path = Objects.requireNonNull(getActivity()).getFilesDir().getAbsolutePath() + "/webcache";
        settings.setDatabasePath(path);
        settings.setAppCachePath(path);
        settings.setAppCacheEnabled(true);

        // The page reaches these methods under the name window.JavaScriptInterface.
        webView.addJavascriptInterface(new JavaScriptInterface(), "JavaScriptInterface");

        webView.loadUrl(loadUrl);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page requests opens in a new WebViewActivity with request
                // code 100, sent through the activity, so its result does not come back to this
                // fragment. Returning true keeps this WebView on its current page.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", url);
                getActivity().startActivityForResult(intent, 100);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i("00", "onReceivedError");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // When the page is fully loaded, the spinner stops and the page is told it
                // finished. Any lower value turns the spinner on, so pages the page loads itself
                // also show it. The null check skips the callback if the fragment has already
                // detached.
                if (newProgress == 100) {
                    swipeLayout.setRefreshing(false);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript: webLoadFinished()");
                            }
                        });
                    }
                } else {
                    if (!swipeLayout.isRefreshing()) {
                        swipeLayout.setRefreshing(true);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * 证件照片页面的结果交给网页的idCardResult(isJump, kdxgorderid, code, phonenumber)；isClose时关闭网页页面，业务标签页则重新加载
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored, so data is non-null past this
        // check.
        if (requestCode != ID_CARD_REQUEST || resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data.getBooleanExtra("isClose", false)) {
            if (getActivity() instanceof WebViewActivity) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else {
                webView.reload();
            }
        } else {
            // Each string extra is inserted between single quotes. A missing extra is concatenated
            // as the text null inside the quotes.
            webView.loadUrl("javascript: idCardResult(" + data.getBooleanExtra("isJump", false) + ", '" + data.getStringExtra("kdxgorderid")
                    + "', '" + data.getStringExtra("code") + "', '" + data.getStringExtra("phonenumber") + "')");
        }
    }

    private class JavaScriptInterface {

        /**
         * JS端通过window.JavaScriptInterface.getUserId()获取userId
         */
        @JavascriptInterface
        public String getUserId() {
            // Each getter returns "" when no user is cached, so the page always receives a string.
            if (ProjectApplication.context().getUserInfoCache() != null) {
                return ProjectApplication.context().getUserInfoCache().getID();
            }
            return "";
        }

        @JavascriptInterface
        public String getUserPhone() {
            if (ProjectApplication.context().getUserInfoCache() != null) {
                return ProjectApplication.context().getUserInfoCache().getPHONENUMBER();
            }
            return "";
        }

        @JavascriptInterface
        public String getUserName() {
            if (ProjectApplication.context().getUserInfoCache() != null) {
                return ProjectApplication.context().getUserInfoCache().getKDXGNAME();
            }
            return "";
        }

        /**
         * 判断是否可以下拉刷新
         *
         * @param reflashAble
         */
        @JavascriptInterface
        public void jsReflashAble(final boolean reflashAble) {
            System.out.println("js返回结果:" + reflashAble);
            // Bridge methods do not run on the UI thread, so the enable change is posted through
            // handler before it touches the SwipeRefreshLayout.
            handler.post(new Runnable() {
                public void run() {
                    if (reflashAble) {
                        swipeLayout.setEnabled(true);
                    } else {
                        swipeLayout.setEnabled(false);
                    }
                }
            });
        }

        /**
         * 打开证件照片页面：page为CardReader（号码实名）、IDCardUpload（面签照片上传）或IDCardUploadNew（照片上传新流程）
         */
        @JavascriptInterface
        public void startIdCardPage(String page, String phonenumber, String kdxgorderid, String ordertype) {
            // Any page value other than the two upload names, including null, opens
            // CardReaderActivity. The fragment's own startActivityForResult sends the result back
            // to this fragment's onActivityResult.
            Class<?> cls = "IDCardUpload".equals(page) ? IDCardUploadActivity.class
                    : "IDCardUploadNew".equals(page) ? IDCardUploadNewActivity.class : CardReaderActivity.class;
            startActivityForResult(new Intent(getActivity(), cls).putExtra("phonenumber", phonenumber)
                    .putExtra("kdxgorderid", kdxgorderid).putExtra("ordertype", ordertype), ID_CARD_REQUEST);
        }

        //用户退出登录,清空SharedPreferences中的数据
        @JavascriptInterface
        public void logout() {
            // The clear-task flags start the login screen as the only task, so back cannot return
            // to logged-in pages. The "user" preferences are then cleared and this activity is
            // finished.
            startActivity(new Intent(getActivity(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            Objects.requireNonNull(getActivity()).getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
            Objects.requireNonNull(getActivity()).finish();
        }
    }
}
