/*
 * Centered dialog for entering a remark together with a date and an hour, with close and save
 * views whose listeners the caller sets. The constructor inflates the layout and fills the hour
 * picker from the time array. It also resizes the DatePicker's inner spinners to 60dp each.
 * findNumberPicker walks the DatePicker's view tree to reach those inner NumberPickers, and
 * resizeTimerPicker rewrites their layout params. show() attaches the view, centres it and pads it
 * 30dp on the left and right.
 */
package com.lenovo.expressbrother.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.util.BasicsUtil;

import java.util.ArrayList;
import java.util.List;

public class RemarksDialog extends Dialog {
    private Context context;
    private static int style = R.style.dialog_style;
    private EditText etRemark;
    private DatePicker dpDate;
    private NumberPicker dpTime;
    private TextView tvClose;
    private TextView tvSave;

    /**
     * Twenty-four hour labels. Picker value i shows time[i], so value 0 means "01" and value 23
     * means "24". Read the chosen hour as time[getValue()].
     */
    private String[] time = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15",
            "16", "17", "18", "19", "20", "21", "22", "23", "24"};

    private View dialogView;

    public RemarksDialog(Context context) {
        super(context, style);
        this.context = context;
        init();
    }

    private void init() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_remarks, null);
        etRemark = dialogView.findViewById(R.id.et_dialog_remark);
        dpDate = dialogView.findViewById(R.id.dp_dialog_date);
        dpTime = dialogView.findViewById(R.id.dp_dialog_time);
        dpTime.setDisplayedValues(time);
        dpTime.setMinValue(0);          //从0开始
        dpTime.setMaxValue(time.length - 1);  //到time数组的最后一个下标
        tvClose = dialogView.findViewById(R.id.tv_dialog_close);
        tvSave = dialogView.findViewById(R.id.tv_dialog_save);
        // Applied in the constructor, before the dialog is first shown, so the resized spinners
        // are in place on first display.
        resizeTimerPicker(dpDate);
        // The hour picker gets the same 60dp width as each date spinner, plus a 10dp left margin.
        // Those margins take effect only under a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BasicsUtil.dip2px(context, 60.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(BasicsUtil.dip2px(context, 10.0F), 0, 0, 0);
        dpTime.setLayoutParams(params);
    }

    /**
     * 重置datePicker中各NumberPicker的宽度和边距
     */
    private void resizeTimerPicker(DatePicker dp) {
        // Every spinner found gets a 60dp width. Only index 1 gets 10dp margins on both sides, so
        // among three spinners the middle one is spaced from its neighbours. With fewer than two
        // found, no margins are added.
        List<NumberPicker> numberPickers = findNumberPicker(dp);
        for (int i = 0; i < numberPickers.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BasicsUtil.dip2px(context, 60.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i == 1) {//第二个NumberPicker两侧留出边距
                params.setMargins(BasicsUtil.dip2px(context, 10.0F), 0, BasicsUtil.dip2px(context, 10.0F), 0);
            } else {
                params.setMargins(0, 0, 0, 0);
            }
            NumberPicker numberPicker = numberPickers.get(i);
            numberPicker.setLayoutParams(params);
        }
    }

    /**
     * Depth-first search that collects NumberPickers that are direct children of viewGroup. As
     * soon as a nested LinearLayout yields any pickers, that nested list is returned, and pickers
     * gathered so far at this level are dropped. Children that are neither NumberPicker nor
     * LinearLayout are skipped, and a null group gives an empty list.
     */
    private List<NumberPicker> findNumberPicker(ViewGroup viewGroup) {
        List<NumberPicker> numberPickers = new ArrayList<NumberPicker>();
        if (null != viewGroup) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof NumberPicker) {
                    numberPickers.add((NumberPicker) child);
                } else if (child instanceof LinearLayout) {
                    List<NumberPicker> result = findNumberPicker((ViewGroup) child);
                    // An empty nested result does not stop the scan; the loop moves on to the next
                    // child.
                    if (result.size() > 0) {
                        return result;
                    }
                }
            }
        }
        return numberPickers;
    }

    @Override
    public void show() {
        setContentView(dialogView);
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogAlpha);  // 添加动画
        android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
        // The 30dp horizontal padding on the decor view insets the full-width window from both
        // screen edges.
        getWindow().getDecorView().setPadding(BasicsUtil.dip2px(context, 30.0F), 0, BasicsUtil.dip2px(context, 30.0F), 0);
        this.getWindow().setAttributes(lp);
        super.show();
    }

    public EditText getEtRemark() {
        return etRemark;
    }

    public DatePicker getDpDate() {
        return dpDate;
    }

    public NumberPicker getDpTime() {
        return dpTime;
    }

    /**
     * Close and save have no click listeners in this class; the caller attaches them.
     */
    public TextView getTvClose() {
        return tvClose;
    }

    public TextView getTvSave() {
        return tvSave;
    }
}
