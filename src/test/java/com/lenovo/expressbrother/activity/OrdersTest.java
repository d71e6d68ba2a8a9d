/*
 * Drives the courier's order list and the order detail screen through Robolectric against the
 * in-memory server state inherited from AppTestBase, and checks both what the screens show and how
 * each action changes the stored orders. The helpers chain together: open signs in and starts the
 * list, optionally narrowing it by search to a single row; row and tap reach a row's child view
 * after it is laid out; dialog returns the latest shown dialog so a test can fill and submit it;
 * order reads the server-side record so asserts see the effect of each request. Tests name orders
 * only by the suffix appended to N.
 */
package com.lenovo.expressbrother.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import backend.State;
import com.lenovo.expressbrother.AppTestBase;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.adapter.MineOrderAdapter;
import com.lenovo.expressbrother.dialog.ChangeOrderDialog;
import com.lenovo.expressbrother.dialog.OpenMapDialog;
import com.lenovo.expressbrother.dialog.RemarksDialog;
import com.lenovo.expressbrother.dialog.RetreatOrderDialog;
import com.lenovo.expressbrother.util.MapUtil;
import com.lenovo.expressbrother.vo.OrderVo;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The fixed 360 by 760 dp screen gives rows a stable layout, which tap needs because it computes
 * touch points from laid-out positions.
 */
@Config(qualifiers = "w360dp-h760dp")
public class OrdersTest extends AppTestBase {
    /**
     * A full order number is this prefix plus a two-character suffix, so open(..., "13") searches
     * for N + "13".
     */
    private static final String N = "QD202405200000";

    /**
     * Returns the object held in the server's list, not a copy, so assigning its fields changes
     * what later requests see. Tests rely on this to set up state before opening a screen. An
     * unknown suffix returns null, and a caller that dereferences it fails with a
     * NullPointerException.
     */
    private State.Order order(String num) {
        for (State.Order order : server.state.orders) {
            if (order.orderNum.equals(N + num)) {
                return order;
            }
        }
        return null;
    }

