/*
 * Bottom-anchored dialog that lets the user pick one string from a caller-supplied array through a
 * NumberPicker whose value is an index into that array. The constructor inflates the layout and
 * configures the picker at once, so labels must be non-null and non-empty before construction.
 * show() attaches the inflated view and sizes the window each time it runs. Callers read the
 * choice through getDpContent().
 */
package com.lenovo.expressbrother.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;

import com.lenovo.expressbrother.R;

public class NumberPickerDialog extends Dialog {
    private Context context;
    /**
     * Static so it can be passed to super(...), where instance fields can't yet be read.
     */
    private static int style = R.style.dialog_style;
    private NumberPicker dpContent;
    private String[] labels;
    private String defaultLabel;
    private View dialogView;

    public NumberPickerDialog(Context context, String[] labels, String defaultLabel) {
        super(context, style);
        this.context = context;
        this.labels = labels;
        this.defaultLabel = defaultLabel;
        init();
    }

    private void init() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_dialog_number_picker, null);
        dpContent = dialogView.findViewById(R.id.dp_dialog_content);
        // Blocking descendant focus keeps the picker's internal input field from gaining focus, so
        // values change by scrolling rather than typing.
        dpContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Displayed values come before the range. With min 0 and max length-1, each index maps to
        // one label: {"A","B","C"} gives values 0, 1 and 2.
        dpContent.setDisplayedValues(labels);
        dpContent.setMinValue(0);
        // Picker values are indexes into labels, 0..length-1. An empty array gives max -1, which
        // NumberPicker rejects.
        dpContent.setMaxValue(labels.length - 1);
        // Preselects the first label equal to defaultLabel. TextUtils.equals accepts null. If nothing
        // matches, the current value stays.
        for (int i = 0; i < labels.length; i++) {
            if (TextUtils.equals(defaultLabel, labels[i])) {
                dpContent.setValue(i);
                break;
            }
        }
    }

    @Override
    public void show() {
        // The content view is set here rather than in init(), so each call to show() re-attaches
        // the same inflated view.
        setContentView(dialogView);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);                    // dialog显示在底部
        window.setWindowAnimations(R.style.DialogTranslate);  // 添加动画
        // 获取和mDialog相关联的窗口的属性，可以设置它的尺寸和位置
        android.view.WindowManager.LayoutParams lp = this.getWindow().getAttributes();

        // MATCH_PARENT width, together with the zeroed decor padding below, makes the bottom sheet
        // span the full screen width.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        this.getWindow().setAttributes(lp);
        super.show();
    }

    /**
     * getValue() on the returned picker is an index into labels, not the label text.
     */
    public NumberPicker getDpContent() {
        return dpContent;
    }
}
