/*
 * Checks sign-in through LoginActivity against the back-end server. A known phone and password
 * finish the screen, start MainActivity and keep the user in ProjectApplication. An empty field or
 * a wrong password keeps the screen open with a toast. A kept user skips the form, and the
 * business page's logout bridge clears the user and restarts sign-in in a fresh task.
 */
package com.lenovo.expressbrother.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lenovo.expressbrother.AppTestBase;
import com.lenovo.expressbrother.ProjectApplication;
import com.lenovo.expressbrother.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    /**
     * Fills both fields and taps login. It returns without waiting, because the reply arrives on
     * another thread.
     */
    private LoginActivity signInWith(String phone, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_login_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.tv_login).performClick();
        return activity;
    }

    @Test
    public void knownCourierReachesMainScreenAndIsKeptNotGrabbing() {
        // The grabbing flag is set beforehand so the test shows that sign-in resets it to false.
        ProjectApplication.setBeginRobOrder(true);
        LoginActivity activity = signInWith("13800000002", "654321");
        waitFor(activity::isFinishing);
        assertFalse(ProjectApplication.isBeginRobOrder());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("李大伟", ProjectApplication.context().getUserInfoCache().getKDXGNAME());
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysWithMessage() {
        // An empty phone or password is refused at once.
        signInWith("", "123456");
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        LoginActivity activity = signInWith("13800000001", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // A wrong password has to wait for the server's reply, and the screen stays open with no
        // user kept.
        activity = signInWith("13800000001", "000000");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing() && ProjectApplication.context().getUserInfoCache() == null);
    }

    @Test
    public void keptUserSkipsSignIn() {
        signIn("100009");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // With a kept user, the screen finishes during setup and starts MainActivity directly.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutFromABusinessPageReturnsToSignInAloneWithUserGone() throws Exception {
        signIn("100009");
        WebViewActivity main = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "http://shop.example:8081/a.jsp")).setup().get();
        android.webkit.WebView webView = main.findViewById(R.id.wb_main);
        Object bridge = shadowOf(webView).getJavascriptInterface("JavaScriptInterface");
        // logout is invoked by reflection on the page bridge, as page script would call it.
        java.lang.reflect.Method logout = bridge.getClass().getMethod("logout");
        logout.setAccessible(true);
        logout.invoke(bridge);
        // The kept user is cleared and the business page finishes.
        assertNull(ProjectApplication.context().getUserInfoCache());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK leaves sign-in as the only screen in its task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
