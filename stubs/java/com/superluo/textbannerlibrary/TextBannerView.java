// Stand-in for a modified TextBannerView (com.superluo.textbannerlibrary), which no Maven registry serves:
// a one-line notice ticker that shows each notice title in turn and reports taps on the shown notice.
package com.superluo.textbannerlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.superluo.textbannerlibrary.vo.MessageVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewFlipper ticker: setDatas swaps its children for one single-line, end-ellipsized TextView
 * per notice title, up to maxCount, and a tap passes that notice and its index to the listener.
 * Once startViewAnimator sets started, a main-looper Runnable reposts itself every 3000 ms,
 * flipping only when two or more lines exist; setDatas restarts that wait and stopViewAnimator
 * cancels it.
 */
public class TextBannerView extends ViewFlipper {
    //每条公告停留的时间
    private static final long INTERVAL_MS = 3000;
    //上下滚动动画的时长
    private static final long ANIM_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MessageVo> datas = new ArrayList<>();
    private ITextBannerItemClickListener itemClickListener;
    private boolean started;

    private final Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            if (getChildCount() > 1) {
                showNext();
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TextBannerView(Context context) {
        this(context, null);
    }

    public TextBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    public void setItemOnClickListener(ITextBannerItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * 设置要滚动的公告
     *
     * @param context  用于创建每条公告的 TextView
     * @param list     公告列表（按服务器给的顺序）
     * @param maxCount 最多显示的条数，只取列表的前 maxCount 条
     */
    public void setDatas(Context context, ArrayList<MessageVo> list, int maxCount) {
        datas.clear();
        removeAllViews();
        if (list != null) {
            for (int i = 0; i < list.size() && i < maxCount; i++) {
                datas.add(list.get(i));
                addView(createItemView(context, list.get(i), i));
            }
        }
        if (started) {
            handler.removeCallbacks(nextRunnable);
            handler.postDelayed(nextRunnable, INTERVAL_MS);
        }
    }

    /**
     * 开始滚动（没有数据时先记下，数据到了就开始换条）
     */
    public void startViewAnimator() {
        started = true;
        handler.removeCallbacks(nextRunnable);
        handler.postDelayed(nextRunnable, INTERVAL_MS);
    }

    /**
     * 停止滚动
     */
    public void stopViewAnimator() {
        started = false;
        handler.removeCallbacks(nextRunnable);
    }

    private TextView createItemView(Context context, MessageVo messageVo, final int position) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(messageVo.getTitle());
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(datas.get(position), position);
                }
            }
        });
        return textView;
    }

    private static Animation slide(float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIM_MS);
        return animation;
    }
}
