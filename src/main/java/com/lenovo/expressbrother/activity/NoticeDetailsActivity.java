/*
 * Shows one notice passed in by the caller: the title bar text is fixed, the notice's title,
 * creation date and content fill three text views, and the back area closes the page.
 */
package com.lenovo.expressbrother.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.superluo.textbannerlibrary.vo.MessageVo;

/**
 * 公告详情，参数messageVo
 */
public class NoticeDetailsActivity extends BaseActivity implements View.OnClickListener {
    private MessageVo messageVo;
    private TextView tv_notice_title, tv_notice_time, tv_notice_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_details);
    }

    @Override
    protected void parseBundle() {
        // The caller must pass messageVo; refreshViewData reads it without a null check.
        messageVo = (MessageVo) getIntent().getSerializableExtra("messageVo");
    }

    @Override
    protected void findView() {
        ((TextView) findViewById(R.id.text_title)).setText("公告详情");
        tv_notice_title = (TextView) findViewById(R.id.tv_notice_title);
        tv_notice_time = (TextView) findViewById(R.id.tv_notice_time);
        tv_notice_content = (TextView) findViewById(R.id.tv_notice_content);
    }

    @Override
    protected void initControl() {
        findViewById(R.id.ll_back).setOnClickListener(this);
    }

    @Override
    protected void refreshViewData() {
        tv_notice_title.setText(messageVo.getTitle());
        tv_notice_time.setText(messageVo.getCreateDate());
        tv_notice_content.setText(messageVo.getContent());
    }

    @Override
    public void onClick(View v) {
        // ll_back is the only view given this listener, so any click here finishes the page.
        finish();
    }
}
