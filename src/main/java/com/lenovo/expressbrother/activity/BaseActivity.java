/*
 * Abstract base for the app's pages: it caches the Application object, turns setContentView into a
 * fixed four-step setup sequence, and offers one reusable loading dialog plus a soft-keyboard
 * toggle.
 */
package com.lenovo.expressbrother.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.expressbrother.ProjectApplication;
import com.lenovo.expressbrother.dialog.LoadingDialog;

/**
 * 页面基类：子类setContentView之后依次调用 parseBundle、findView、initControl、refreshViewData
 */
public abstract class BaseActivity extends FragmentActivity {
    protected ProjectApplication mallApplication;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before subclasses call setContentView, as long as they call super.onCreate first, so
        // the hooks can use it.
        mallApplication = (ProjectApplication) getApplication();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The hooks run only after the layout is inflated, so findViewById in findView works; a
        // subclass that never calls setContentView, like LoginActivity after its redirect, never
        // runs them.
        super.setContentView(layoutResID);
        parseBundle();
        findView();
        initControl();
        refreshViewData();
    }

    //获取传入的参数
    protected abstract void parseBundle();

    //获取控件
    protected abstract void findView();

    //设置控件和监听
    protected abstract void initControl();

    //加载数据
    protected abstract void refreshViewData();

    void showDialog() {
        // Created once on first use and reused by later calls.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    void disMissDialog() {
        // Does nothing when no dialog has been created or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * @param isShow true弹出软键盘，false收起软键盘
     */
    void hideKeyboard(View view, boolean isShow) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isShow) {
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
