/*
 * Exercises the card-request list and its application form against the back-end server that
 * AppTestBase seeds. Each test signs a courier in, opens a screen and waits for rows and counts to
 * arrive asynchronously. It then checks paging, search, a result handed back from the form, and
 * the form's validation. Tests change server.state directly, adding orders or removing a courier,
 * to shape the server's answers, and they read it back to see what the form sent. Picker dialogs
 * are driven through pick, which sets the NumberPicker and fires its listener by hand.
 */
package com.lenovo.expressbrother.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import backend.State;
import com.lenovo.expressbrother.AppTestBase;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.adapter.CollarCardAdapter;
import com.lenovo.expressbrother.dialog.NumberPickerDialog;
import com.lenovo.expressbrother.vo.CollarCardVo;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class CollarCardActivityTest extends AppTestBase {

    /**
     * The seeded data for courier 100009 gives three requests, two of them available, as the first
     * test checks.
     */
    private CollarCardActivity openList() {
        signIn("100009");
        return show(Robolectric.setupActivity(CollarCardActivity.class));
    }

    private static CollarCardActivity show(CollarCardActivity list) {
        // Loading is asynchronous. The wait holds until the adapter has rows and the all-requests
        // tab no longer ends in "(0)", so the counts have arrived as well. A courier with no
        // requests would time out here.
        waitFor(() -> rows(list).size() > 0 && !text(list, R.id.rb_card_all).endsWith("(0)"));
        return list;
    }

    /**
     * Reads the adapter's backing list rather than child views, so rows not yet laid out still
     * count.
     */
    private static List<CollarCardVo> rows(Activity list) {
        return ((CollarCardAdapter) ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter()).getData();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Takes a View so that a list item's view can be searched as well as a whole window.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Picks a label in the open picker dialog as turning its wheel does. */
    private static void pick(String label) {
        // setValue alone does not notify listeners. The listener is therefore read from the
        // picker's private mOnValueChangeListener field and called with the old and new index, as
        // turning the wheel would do.
        NumberPicker picker = ((NumberPickerDialog) ShadowDialog.getLatestDialog()).getDpContent();
        int old = picker.getValue();
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(label));
        NumberPicker.OnValueChangeListener listener = ReflectionHelpers.getField(picker, "mOnValueChangeListener");
        listener.onValueChange(picker, old, picker.getValue());
    }

    @Test
    public void homeTileOpensCountsAndRequestsNewestFirst() {
        signIn("100009");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.cv_collar_card).performClick();
        // The started intent is waited for rather than read at once.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CollarCardActivity.class.getName(), intent.getComponent().getClassName());
        // The list is built from the intent the tile started, so any extras from the tile reach
        // it.
        CollarCardActivity list = show(Robolectric.buildActivity(CollarCardActivity.class, intent).setup().get());
        assertEquals("可用卡(2)", text(list, R.id.rb_card_available));
        // The order ending in 003 comes first, ahead of 002 and 001, which is the newest-first
        // order.
        assertEquals("LK20240402101500003", rows(list).get(0).getOrderNum());
        assertEquals(3, rows(list).size());
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // Only the first two children are checked: the first is pending, the second handled.
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 0 ? "待处理" : "已处理", text(recycler.getChildAt(i), R.id.tv_item_state));
        }
    }

    /** Twelve more requests of the courier, older than the data's. */
    private void twelveMore(String courier) {
        // i runs from 10 to 21, giving orderNum and createDate values "2023-10" to "2023-21". All
        // of these sort after the seeded 2024 orders. Added to the three seeded orders of 100009,
        // the courier has fifteen.
        for (int i = 10; i < 22; i++) {
            State.CardOrder order = new State.CardOrder();
            order.orderNum = order.createDate = "2023-" + i;
            order.receiveUserid = courier;
            server.state.cardOrders.add(order);
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextTen() {
        twelveMore("100009");
        CollarCardActivity list = openList();
        // The first page holds ten rows. Scrolling to position 10 reaches the end and loads the
        // next page, which brings the remaining five for fifteen in all.
        assertEquals(10, rows(list).size());
        ((RecyclerView) list.findViewById(R.id.recyclerView)).scrollToPosition(10);
        waitFor(() -> rows(list).size() == 15);
    }

    @Test
    public void failedLoadMoreAsksForThatPageAgain() {
        // The final count of 13 means courier 100010 has one seeded order besides these twelve.
        twelveMore("100010");
        signIn("100010");
        CollarCardActivity list = show(Robolectric.setupActivity(CollarCardActivity.class));
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        State.Courier courier = server.state.courier("100010");
        // Without the courier in server state, the next-page request fails with the
        // courier-not-found toast.
        server.state.couriers.remove(courier);
        recycler.scrollToPosition(10);
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        server.state.couriers.add(courier);
        // After the courier is restored, the test scrolls back until position 10 has no holder,
        // then returns, which triggers load-more anew. Thirteen rows, with the oldest "2023-10"
        // last at index 12, show the failed page was requested again rather than skipped.
        recycler.scrollToPosition(0);
        waitFor(() -> recycler.findViewHolderForAdapterPosition(10) == null);
        recycler.scrollToPosition(10);
        waitFor(() -> rows(list).size() == 13);
        assertEquals("2023-10", rows(list).get(12).getOrderNum());
    }

    @Test
    public void searchFiltersByOrderNumber() {
        CollarCardActivity list = openList();
        type(list, R.id.et_search_order, "0002");
        ((EditText) list.findViewById(R.id.et_search_order)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(list).size() == 1);
        assertEquals("LK20240315141000002", rows(list).get(0).getOrderNum());
    }

    @Test
    public void formApplicationTopsListAndChangesCount() {
        CollarCardActivity list = openList();
        list.findViewById(R.id.tv_apply_card).performClick();
        // The form is started for a result. Its intent is kept so the result can be delivered back
        // to the list later.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        CollarCardDetailsActivity form = Robolectric.buildActivity(CollarCardDetailsActivity.class, intent).setup().get();
        type(form, R.id.tv_collar_card_num, "5");
        type(form, R.id.et_collar_card_name, "王五");
        type(form, R.id.et_collar_card_phone, "139");
        type(form, R.id.et_collar_card_address, "新华路2号");
        form.findViewById(R.id.tv_collar_card_save).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not route the form's result to the list, so RESULT_OK is delivered by
        // hand, and the list reloads.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
        // The total goes from 3 to 4. The new request sorts first and shows the typed count 5 and
        // the contact name.
        waitFor(() -> text(list, R.id.rb_card_all).equals("全部申请(4)") && rows(list).size() == 4);
        assertEquals("5 王五", rows(list).get(0).getReceiveCount() + " " + rows(list).get(0).getContactUsername());
    }

    @Test
    public void modePickerHidesContactForFaceToFace() {
        signIn("100009");
        CollarCardDetailsActivity form = Robolectric.setupActivity(CollarCardDetailsActivity.class);
        View contact = form.findViewById(R.id.ll_collar_card_message);
        form.findViewById(R.id.ll_collar_card_mode).performClick();
        // Choosing face-to-face hides the contact section; choosing the other mode shows it again.
        pick("面对面领卡");
        assertEquals("面对面领卡", text(form, R.id.tv_collar_card_mode));
        assertEquals(View.GONE, contact.getVisibility());
        pick("非面对面领卡");
        assertEquals(View.VISIBLE, contact.getVisibility());
    }

    @Test
    public void cityPresetFromAreaCodeAndPickedCitySent() {
        signIn("100009");
        CollarCardDetailsActivity form = Robolectric.setupActivity(CollarCardDetailsActivity.class);
        // Before any choice, the city is set from the signed-in courier's area code.
        assertEquals("乌鲁木齐", text(form, R.id.tv_collar_card_city));
        form.findViewById(R.id.ll_collar_card_city).performClick();
        pick("喀什");
        form.findViewById(R.id.ll_collar_card_mode).performClick();
        pick("面对面领卡");
        type(form, R.id.tv_collar_card_num, "0");
        // Typing 0 is raised to 1, so the count never goes below one.
        assertEquals("1", text(form, R.id.tv_collar_card_num));
        form.findViewById(R.id.tv_collar_card_save).performClick();
        waitFor(form::isFinishing);
        // Index 4 is the new order after the four seeded ones. It carries the picked city's area
        // code 0998, sendByPost 1 for the face-to-face mode, and count 1.
        State.CardOrder order = server.state.cardOrders.get(4);
        assertEquals("0998 1 1", order.areaCode + " " + order.sendByPost + " " + order.receiveCount);
    }

    @Test
    public void missingRequiredFieldToastsAndSendsNothing() {
        // An area code that matches no city leaves the city empty, so the first check fails on the
        // city.
        server.state.courier("100009").AREACODE = "0000";
        signIn("100009");
        CollarCardDetailsActivity form = Robolectric.setupActivity(CollarCardDetailsActivity.class);
        // Each field is filled only after its toast appears. This shows that validation stops at
        // the first empty field, in a fixed order.
        save(form, "卡地市不能为空");
        ((TextView) form.findViewById(R.id.tv_collar_card_city)).setText("哈密");
        save(form, "领卡量不能为空");
        type(form, R.id.tv_collar_card_num, "3");
        save(form, "联系人不能为空");
        type(form, R.id.et_collar_card_name, "王五");
        save(form, "联系电话不能为空");
        type(form, R.id.et_collar_card_phone, "139");
        save(form, "联系地址不能为空");
        // The absence of any dialog is taken as the sign that nothing was submitted.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void save(Activity form, String toast) {
        form.findViewById(R.id.tv_collar_card_save).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesBothScreens() {
        CollarCardActivity list = openList();
        // Back finishes each screen on its own.
        list.findViewById(R.id.ll_back).performClick();
        CollarCardDetailsActivity form = Robolectric.setupActivity(CollarCardDetailsActivity.class);
        form.findViewById(R.id.ll_back).performClick();
        assertTrue(list.isFinishing() && form.isFinishing());
    }
}
