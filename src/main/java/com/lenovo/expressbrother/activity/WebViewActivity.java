/*
 * Hosts a WebViewFragment inside fl_web_content. parseBundle reads the "url" extra, and
 * refreshViewData passes that value on as the fragment's "url" argument.
 */
package com.lenovo.expressbrother.activity;

import android.os.Bundle;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.fragment.WebViewFragment;

/**
 * 网页，参数url
 */
public class WebViewActivity extends BaseActivity {
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
    }

    @Override
    protected void parseBundle() {
        url = getIntent().getStringExtra("url");
    }

    @Override
    protected void findView() {

    }

    @Override
    protected void initControl() {

    }

    @Override
    protected void refreshViewData() {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        webViewFragment.setArguments(bundle);
        // commitNow applies the transaction synchronously, so the fragment is attached by the time
        // this method returns.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_web_content, webViewFragment).commitNow();
    }
}
