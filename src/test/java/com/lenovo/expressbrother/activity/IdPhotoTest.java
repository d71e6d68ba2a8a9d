/*
 * Runs the ID-card flows of CardReaderActivity, IDCardUploadActivity and IDCardUploadNewActivity
 * end to end against the back-end server, with the camera replaced by the CameraDevice shadow.
 * Helpers build each screen with phone, order and type extras. They fill photo slots either from a
 * file URI handed back by the pick activity or by driving the real CameraActivity, and they sign
 * through AutographActivity. Each child result is delivered back with receiveResult, because
 * Robolectric does not return results itself. Assertions read the screen, the result intent's code
 * extra and server.state.numbers; its first entry is the number behind PHONE and its second is
 * 13900000002.
 */
package com.lenovo.expressbrother.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.State;
import com.lenovo.expressbrother.AppTestBase;
import com.lenovo.expressbrother.R;
import com.lenovo.expressbrother.dialog.BigHeadPhotoDialog;
import com.lenovo.expressbrother.dialog.HoldPhotoDialog;
import com.lenovo.expressbrother.dialog.InformationDialog;
import devices.CameraDevice;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

/**
 * The camera shadow lets CameraActivity run in the JVM. Its static covered flag decides whether a
 * shot comes out empty.
 */
@Config(shadows = CameraDevice.class)
public class IdPhotoTest extends AppTestBase {
    private static final String PHONE = "13900000001", ORDER = "KD20240501001";

