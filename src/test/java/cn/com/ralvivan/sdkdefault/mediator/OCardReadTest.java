/*
 * Robolectric tests for OCardRead, used through OTGCardReader, with a UsbReader device registered
 * in the shadow UsbManager and the DecodeServer on 9300 and PhotoServer on 9302 that card reads
 * need. Each read calls openUsbDevice first; opening depends on the device being present with
 * permission and having the expected vendor and product ids. Failures come back from readCard_Sync
 * as an empty string rather than a code, and a second instance must not take over the first one's
 * results. tearDown destroys the reader before closing both servers.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import cn.com.ralvivan.mediator.OTGCardReader;
import java.util.Random;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;
import sdkstubs.DecodeServer;
import sdkstubs.IdCard;
import sdkstubs.PhotoServer;
import sdkstubs.RealSleepClock;
import sdkstubs.ShadowOtgnetcomm;
import sdkstubs.UsbReader;

/**
 * The shadows replace the OTG network class and the USB connection class while the tests run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvivan.ndk", shadows = {ShadowOtgnetcomm.class, UsbReader.Connection.class,
        RealSleepClock.class})
public class OCardReadTest {
    Context context = RuntimeEnvironment.getApplication();
    // The shadow UsbManager decides which devices are attached and whether permission is granted
    // for each.
    ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
    // 0x096E with 0x0603 is the pair openUsbDevice accepts; the same vendor with 0x0604 is not
    // found as a reader.
    UsbReader reader = new UsbReader(0x096E, 0x0603, "OTG_710X");
    DecodeServer decode;
    PhotoServer photos;
    OTGCardReader otg;

    static IdCard card(String name, String number, int seed) {
        byte[] wlt = new byte[1024];
        new Random(seed).nextBytes(wlt);
        return new IdCard(name, "1", "02", "19770304", name + "的住址", number, "某区公安局", "20120101", "20320101", wlt);
    }

    @Before
    public void setUp() throws Exception {
        decode = new DecodeServer(9300);
        photos = new PhotoServer(9302);
        otg = new OCardRead(new Handler(Looper.getMainLooper()), context);
        otg.setServerAddress("card-service.example");
        otg.setServerPort(9300);
        otg.setKey("KEY-O");
    }

    @After
    public void tearDown() throws Exception {
        otg.OnDestroy();
        decode.close();
        photos.close();
    }

    JSONObject read(IdCard card) throws Exception {
        reader.idCard = card;
        assertTrue(otg.openUsbDevice());
        return new JSONObject(otg.readCard_Sync());
    }

    // Hidden strings: the JSON's keys for dn, sex and picwlt are all "" (picwlt is put last), birth
    // is "" and the period keeps its raw dates.
    @Test
    public void twoCardsReadWithTheReader() throws Exception {
        usb.addOrUpdateUsbDevice(reader.device, true);
        IdCard a = card("冯四", "110101197703041234", 4);
        JSONObject ja = read(a);
        // Nation 02 comes out as 蒙古, and name, address, card number and authority pass through
        // unchanged.
        assertEquals("冯四|冯四的住址|110101197703041234|蒙古|某区公安局|20120101-20320101|", ja.getString("name") + "|"
                + ja.getString("address").trim() + "|" + ja.getString("cardNo") + "|" + ja.getString("ethnicity") + "|"
                + ja.getString("authority") + "|" + ja.getString("period") + "|" + ja.getString("birth"));
        // The array left under the empty key holds one entry per byte of the 1024-byte photo.
        assertEquals(1024, ja.getJSONArray("").length());
        assertFalse(ja.has("sex"));
        assertArrayEquals(PhotoServer.image(a.photo), Base64.decode(ja.getString("pictureBase64"), Base64.DEFAULT));
        // The greeting ends with the key, the device name and then false, each on its own line.
        assertTrue(decode.hellos.get(0).endsWith("\nKEY-O\nOTG_710X\nfalse"));
        IdCard b = card("陈五", "510101197703045678", 5);
        JSONObject jb = read(b);
        assertEquals("陈五|510101197703045678", jb.getString("name") + "|" + jb.getString("cardNo"));
        assertArrayEquals(PhotoServer.image(b.photo), Base64.decode(jb.getString("pictureBase64"), Base64.DEFAULT));
    }

    @Test
    public void permissionIsAskedWhenMissing() {
        // Without permission, opening fails and a broadcast PendingIntent for
        // ACTION_USB_DEVICE_ATTACHED must exist, which FLAG_NO_CREATE returns only if it was
        // already created.
        usb.addOrUpdateUsbDevice(reader.device, false);
        assertFalse(otg.openUsbDevice());
        assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), PendingIntent.FLAG_NO_CREATE));
        usb.addOrUpdateUsbDevice(reader.device, true);
        assertTrue(otg.openUsbDevice());
    }

    @Test
    public void noReaderAmongTheDevices() {
        // The only attached device has the right vendor id but a different product id, so no
        // reader is opened.
        usb.addOrUpdateUsbDevice(new UsbReader(0x096E, 0x0604, "OTHER").device, true);
        assertFalse(otg.openUsbDevice());
    }

    @Test
    public void aSecondReaderLeavesThisReadersResultsToIt() throws Exception {
        usb.addOrUpdateUsbDevice(reader.device, true);
        OTGCardReader other = new OCardRead(new Handler(Looper.getMainLooper()), context);
        try {
            assertEquals("610101197703046666", read(card("褚六", "610101197703046666", 6)).getString("cardNo"));
        } finally {
            other.OnDestroy();
        }
    }

    // Hidden strings: every failure code comes back as "".
    @Test
    public void readerThatGivesNoTypeEndsTheReadAtOnce() {
        // This device opens but gives no type, so the read must fail without waiting; the check
        // allows up to 10 seconds.
        usb.addOrUpdateUsbDevice(new UsbReader(0x10C4, 0x8A1B, null).device, true);
        assertTrue(otg.openUsbDevice());
        long start = System.nanoTime();
        assertEquals("", otg.readCard_Sync());
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    @Test
    public void refusedPhotoFailsTheRead() {
        usb.addOrUpdateUsbDevice(reader.device, true);
        // The photo server refuses, and the read fails as a whole with the empty result.
        photos.refusing = true;
        reader.idCard = card("韩七", "710101197703047777", 7);
        assertTrue(otg.openUsbDevice());
        assertEquals("", otg.readCard_Sync());
    }
}
