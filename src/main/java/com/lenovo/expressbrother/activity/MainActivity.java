/*
 * Hosts three tab fragments in one container and switches between them by hiding all three and
 * showing the selected one, so each tab keeps its state while hidden; activity results are passed
 * on to the home tab.
 */
package com.lenovo.expressbrother.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioGroup;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.fragment.HomePageFragment;
import com.lenovo.expressbrother.fragment.OrderFragment;
import com.lenovo.expressbrother.fragment.WebViewFragment;

/**
 * 主页面：首页、订单、业务三个标签
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private Fragment homePageFragment, orderFragment, webViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void parseBundle() {

    }

    @Override
    protected void findView() {
        //页面重建时标签页已经由FragmentManager恢复
        FragmentManager manager = getSupportFragmentManager();
        homePageFragment = manager.findFragmentByTag("home");
        orderFragment = manager.findFragmentByTag("order");
        webViewFragment = manager.findFragmentByTag("web");
        // All three are added in one transaction, so finding home by tag means the other two were
        // restored as well.
        if (homePageFragment == null) {
            homePageFragment = new HomePageFragment();
            orderFragment = new OrderFragment();
            webViewFragment = new WebViewFragment();
            Bundle bundle = new Bundle();
            // Only the web tab receives an argument, its url.
            bundle.putString("url", "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/orderOne.jsp");
            webViewFragment.setArguments(bundle);
            // commitNow adds them synchronously, so they exist before refreshViewData selects the
            // home tab.
            manager.beginTransaction().add(R.id.fl_main_content, homePageFragment, "home")
                    .add(R.id.fl_main_content, orderFragment, "order").add(R.id.fl_main_content, webViewFragment, "web").commitNow();
        }
    }

    @Override
    protected void initControl() {
        ((RadioGroup) findViewById(R.id.rg_main_tab)).setOnCheckedChangeListener(this);
    }

    /**
     * check() fires onCheckedChanged when the selection changes, which shows the home tab on
     * start.
     */
    @Override
    protected void refreshViewData() {
        ((RadioGroup) findViewById(R.id.rg_main_tab)).check(R.id.rb_main_home);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than order or web falls back to the home tab.
        Fragment fragment = checkedId == R.id.rb_main_order ? orderFragment
                : checkedId == R.id.rb_main_web ? webViewFragment : homePageFragment;
        getSupportFragmentManager().beginTransaction().hide(homePageFragment).hide(orderFragment)
                .hide(webViewFragment).show(fragment).commitNow();
    }

    /**
     * 首页和网页通过getActivity().startActivityForResult打开的页面，返回值交给首页处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super lets FragmentActivity route results of requests that fragments made themselves;
        // the explicit call reaches the home fragment for requests sent through the activity.
        super.onActivityResult(requestCode, resultCode, data);
        homePageFragment.onActivityResult(requestCode, resultCode, data);
    }
}
