/*
 * Exercises the main screen's home page: the greeting, the notice banner, the waiting-order badge,
 * the feature tiles, grab-order mode, and the screens the tiles open (the map of free orders, the
 * ranking and the web page). It runs against the in-memory server state from AppTestBase. Grab
 * mode depends on a static flag on ProjectApplication and on the home fragment's private handler,
 * read by reflection; tests watch its message 1 to know a poll is queued, or fire that message
 * directly. Advancing the main looper with idleFor runs the timers without real waiting. Several
 * tests edit server records mid-test to check what the screen reloads.
 */
package com.lenovo.expressbrother.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import backend.State;
import com.lenovo.expressbrother.AppTestBase;
import com.lenovo.expressbrother.ProjectApplication;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.activity.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

public class HomePageFragmentTest extends AppTestBase {
    /**
     * Each web tile opens this base plus a page name plus ".jsp".
     */
    private static final String PAGES = "http://shop.example:8081/xjwt_webapp/wapapp/kdxgApp/";
    /**
     * Set by open or grabThenClose. The tap helper and the asserts read it.
     */
    private MainActivity main;

    /**
     * Runs both before and after each test because the static flag outlives any activity and would
     * otherwise carry grab state from one test into the next.
     */
    @Before
    @After
    public void notGrabbing() {
        ProjectApplication.setBeginRobOrder(false);
    }

    private void open(String courier) {
        signIn(courier);
        main = Robolectric.setupActivity(MainActivity.class);
    }

    private Intent tap(int id) {
        main.findViewById(id).performClick();
        // The array gives the lambda somewhere to store the intent. Taking it with
        // getNextStartedActivity also removes it from the shadow's queue.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(Object parent, int id) {
        // Anything that is not an Activity is cast to a Dialog, so passing a View raises a
        // ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((Dialog) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Sets the GPS last-known location on the shadow LocationManager, in degrees, for any code
        // that reads the last-known GPS fix.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // on that exact class and not on a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Invokes the private refresh listener, the same callback a pull gesture fires.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
    }

    /** Waits until the home page has the next poll of openAndCloseGrabOrder queued. */
    private void awaitPoll() throws Exception {
        // Assumes the first fragment of the main screen is the home page.
        Handler handler = (Handler) field(main.getSupportFragmentManager().getFragments().get(0), "handler");
        waitFor(() -> handler.hasMessages(1));
    }

    private State.Order order(String orderNum) {
        // get throws NoSuchElementException when no order has that number.
        return server.state.orders.stream().filter(o -> o.orderNum.equals(orderNum)).findFirst().get();
    }

    @Test
    public void showsNameBadgeAndNewestNoticesAgainOnPull() throws Exception {
        open("100009");
        ViewGroup banner = main.findViewById(R.id.bv_message);
        waitFor(() -> banner.getChildCount() > 0);
        assertEquals("张小明", text(main, R.id.tv_name));
        assertEquals(3, banner.getChildCount());
        // After the pull, a notice with a later date takes the first slot, so the banner lists
        // notices newest first.
        assertEquals("端午节期间订单处理安排", ((TextView) banner.getChildAt(0)).getText().toString());
        TextView badge = main.findViewById(R.id.tv_order_num);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // Idling 100 ms lets layout settle before comparing positions. The map tile and the order
        // tile share the same top.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(main.findViewById(R.id.tv_map_order).getTop(), main.findViewById(R.id.rl_order).getTop());
        // Assigning the order ending 0101 to this courier is expected to raise the badge by
        // exactly one after the pull.
        int waiting = Integer.parseInt(badge.getText().toString());
        order("QD20240601000101").userid = "100009";
        State.Notice notice = new State.Notice();
        notice.title = "七月排班";
        notice.createDate = "2024-07-01 08:00:00";
        server.state.notices.add(notice);
        pull(main.findViewById(R.id.swipeLayout));
        waitFor(() -> "七月排班".equals(((TextView) banner.getChildAt(0)).getText().toString()));
        waitFor(() -> String.valueOf(waiting + 1).equals(badge.getText().toString()));
    }

    @Test
    public void tappedNoticeShowsItsDetails() {
        open("100009");
        ViewGroup banner = main.findViewById(R.id.bv_message);
        waitFor(() -> banner.getChildCount() > 0);
        // The second banner item opens its own notice, with title, time and content.
        banner.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        NoticeDetailsActivity details = Robolectric.buildActivity(NoticeDetailsActivity.class, intent).setup().get();
        assertEquals("新版抢单规则上线", text(details, R.id.tv_notice_title));
        assertEquals("2024-06-01 08:30:00", text(details, R.id.tv_notice_time));
        assertTrue(text(details, R.id.tv_notice_content).startsWith("自6月1日起"));
    }