    @Before
    public void setUp() {
        signIn("100009");
        // The lens is covered by default, so photos shot with the camera are empty unless a test
        // uncovers it.
        CameraDevice.covered = true;
        // Undecodable data must fail instead of yielding a placeholder bitmap, so a URI with no
        // file behind it produces the not-found toast.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Mounted storage and granted camera and storage permissions let each screen start without
        // a permission prompt. One test calls onRequestPermissionsResult directly to reach the
        // denial toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The extras use the keys the screens read: phonenumber, kdxgorderid and ordertype. The screen
     * is set up in full before it is returned.
     */
    private static <T extends Activity> T open(Class<T> cls, String phone, String order, String type) {
        return Robolectric.buildActivity(cls, new Intent(app(), cls).putExtra("phonenumber", phone)
                .putExtra("kdxgorderid", order).putExtra("ordertype", type)).setup().get();
    }

    private State.PhoneNumber number(int i) {
        return server.state.numbers.get(i);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** A JPEG the gallery gives, marked by EXIF as turned 90 degrees. */
    private static Uri image(String name) throws Exception {
        // Each call writes a 40 by 20 image, wider than tall, into the app's files directory,
        // replacing any earlier file of that name.
        File file = new File(app().getFilesDir(), name + ".jpg");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // The ROTATE_90 tag means a screen that honours EXIF shows the image taller than wide,
        // which one test checks on the thumbnail.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Uri.fromFile(file);
    }

    private static void pick(Activity a, View slot, Uri uri) {
        // The slot opens the source dialog. bt_fromCamera starts the pick activity, and its result
        // returns the URI as the intent data.
        slot.performClick();
        dialogClick(R.id.bt_fromCamera);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Takes the photo with CameraActivity itself: an empty picture while the lens is covered. */
    private static void shoot(Activity a, View slot) {
        slot.performClick();
        dialogClick(R.id.bt_makePhoto);
        Intent request = shadowOf(a).getNextStartedActivity();
        // The real CameraActivity is built from the request the screen started. Its take-photo
        // button is pressed, and its result code and intent are forwarded unchanged.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
        camera.findViewById(R.id.tv_take_photo).performClick();
        shadowOf(a).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Signs on AutographActivity and hands its result back. */
    private static void sign(Activity a) {
        // iv_img_five opens the signature pad. The pad's result, carrying the saved file path, is
        // forwarded to the screen.
        a.findViewById(R.id.iv_img_five).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        AutographActivity pad = Robolectric.buildActivity(AutographActivity.class, request).setup().get();
        AutographActivityTest.stroke(pad.findViewById(R.id.av_autograph));
        pad.findViewById(R.id.tv_save_autograph).performClick();
        shadowOf(a).receiveResult(request, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    private static void photos(Activity a, boolean third) throws Exception {
        // The first two slots always get gallery images. The third slot is shot with the camera
        // only when third is true.
        pick(a, a.findViewById(R.id.iv_img_one), image("front"));
        pick(a, a.findViewById(R.id.iv_img_two), image("back"));
        if (third) {
            shoot(a, a.findViewById(R.id.iv_img_three));
        }
    }

    /** The face check failed: retake in the given dialog (the lens still covered), then send to manual review. */
    private static void retakeThenManualReview(Activity a, Class<? extends Dialog> retake) {
        // The retake dialog appears after the server's face check fails. The photo is shot again
        // with the lens still covered and saved. The InformationDialog that follows submits for
        // manual review, and the screen must then finish with code 11.
        waitDialog(retake);
        Dialog dialog = ShadowDialog.getLatestDialog();
        shoot(a, dialog.findViewById(R.id.view_iv_photo));
        dialog.findViewById(R.id.view_tv_save).performClick();
        waitDialog(InformationDialog.class);
        dialogClick(R.id.tv_submit_photo);
        finished(a, "11");
    }

    private static void waitDialog(Class<? extends Dialog> type) {
        // Dialogs open after server replies, so this waits until the latest dialog is of the given
        // type and showing.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
    }

    private static Intent finished(Activity a, String code) {
        // Waits for the screen to finish, then checks RESULT_OK and the code extra. The intent is
        // returned for further checks.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(code, result.getStringExtra("code"));
        return result;
    }

    @Test
    public void pageStartsEachScreenWithItsTitleAndGetsTheResult() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebView web = main.findViewById(R.id.wb_main);
        // The page's bridge object is taken from the WebView shadow, and startIdCardPage is called
        // by reflection, as page script would call it.
        Object bridge = shadowOf(web).getJavascriptInterface("JavaScriptInterface");
        Method start = bridge.getClass().getMethod("startIdCardPage", String.class, String.class, String.class, String.class);
        start.setAccessible(true);
        // Each case joins a screen name, the type digit and the title prefix expected on that
        // screen.
        String[] cases = {"CardReader1号码实名", "CardReader2返档激活", "CardReader3补卡", "IDCardUpload1号码面签", "IDCardUpload2返档激活",
                "IDCardUpload3补卡", "IDCardUpload4激活补卡", "IDCardUploadNew1号码面签", "IDCardUploadNew2返档激活", "IDCardUploadNew3补卡"};
        for (String c : cases) {
            // For "CardReader1号码实名", page becomes "CardReader" (everything from the first digit
            // removed) and type becomes "1" (every non-digit removed).
            String page = c.replaceAll("\\d.*", ""), type = c.replaceAll("\\D", "");
            start.invoke(bridge, page, PHONE, ORDER, type);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(getClass().getPackage().getName() + "." + page + "Activity", intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // The title is the text after the digit followed by a fixed suffix, and type picks
            // that text.
            assertEquals(c.substring(page.length() + 1) + "业务办理", text(screen, R.id.text_title));
            // A result with isJump makes the main screen call idCardResult with the flag, order,
            // code and phone as a javascript: URL.
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("isJump", true)
                    .putExtra("kdxgorderid", ORDER).putExtra("code", "00").putExtra("phonenumber", PHONE));
            assertEquals("javascript: idCardResult(true, '" + ORDER + "', '00', '" + PHONE + "')", shadowOf(web).getLastLoadedUrl());
        }
        start.invoke(bridge, "IDCardUploadNew", PHONE, ORDER, "1");
        // isClose on the main screen reloads the page once instead of finishing it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("isClose", true));
        assertTrue(!main.isFinishing() && shadowOf(web).getReloadInvocations() == 1);
        // The same bridge inside a WebViewActivity reacts to isClose by finishing that activity
        // with RESULT_OK.
        WebViewActivity business = Robolectric.buildActivity(WebViewActivity.class, new Intent(app(), WebViewActivity.class).putExtra("url", "http://shop.example:8081/a.jsp")).setup().get();
        bridge = shadowOf((WebView) business.findViewById(R.id.wb_main)).getJavascriptInterface("JavaScriptInterface");
        start.invoke(bridge, "IDCardUpload", PHONE, ORDER, "1");
        shadowOf(business).receiveResult(shadowOf(business).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("isClose", true));
        assertTrue(business.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(business).getResultCode());
    }

    @Test
    public void cardReaderSendsNothingWithoutPhotosOrSignature() throws Exception {
        CardReaderActivity a = open(CardReaderActivity.class, PHONE, ORDER, "1");
        // Request code 129 with camera denied (-1) shows the go-to-settings toast.
        a.onRequestPermissionsResult(129, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new int[]{0, -1});
        assertEquals("请到设置-权限管理中开启", ShadowToast.getTextOfLatestToast());
        // The check names the first missing photo. A content URI with no file behind it is refused
        // with a toast.
        a.findViewById(R.id.tv_check).performClick();
        assertEquals("请上传身份证正面图片", ShadowToast.getTextOfLatestToast());
        pick(a, a.findViewById(R.id.iv_img_one), Uri.parse("content://media/external/images/media/1"));
        assertEquals("该文件不存在", ShadowToast.getTextOfLatestToast());
        photos(a, false);
        a.findViewById(R.id.tv_check).performClick();
        assertEquals("请上传手持身份证照片", ShadowToast.getTextOfLatestToast());
        // Next without a signature is refused, and the server has received no photos.
        a.findViewById(R.id.tv_next).performClick();
        assertEquals("请上传签名照片", ShadowToast.getTextOfLatestToast());
        assertTrue(number(0).photos.isEmpty());
    }

    @Test
    public void cardReaderReadsTheOwnerAndPassesTheFaceCheck() throws Exception {
        // The screen is opened with an empty order id, yet the result must carry ORDER, so the id
        // cannot come from the intent.
        CardReaderActivity a = open(CardReaderActivity.class, PHONE, "", "1");
        photos(a, false);
        pick(a, a.findViewById(R.id.iv_img_three), image("hold"));
        // EXIF rotation is applied: the 40 by 20 front image shows taller than wide.
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_img_one)).getDrawable()).getBitmap();
        assertTrue(thumbnail.getHeight() > thumbnail.getWidth());
        a.findViewById(R.id.tv_check).performClick();
        // Next is enabled only once the check succeeds and the owner's name and number are filled
        // in.
        waitFor(a.findViewById(R.id.tv_next)::isEnabled);
        assertEquals("王建国", text(a, R.id.tv_name));
        assertEquals("650102198001011234", text(a, R.id.tv_number));
        sign(a);
        a.findViewById(R.id.tv_next).performClick();
        Intent result = finished(a, "00");
        assertTrue(result.getBooleanExtra("isJump", false) && ORDER.equals(result.getStringExtra("kdxgorderid")));
        // The test expects the keys in this order: front, back, hold, signature.
        assertEquals("[front, back, hold, signature]", number(0).photos.keySet().toString());
    }

    @Test
    public void cardReaderNameCorrectionAndReadPrivilege() throws Exception {
        // With the lens uncovered, the shot third photo is not empty.
        CameraDevice.covered = false;
        CardReaderActivity a = open(CardReaderActivity.class, "13900000002", "", "2");
        TextView click = a.findViewById(R.id.tv_click);
        // The link span in tv_click is clicked directly. Its dialog must close with no toast when
        // reading succeeds.
        ClickableSpan link = ((android.text.Spanned) click.getText()).getSpans(0, click.length(), ClickableSpan.class)[0];
        link.onClick(click);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
        photos(a, true);
        waitFor(() -> ((ImageView) a.findViewById(R.id.iv_img_three)).getDrawable() instanceof BitmapDrawable);
        a.findViewById(R.id.tv_check).performClick();
        // After the check, the name stays editable and next stays disabled until the corrected
        // name is sent with tv_update. The server then stores the new name for the second number.
        waitFor(a.findViewById(R.id.tv_update)::isEnabled);
        assertTrue(a.findViewById(R.id.tv_name).isEnabled() && !a.findViewById(R.id.tv_next).isEnabled());
        ((EditText) a.findViewById(R.id.tv_name)).setText("赵丽");
        a.findViewById(R.id.tv_update).performClick();
        waitFor(a.findViewById(R.id.tv_next)::isEnabled);
        assertEquals("赵丽", number(1).name);
        // Courier 100010 lacks the read privilege, so the same link now gives the no-permission
        // toast.
        signIn("100010");
        link.onClick(click);
        waitFor(() -> "没有读取身份证的权限".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cardReaderRetakesThenSendsToManualReview() throws Exception {
        CardReaderActivity a = open(CardReaderActivity.class, PHONE, ORDER, "3");
        photos(a, true);
        a.findViewById(R.id.tv_check).performClick();
        waitFor(a.findViewById(R.id.tv_next)::isEnabled);
        sign(a);
        a.findViewById(R.id.tv_next).performClick();
        retakeThenManualReview(a, HoldPhotoDialog.class);
        // The server marks the number for manual review.
        assertTrue(number(0).manualReview);
    }

    @Test
    public void uploadShowsOwnerTakesContractAndPasses() throws Exception {
        IDCardUploadActivity a = open(IDCardUploadActivity.class, PHONE, ORDER, "2");
        waitFor(() -> text(a, R.id.tv_name_six).equals("王建国"));
        assertEquals("1、请确认办理13900000001号码的用户身份信息：", text(a, R.id.tv_name_eight));
        Spinner contracts = a.findViewById(R.id.sp_down);
        // The contract list arrives from the server with three entries. Selecting index 2 makes
        // the server store agreement HY02.
        waitFor(() -> contracts.getCount() == 3);
        contracts.setSelection(2);
        photos(a, false);
        pick(a, a.findViewById(R.id.iv_img_three), image("hold"));
        sign(a);
        a.findViewById(R.id.tv_submit_photo).performClick();
        finished(a, "00");
        assertEquals("HY02", number(0).agreementid);
        // Front, back, hold and signature give four photos.
        assertEquals(4, number(0).photos.size());
    }

    @Test
    public void uploadRetakesBigHeadThenManualReview() throws Exception {
        IDCardUploadActivity a = open(IDCardUploadActivity.class, PHONE, ORDER, "1");
        photos(a, true);
        sign(a);
        a.findViewById(R.id.tv_submit_photo).performClick();
        retakeThenManualReview(a, BigHeadPhotoDialog.class);
    }

    @Test
    public void uploadClearsPhotosAndResetsTheNumber() throws Exception {
        // One recorded face failure is set beforehand, so the test can show that the reset clears
        // it.
        number(0).faceFailures = 1;
        IDCardUploadActivity a = open(IDCardUploadActivity.class, PHONE, ORDER, "3");
        photos(a, false);
        // Clearing empties every slot, so the first slot's hint shows again and submit asks for
        // the front photo.
        a.findViewById(R.id.tv_clear_photo).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_name_one).getVisibility());
        a.findViewById(R.id.tv_submit_photo).performClick();
        assertEquals("请上传身份证正面照片", ShadowToast.getTextOfLatestToast());
        // Reset is confirmed in a dialog. The screen then finishes with isClose, and the server's
        // failure count returns to 0.
        a.findViewById(R.id.tv_resetting).performClick();
        dialogClick(R.id.view_tv_save);
        waitFor(a::isFinishing);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isClose", false));
        assertEquals(0, number(0).faceFailures);
    }

    @Test
    public void newFlowRetakesHandHeldThenManualReview() throws Exception {
        IDCardUploadNewActivity a = open(IDCardUploadNewActivity.class, PHONE, ORDER, "1");
        // The owner's ID number is loaded from the server before any photo is taken.
        waitFor(() -> text(a, R.id.tv_name_seven).equals("650102198001011234"));
        shoot(a, a.findViewById(R.id.iv_img_one));
        pick(a, a.findViewById(R.id.iv_img_two), image("back"));
        a.findViewById(R.id.tv_submit_photo).performClick();
        // Submit without a signature is refused before anything is sent.
        assertEquals("请上传签名照片", ShadowToast.getTextOfLatestToast());
        sign(a);
        a.findViewById(R.id.tv_submit_photo).performClick();
        retakeThenManualReview(a, HoldPhotoDialog.class);
    }

    @Test
    public void newFlowRetakeFromReviewOfferPasses() throws Exception {
        // With one failure already recorded, submit opens the InformationDialog at once.
        number(0).faceFailures = 1;
        IDCardUploadNewActivity a = open(IDCardUploadNewActivity.class, PHONE, ORDER, "2");
        shoot(a, a.findViewById(R.id.iv_img_one));
        pick(a, a.findViewById(R.id.iv_img_two), image("back"));
        sign(a);
        a.findViewById(R.id.tv_submit_photo).performClick();
        waitDialog(InformationDialog.class);
        // tv_clear_photo in that dialog opens the hand-held retake dialog. A gallery image saved
        // there passes, so the flow ends with code 00.
        dialogClick(R.id.tv_clear_photo);
        Dialog hold = ShadowDialog.getLatestDialog();
        pick(a, hold.findViewById(R.id.view_iv_photo), image("hold"));
        hold.findViewById(R.id.view_tv_save).performClick();
        finished(a, "00");
    }
}
