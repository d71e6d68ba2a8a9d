/*
 * Styles a clickable text span as a blue, underlined link. Subclasses supply onClick.
 */
package com.lenovo.expressbrother.view;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * 可点击的文字片段（蓝色带下划线），点击处理 onClick 由使用处实现
 */
public abstract class ClickTextView extends ClickableSpan {
    private static final int LINK_COLOR = Color.parseColor("#1E88E5");

    @Override
    public void updateDrawState(TextPaint ds) {
        // The colour is parsed once into a constant and applied each time the span is drawn.
        ds.setColor(LINK_COLOR);
        ds.setUnderlineText(true);
    }
}