    @Test
    public void tilesOpenTheirScreensAndWebResultsReachTheHomePage() {
        open("100009");
        int[] ids = {R.id.rl_order, R.id.tv_map_order, R.id.tv_ranking_list, R.id.cv_collar_card, R.id.cv_activation_card,
                R.id.cv_repair_card, R.id.cv_activation_repair_card, R.id.cv_match_card, R.id.cv_pay, R.id.cv_more};
        Class<?>[] screens = {MineOrderActivity.class, RobMapActivity.class, RankingListActivity.class, CollarCardActivity.class};
        String[] pages = {"aliveOne", "aliveOneBk", "aliveOneBkjh", "aliveOneFd", "payMoney", "orderOne"};
        Intent intent = null;
        // The first four tiles start native screens with no url extra. The other six start
        // WebViewActivity with PAGES + pages[i - 4] + ".jsp"; for example, i = 4
        // (cv_activation_card) gives "aliveOne.jsp".
        for (int i = 0; i < ids.length; i++) {
            intent = tap(ids[i]);
            assertEquals((i < 4 ? screens[i] : WebViewActivity.class).getName(), intent.getComponent().getClassName());
            assertEquals(i < 4 ? null : PAGES + pages[i - 4] + ".jsp", intent.getStringExtra("url"));
        }
        main.findViewById(R.id.cv_hair_card).performClick();
        waitFor(() -> "功能尚未开通".equals(ShadowToast.getTextOfLatestToast()));
        // Feeding RESULT_OK for the last tile's intent makes the home page open the order list.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(MineOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedTileShowsItsMessageAndOpensNothing() {
        open("100010");
        main.findViewById(R.id.tv_map_order).performClick();
        // Courier 100010 is refused this tile, so only the toast shows and the start queue stays
        // empty.
        waitFor(() -> "您没有该功能的权限".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void grabbingPollsUntilAnOrderNearbyIsHandedOut() throws Exception {
        open("100009");
        TextView rob = main.findViewById(R.id.tv_rob_order);
        rob.performClick();
        awaitPoll();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Starting to grab queues a poll, shows the timer dialog and relabels the tile "抢单中".
        assertTrue(dialog.isShowing() && "抢单中".equals(rob.getText().toString()));
        // Ten seconds of looper time advance the dialog timer to "00:00:10".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitPoll();
        assertEquals("00:00:10", text(dialog, R.id.tv_dialog_time));
        // Once the location is set near a free order, the next poll hands it out. The home page
        // then opens the order list, closes the dialog, clears the flag and restores the label.
        locate(43.8256, 87.6168);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(MineOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100009", order("QD20240601000101").userid);
        assertFalse(dialog.isShowing() || ProjectApplication.isBeginRobOrder());
        assertEquals("开始接单", rob.getText().toString());
    }

    @Test
    public void hiddenDialogKeepsGrabbingUntilStopped() throws Exception {
        open("100009");
        main.findViewById(R.id.tv_rob_order).performClick();
        awaitPoll();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_dialog_close).performClick();
        // Closing the dialog only hides it; grabbing continues.
        assertFalse(dialog.isShowing());
        assertTrue(ProjectApplication.isBeginRobOrder());
        main.findViewById(R.id.tv_rob_order).performClick();
        // Tapping the tile again reshows the same dialog object.
        waitFor(dialog::isShowing);
        dialog.findViewById(R.id.tv_dialog_cancel).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("开始接单", text(main, R.id.tv_rob_order));
        // Cancelling clears the flag and removes this courier's entry from the server's
        // grabStarts.
        assertFalse(ProjectApplication.isBeginRobOrder() || server.state.grabStarts.containsKey("100009"));
    }

    /** Sends the home page's grab request (its handler's message 1), then closes the main screen before the answer. */
    private Handler grabThenClose() throws Exception {
        signIn("100010");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ViewGroup banner = main.findViewById(R.id.bv_message);
        // Waiting for the banner means the home page has finished loading before the handler is
        // used.
        waitFor(() -> banner.getChildCount() > 0);
        Handler handler = (Handler) field(main.getSupportFragmentManager().getFragments().get(0), "handler");
        // dispatchMessage runs message 1 at once on the test thread, which sends the grab request.
        // The controller then destroys the screen before any answer arrives.
        handler.dispatchMessage(Message.obtain(handler, 1));
        controller.pause().stop().destroy();
        return handler;
    }

    @Test
    public void startAnsweredAfterTheTabIsGoneQueuesNoPoll() throws Exception {
        Handler handler = grabThenClose();
        waitFor(ProjectApplication::isBeginRobOrder);
        // The late answer still sets the flag, but no message 0 or 1 is queued on the destroyed
        // page's handler.
        assertFalse(handler.hasMessages(0) || handler.hasMessages(1));
    }

    @Test
    public void orderHandedOutAfterTheTabIsGoneOpensNothing() throws Exception {
        locate(43.8256, 87.6168);
        ProjectApplication.setBeginRobOrder(true);
        grabThenClose();
        // With the flag already on and the location near the order, the answer hands the order to
        // 100010 and clears the flag. Because the screen is gone, nothing is started.
        waitFor(() -> !ProjectApplication.isBeginRobOrder());
        assertEquals("100010", order("QD20240601000101").userid);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void grabbingResumesWithItsTimeWhenTheTabIsCreatedAgain() {
        // Setting the flag before opening the screen makes the page resume grabbing.
        ProjectApplication.setBeginRobOrder(true);
        open("100009");
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, which the reopened dialog shows as "01:02:05".
        server.state.grabStarts.put("100009", System.currentTimeMillis() - 3725000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "抢单中".equals(text(main, R.id.tv_rob_order)));
        main.findViewById(R.id.tv_rob_order).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("01:02:05", text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_time));
    }

    @Test
    public void mapShowsNearbyFreeOrdersOnScreenAndGrabsTheTappedOne() {
        locate(43.8256, 87.6168);
        // Places order 0101 at the same latitude as the courier but further east.
        order("QD20240601000101").lat = "43.8256";
        order("QD20240601000101").lng = "87.6729";
        open("100009");
        Intent intent = tap(R.id.tv_map_order);
        RobMapActivity map = Robolectric.buildActivity(RobMapActivity.class, intent).setup().get();
        ViewGroup markers = map.findViewById(R.id.fl_map);
        waitFor(() -> markers.getChildCount() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, markers.getChildCount());
        View southWest = markers.getChildAt(0), east = markers.getChildAt(1);
        // The other marker is drawn left of and below the centre, since its translation is
        // negative in x and positive in y.
        assertTrue(southWest.getTranslationX() < 0 && southWest.getTranslationY() > 0);
        int[] at = new int[2];
        east.getLocationInWindow(at);
        // The east marker's centre lies right of the map's centre and inside its width.
        assertTrue(at[0] + east.getWidth() / 2 > markers.getWidth() / 2 && at[0] + east.getWidth() / 2 < markers.getWidth());
        // Giving order 0102 to another courier first makes the grab on that marker fail with
        // "订单已被抢".
        order("QD20240601000102").userid = "100010";
        southWest.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_dialog_rob_order).performClick();
        waitFor(() -> "订单已被抢".equals(ShadowToast.getTextOfLatestToast()));
        east.performClick();
        assertEquals("QD20240601000101", text(dialog, R.id.tv_dialog_order_num));
        dialog.findViewById(R.id.tv_dialog_rob_order).performClick();
        waitFor(map::isFinishing);
        assertEquals("100009", order("QD20240601000101").userid);
        // Passing the map's result to the home page opens the order list exactly once; the second
        // read of the queue is null.
        shadowOf(main).receiveResult(intent, shadowOf(map).getResultCode(), null);
        assertEquals(MineOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rankingListsCouriersByFinishedOrders() {
        server.state.orders.clear();
        // Three finished orders, two for 100010 and one for 100009, give two rows of rank, masked
        // name and finished count, ordered by count.
        for (String courier : new String[]{"100010", "100009", "100010"}) {
            State.Order order = new State.Order();
            order.userid = courier;
            order.orderState = "4";
            server.state.orders.add(order);
        }
        open("100009");
        RankingListActivity ranking = Robolectric.buildActivity(RankingListActivity.class, tap(R.id.tv_ranking_list)).setup().get();
        RecyclerView list = ranking.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        String[] rows = {"1李*伟2", "2张*明1"};
        for (int i = 0; i < 2; i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            String shown = "";
            for (int j = 0; j < row.getChildCount(); j++) {
                shown += ((TextView) row.getChildAt(j)).getText();
            }
            assertEquals(rows[i], shown);
        }
    }

    @Test
    public void webPageLoadsReloadsTalksToTheAppAndOpensLinks() throws Exception {
        signIn("100009");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", PAGES + "payMoney.jsp")).setup().get();
        WebView webView = web.findViewById(R.id.wb_main);
        ShadowWebView page = shadowOf(webView);
        // The screen loads the URL passed in its "url" extra.
        assertEquals(PAGES + "payMoney.jsp", page.getLastLoadedUrl());
        SwipeRefreshLayout swipe = web.findViewById(R.id.swipe_container);
        pull(swipe);
        assertEquals(1, page.getReloadInvocations());
        // Progress reaching 100 makes the page evaluate "javascript: webLoadFinished()".
        page.getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript: webLoadFinished()", page.getLastLoadedUrl());
        Object js = page.getJavascriptInterface("JavaScriptInterface");
        String user = "";
        for (String name : new String[]{"getUserId", "getUserPhone", "getUserName"}) {
            Method method = js.getClass().getMethod(name);
            method.setAccessible(true);
            user += method.invoke(js);
        }
        // The JavaScript interface returns the signed-in courier's id, phone and name, joined here
        // into one string.
        assertEquals("10000913800000001张小明", user);
        Method refreshable = js.getClass().getMethod("jsReflashAble", boolean.class);
        refreshable.setAccessible(true);
        // jsReflashAble(false) from the page turns off pull-to-refresh.
        refreshable.invoke(js, false);
        shadowOf(getMainLooper()).idle();
        assertFalse(swipe.isEnabled());
        // Links are intercepted: the load is overridden, and the URL opens in a new
        // WebViewActivity through the "url" extra.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, PAGES + "aliveOne.jsp"));
        assertEquals(PAGES + "aliveOne.jsp", shadowOf(web).getNextStartedActivity().getStringExtra("url"));
    }
}