    /** My orders as the courier, searched for one order number when num is given. */
    private MineOrderActivity open(String courier, String num) {
        signIn(courier);
        MineOrderActivity a = Robolectric.setupActivity(MineOrderActivity.class);
        // The second condition holds once the all-orders label has its count appended after the
        // first load, for example "全部18", which is longer than the bare two-character label.
        waitFor(() -> !((SwipeRefreshLayout) a.findViewById(R.id.swipeLayout)).isRefreshing() && text(a, R.id.rb_all_order).length() > 2);
        if (num != null) {
            // Switches to the all-orders filter first so the search is not limited to whatever
            // filter is selected by default. It then waits for that reload to end, so the reload
            // cannot land after the search and overwrite its single row.
            a.findViewById(R.id.rb_all_order).performClick();
            waitFor(() -> !((SwipeRefreshLayout) a.findViewById(R.id.swipeLayout)).isRefreshing());
            ((EditText) a.findViewById(R.id.et_search_order)).setText(N + num);
            ((EditText) a.findViewById(R.id.et_search_order)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // The search must narrow the list to exactly one row. A number that matches nothing,
            // or more than one order, leaves this condition never holding.
            waitFor(() -> rows(a).size() == 1);
        }
        return a;
    }

    /**
     * Reads the adapter's backing list rather than the visible children, so it counts rows that
     * are loaded but not yet laid out. The cast assumes a MineOrderAdapter, and the helper is used
     * for both the order screen and the main screen's orders tab.
     */
    private static List<OrderVo> rows(Activity a) {
        return ((MineOrderAdapter) ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter()).getData();
    }

    private static String text(Object on, int id) {
        // Resolves the id against an Activity, a Dialog or otherwise a View, so one helper reads
        // screens, dialogs and row views alike. Any other type of argument raises a
        // ClassCastException.
        View view = on instanceof Activity ? ((Activity) on).findViewById(id) : on instanceof Dialog ? ((Dialog) on).findViewById(id) : ((View) on).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Scrolls and then idles the main looper so the row is bound and laid out.
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // would throw on the next line. Scrolling to the last position is also how tests trigger
        // the next page load.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view of a row as a finger would, through the list's touch listener. */
    private static void tap(Activity a, int position, int id) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        View view = row(a, position).findViewById(id);
        int[] at = new int[2];
        int[] list = new int[2];
        view.getLocationInWindow(at);
        rv.getLocationInWindow(list);
        // Coordinates are made relative to the list: the child's window position minus the list's
        // window position, plus 5 px so the point falls inside the view. For a view at (40, 300)
        // and a list at (0, 120), this gives (45, 185). Sending down and then up through
        // dispatchTouchEvent exercises the list's touch handling, which performClick on the child
        // would skip.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - list[0] + 5, at[1] - list[1] + 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <D extends Dialog> D dialog(Class<D> type) {
        // A different dialog type shown last makes the cast throw a ClassCastException. No dialog
        // at all gives null, because Class.cast passes null through.
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling after the click lets posted work, such as toasts and dismissals, run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void install(String packageName) {
        // Only the package name is set, which is enough for a check that asks whether that package
        // is installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The detail screen the row click starts, and that start's request code. */
    private OrderDetailsActivity details(MineOrderActivity a) {
        tap(a, 0, R.id.tv_item_order_num);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The row tap must start the detail screen for a result, with request code 100.
        assertEquals(100, started.requestCode);
        // Builds the detail screen from the intent the list actually started, so it receives the
        // extras the list passed.
        return Robolectric.buildActivity(OrderDetailsActivity.class, started.intent).setup().get();
    }

    @Test
    public void countsPerStateAndFilterByState() {
        // Stamps order 01 with the current time in the stored date format, which yields the today
        // count of one seen in the next assert.
        order("01").createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        MineOrderActivity a = open("100009", null);
        // Joins every tab label so a single assert checks all the counts. The pending, kept,
        // retreated and transferred counts sum to 12+2+1+2=17, which leaves one of the 18 orders
        // in none of these four filters.
        assertEquals("今日订单(1)全部订单(18)待处理12已留单2已退单1已转单2全部18", text(a, R.id.rb_order_today) + text(a, R.id.rb_order_all)
                + text(a, R.id.rb_pending_order) + text(a, R.id.rb_retain_order) + text(a, R.id.rb_retreat_order) + text(a, R.id.rb_change_order) + text(a, R.id.rb_all_order));
        ((RadioButton) a.findViewById(R.id.rb_retreat_order)).performClick();
        // The retreated filter holds a single order, 15.
        waitFor(() -> rows(a).size() == 1);
        assertEquals(N + "15", rows(a).get(0).getOrderNum());
    }

    @Test
    public void searchShowsTheKeptOrderMasked() {
        MineOrderActivity a = open("100009", "13");
        View row = row(a, 0);
        // Name and phone numbers come back masked, with middle characters replaced by asterisks,
        // as in "139****0213".
        assertEquals("已留单何*军139****0213139****03132024-06-03 15:00:00客户下午在家", text(row, R.id.tv_item_order_state) + text(row, R.id.tv_item_custor_name)
                + text(row, R.id.tv_item_handle_phone) + text(row, R.id.tv_item_contact_phone) + text(row, R.id.tv_item_order_time) + text(row, R.id.tv_item_order_remark));
        // isShown is true only when the view and all its ancestors are visible. The action bar
        // shows here, and the transfer bar is hidden for an order that is not being transferred.
        assertTrue(row.findViewById(R.id.ll_item_order).isShown() && !row.findViewById(R.id.ll_item_transfer_state).isShown());
    }

    @Test
    public void loadMoreEndsUnderTenRowsAndPullRefreshes() throws Exception {
        MineOrderActivity a = open("100009", null);
        // The first page holds ten rows.
        assertEquals(10, rows(a).size());
        order("12").orderState = "4";
        // Calls the swipe layout's private listener by reflection, which is the same callback a
        // pull gesture fires, without simulating the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipeLayout))).onRefresh();
        // The pending count falls from 12 to 11 after order 12 changes state. An adapter count one
        // larger than the data means a footer row has been appended after the last order.
        waitFor(() -> text(a, R.id.rb_pending_order).equals("待处理11") && rows(a).size() + 1 == ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Bringing position 10, the footer, into view requests the next page.
        row(a, 10);
        waitFor(() -> rows(a).size() == 11);
        // The second page adds one row, 11 in all, which matches the new pending count. The footer
        // at position 11 then reads "没有更多数据了" because that page returned fewer than ten rows.
        assertEquals(N + "11 没有更多数据了", rows(a).get(10).getOrderNum() + " " + ((TextView) row(a, 11)).getText());
    }

    @Test
    public void failedLoadMoreAsksForThatPageAgain() {
        // Reassigns every order of 100009 to 100010, the account this test signs in as.
        server.state.orders.forEach(o -> o.userid = "100009".equals(o.userid) ? "100010" : o.userid);
        MineOrderActivity a = open("100010", null);
        State.Courier courier = server.state.courier("100010");
        // With the courier record removed, the next page request fails with the toast "用户不存在".
        server.state.couriers.remove(courier);
        row(a, 10);
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        server.state.couriers.add(courier);
        // Scrolling back to the top and then down again requests the next page once more. Thirteen
        // rows, ending with 18, show that the failed page was requested again rather than skipped.
        row(a, 0);
        row(a, 10);
        waitFor(() -> rows(a).size() == 13);
        assertEquals(N + "18", rows(a).get(12).getOrderNum());
    }

    @Test
    public void callTheCustomer() {
        // Granting CALL_PHONE beforehand is what lets the tap start ACTION_CALL directly, as
        // asserted below.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        MineOrderActivity a = open("100009", "01");
        tap(a, 0, R.id.ll_item_call_phone);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13900000301", call.getAction() + " " + call.getData());
    }

    @Test
    public void navigateWithAnInstalledMapApp() {
        // Only two map packages are installed, so the third entry is labelled "(未安装)".
        install("com.autonavi.minimap");
        install("com.baidu.BaiduMap");
        MineOrderActivity a = open("100009", "01");
        tap(a, 0, R.id.ll_item_position);
        OpenMapDialog map = dialog(OpenMapDialog.class);
        assertEquals("百度地图高德地图腾讯地图(未安装)", text(map, R.id.tv_baidu_map) + text(map, R.id.tv_autonavi_map) + text(map, R.id.tv_tencent_map));
        click(map, R.id.tv_tencent_map);
        // Choosing a map app that is not installed only shows a toast and starts nothing.
        assertEquals("您还没有安装腾讯地图APP", ShadowToast.getTextOfLatestToast());
        click(map, R.id.tv_baidu_map);
        // The Baidu URI carries the stored coordinates as lat,lng to four decimals, the
        // URI-encoded address, and driving mode.
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("latlng:43.8030,87.5840|name:" + Uri.encode("乌鲁木齐市新市区北京南路4号") + "&mode=driving&referer="));
        tap(a, 0, R.id.ll_item_position);
        click(map, R.id.tv_autonavi_map);
        Intent route = shadowOf(a).getNextStartedActivity();
        // The Gaode destination is expected as MapUtil.bdToGaoDe applied to the stored
        // coordinates, compared through the default string form of a double.
        double[] gcj = MapUtil.bdToGaoDe(43.803, 87.584);
        assertEquals("com.autonavi.minimap", route.getPackage());
        assertTrue(route.getDataString().contains("dlat=" + gcj[0] + "&dlon=" + gcj[1]));
        assertFalse(map.isShowing());
    }

    @Test
    public void tencentMapWithoutCoordinatesFailsWithAToast() {
        install("com.tencent.map");
        // With no latitude stored, the Tencent route fails with the same toast from the list and
        // from the detail screen.
        order("02").lat = null;
        MineOrderActivity a = open("100009", "02");
        tap(a, 0, R.id.ll_item_position);
        click(dialog(OpenMapDialog.class), R.id.tv_tencent_map);
        assertEquals("启动地图失败", ShadowToast.getTextOfLatestToast());
        // Clears the toast so the detail-screen assert cannot pass on the toast left by the list.
        ShadowToast.reset();
        OrderDetailsActivity d = details(a);
        d.findViewById(R.id.ll_order_position).performClick();
        click(dialog(OpenMapDialog.class), R.id.tv_tencent_map);
        assertEquals("启动地图失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retreatNeedsAReasonThenRetreats() {
        MineOrderActivity a = open("100009", "02");
        tap(a, 0, R.id.tv_item_retreat_order);
        RetreatOrderDialog retreat = dialog(RetreatOrderDialog.class);
        click(retreat, R.id.tv_dialog_save);
        // Appending orderState shows that saving with no reason left the order in state "1".
        assertEquals("退单原因不能为空1", ShadowToast.getTextOfLatestToast() + order("02").orderState);
        ((RadioButton) retreat.findViewById(R.id.rb_dialog_two)).setChecked(true);
        click(retreat, R.id.tv_dialog_save);
        waitFor(() -> !retreat.isShowing() && text(a, R.id.rb_retreat_order).equals("已退单2"));
        // The second reason is stored as reason "2", and the order moves to state "2", the
        // retreated state counted by the tab.
        assertEquals("2 2", order("02").orderState + " " + order("02").reason);
    }

    @Test
    public void manuallyDispatchedOrderIsNeitherRetreatedNorTransferred() {
        MineOrderActivity a = open("100009", "05");
        tap(a, 0, R.id.tv_item_retreat_order);
        // Order 05 is manually dispatched, so both retreat and transfer are refused by toast
        // before any dialog opens. The null check below confirms that no dialog was shown.
        assertEquals("人工派单不能进行退单", ShadowToast.getTextOfLatestToast());
        tap(a, 0, R.id.tv_item_change_order);
        assertEquals("人工派单不能进行转单", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void keepWithRemarkDateAndHour() {
        MineOrderActivity a = open("100009", "03");
        tap(a, 0, R.id.tv_item_retain_order);
        RemarksDialog keep = dialog(RemarksDialog.class);
        keep.getEtRemark().setText("明天上午");
        // The DatePicker month is zero-based, so 5 means June. The stored annotationDate
        // "2024-06-3 10:00:00" shows an unpadded day, and the hour value 9 is stored as 10:00:00.
        // State "0" is the kept state.
        keep.getDpDate().updateDate(2024, 5, 3);
        keep.getDpTime().setValue(9);
        click(keep, R.id.tv_dialog_save);
        waitFor(() -> text(row(a, 0), R.id.tv_item_order_state).equals("已留单"));
        assertEquals("0 2024-06-3 10:00:00 明天上午", order("03").orderState + " " + order("03").annotationDate + " " + order("03").remark);
    }

    @Test
    public void transferNeedsAKnownPhoneThenTheTargetAccepts() {
        MineOrderActivity a = open("100009", "01");
        tap(a, 0, R.id.tv_item_change_order);
        ChangeOrderDialog change = dialog(ChangeOrderDialog.class);
        click(change, R.id.tv_dialog_save);
        // An empty phone number is refused locally, and the order stays in state "1".
        assertEquals("手机号不能为空1", ShadowToast.getTextOfLatestToast() + order("01").orderState);
        change.getEtPhone().setText("13900009999");
        click(change, R.id.tv_dialog_save);
        // A phone number with no matching courier is refused by the server, whose message appears
        // as a toast.
        waitFor(() -> "该手机号的快递员不存在".equals(ShadowToast.getTextOfLatestToast()));
        change.getEtPhone().setText("13800000002");
        click(change, R.id.tv_dialog_save);
        // Once transferred, the row shows "已转单" and hides its action bar.
        waitFor(() -> !change.isShowing() && text(row(a, 0), R.id.tv_item_order_state).equals("已转单"));
        assertFalse(row(a, 0).findViewById(R.id.ll_item_order).isShown());
        MineOrderActivity b = open("100010", "01");
        // The receiving courier sees the accept and refuse bar on the same order.
        assertTrue(row(b, 0).findViewById(R.id.ll_item_transfer_state).isShown());
        tap(b, 0, R.id.tv_item_receive);
        waitFor(() -> text(row(b, 0), R.id.tv_item_order_state).equals("待处理"));
        // Accepting moves ownership to 100010, puts the order back to pending state "1", and sets
        // transferState to "2".
        assertEquals("100010 1 2", order("01").userid + " " + order("01").orderState + " " + order("01").transferState);
    }

    @Test
    public void refuseATransferredOrderReturnsIt() {
        MineOrderActivity a = open("100009", "20");
        tap(a, 0, R.id.tv_item_refuse);
        waitFor(() -> rows(a).isEmpty());
        // Order 20 appears to 100009 as an incoming transfer. Refusing removes it from this list
        // and leaves it with 100010 in state "1" and transferState "3".
        assertEquals("100010 1 3", order("20").userid + " " + order("20").orderState + " " + order("20").transferState);
    }

    @Test
    public void reportOpensTheBusinessPageAndRefreshesOnOk() {
        MineOrderActivity a = open("100009", "01");
        tap(a, 0, R.id.tv_item_statement_order);
        ShadowActivity.IntentForResult page = shadowOf(a).getNextStartedActivityForResult();
        // Reporting this order opens the web page with request code 100 and a URL built from the
        // order number and a phone number.
        assertEquals("100 http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOne.jsp?orderNum=" + N + "01&phoneNumber=13900000201",
                page.requestCode + " " + page.intent.getStringExtra("url"));
        // The server state is changed to finished before RESULT_OK is delivered, so the reload
        // that follows shows "已完成".
        order("01").orderState = "4";
        shadowOf(a).receiveResult(page.intent, Activity.RESULT_OK, null);
        waitFor(() -> text(row(a, 0), R.id.tv_item_order_state).equals("已完成"));
    }

    @Test
    public void reportOtherTypesFinishesTheOrder() {
        MineOrderActivity a = open("100009", "06");
        tap(a, 0, R.id.tv_item_statement_order);
        // For order 06, reporting shows a confirm dialog instead of the web page, and saving sets
        // state "4".
        click(ShadowDialog.getLatestDialog(), R.id.tv_dialog_save);
        waitFor(() -> text(row(a, 0), R.id.tv_item_order_state).equals("已完成"));
        assertEquals("4", order("06").orderState);
    }

    @Test
    public void backCloses() {
        MineOrderActivity a = open("100009", null);
        a.findViewById(R.id.ll_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rowOpensDetailsWhoseSuccessRefreshesTheList() {
        MineOrderActivity a = open("100009", "06");
        OrderDetailsActivity d = details(a);
        // The detail screen shows the number, the type, and the masked name and phone.
        assertEquals(N + "06号码面签孙*梅139****0306", text(d, R.id.tv_order_num) + text(d, R.id.tv_order_type) + text(d, R.id.tv_custor_name) + text(d, R.id.tv_contact_phone));
        d.findViewById(R.id.tv_statement_order).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.tv_dialog_save);
        waitFor(d::isFinishing);
        // After the report succeeds, the detail screen finishes with RESULT_OK. The test then
        // hands that result to the list by hand through receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        shadowOf(a).receiveResult(d.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> text(row(a, 0), R.id.tv_item_order_state).equals("已完成"));
    }

    @Test
    public void detailsTransfersKeepsAndRetreats() {
        OrderDetailsActivity d = details(open("100009", "07"));
        d.findViewById(R.id.tv_change_order).performClick();
        dialog(ChangeOrderDialog.class).getEtPhone().setText("13800000002");
        click(ShadowDialog.getLatestDialog(), R.id.tv_dialog_save);
        waitFor(d::isFinishing);
        d = details(open("100009", "08"));
        d.findViewById(R.id.tv_retain_order).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.tv_dialog_save);
        waitFor(d::isFinishing);
        d = details(open("100009", "05"));
        d.findViewById(R.id.tv_retreat_order).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_dialog_one)).setChecked(true);
        click(ShadowDialog.getLatestDialog(), R.id.tv_dialog_save);
        waitFor(() -> "人工派单不能进行退单".equals(ShadowToast.getTextOfLatestToast()));
        // Resulting states: 07 transferred "3", 08 kept "0", and 05 unchanged at "1", because
        // manual dispatch refuses retreat even after a reason is chosen.
        assertEquals("3 0 1", order("07").orderState + " " + order("08").orderState + " " + order("05").orderState);
    }

    @Test
    public void detailsCallsNavigatesAndOpensTheBusinessPage() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        install("com.tencent.map");
        OrderDetailsActivity d = details(open("100009", "01"));
        d.findViewById(R.id.ll_order_call_phone).performClick();
        assertEquals("tel:13900000301", shadowOf(d).getNextStartedActivity().getDataString());
        d.findViewById(R.id.ll_order_position).performClick();
        click(dialog(OpenMapDialog.class), R.id.tv_tencent_map);
        // The Tencent route from the detail screen is a qqmap driving-route URI.
        assertTrue(shadowOf(d).getNextStartedActivity().getDataString().startsWith("qqmap://map/routeplan?type=drive"));
        d.findViewById(R.id.tv_statement_order).performClick();
        assertTrue(shadowOf(d).getNextStartedActivity().getStringExtra("url").startsWith("http://shop.orderhost.example:8081/xjwt_webapp/wapapp/kdxgApp/aliveOne.jsp?"));
    }

    /** The orders tab of the main screen, its first page shown. */
    private MainActivity tab(String courier, int shown) {
        signIn(courier);
        // Starts the main screen and switches to its orders tab, then waits until the first page
        // holds the expected number of rows.
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        m.findViewById(R.id.rb_main_order).performClick();
        waitFor(() -> rows(m).size() == shown);
        return m;
    }

    @Test
    public void ordersTabListsAllOrdersPageByPage() {
        MainActivity m = tab("100009", 10);
        row(m, 10);
        // Loading more on this tab brings the count to 18, ending with order 20.
        waitFor(() -> rows(m).size() == 18);
        assertEquals(N + "20", rows(m).get(17).getOrderNum());
    }

    @Test
    public void ordersTabListsTheCouriersOwnOrdersAndItsDialogsChangeThem() {
        // Reassigning 03 to 100010 makes it the first of that courier's five rows.
        order("03").userid = "100010";
        MainActivity m = tab("100010", 5);
        String shown = "";
        for (OrderVo row : rows(m)) {
            shown += row.getOrderNum().substring(N.length()) + " ";
        }
        assertEquals("03 16 18 19 20 ", shown);
        // Rows 2 and 3 are orders 18 and 19, and row 0 is order 03. Saving the keep dialog with
        // its default values sets 18 to state "0".
        tap(m, 2, R.id.tv_item_retain_order);
        click(dialog(RemarksDialog.class), R.id.tv_dialog_save);
        waitFor(() -> "0".equals(order("18").orderState));
        tap(m, 2, R.id.tv_item_change_order);
        ChangeOrderDialog change = dialog(ChangeOrderDialog.class);
        click(change, R.id.tv_dialog_save);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        // This number belongs to an existing courier, so the transfer succeeds and 18 moves to
        // state "3".
        change.getEtPhone().setText("13800000001");
        click(change, R.id.tv_dialog_save);
        waitFor(() -> "3".equals(order("18").orderState));
        tap(m, 3, R.id.tv_item_retreat_order);
        RetreatOrderDialog retreat = dialog(RetreatOrderDialog.class);
        click(retreat, R.id.tv_dialog_save);
        assertEquals("退单原因不能为空", ShadowToast.getTextOfLatestToast());
        ((RadioButton) retreat.findViewById(R.id.rb_dialog_five)).setChecked(true);
        click(retreat, R.id.tv_dialog_save);
        waitFor(() -> "5".equals(order("19").reason));
        tap(m, 0, R.id.tv_item_statement_order);
        click(ShadowDialog.getLatestDialog(), R.id.tv_dialog_save);
        // Reporting order 03 through its confirm dialog sets state "4" and closes the dialog.
        waitFor(() -> "4".equals(order("03").orderState) && !ShadowDialog.getLatestDialog().isShowing());
    }
}
