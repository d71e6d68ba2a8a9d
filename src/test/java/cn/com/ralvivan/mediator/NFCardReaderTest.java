/*
 * Robolectric tests that drive NFCardReader end to end: each test builds IdCard objects, wraps
 * them in tag-discovered intents, and checks the JSON or short result string that
 * readCardWithIntent_Sync returns. setUp starts a DecodeServer on 9300 and a PhotoServer on 9302,
 * then points a fresh reader at 9300 with key KEY-9; tearDown destroys the reader before closing
 * both servers. Messages the reader posts reach a main-looper Handler that records each what code
 * in got, so got only fills once the looper is idled. The failures checked come back as "2" for
 * card errors, "-1" for an unreachable server and "5" for a refused photo.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sdkstubs.DecodeServer;
import sdkstubs.IdCard;
import sdkstubs.NfcTag;
import sdkstubs.PhotoServer;
import sdkstubs.ShadowNfcnetcomm;

/**
 * The shadows ShadowNfcnetcomm and NfcTag.Technology replace the real classes while the tests run,
 * and com.ralvivan.ndk is instrumented so Robolectric can act on its classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvivan.ndk", shadows = {ShadowNfcnetcomm.class, NfcTag.Technology.class})
public class NFCardReaderTest {
    final List<Integer> got = new ArrayList<>();
    // setup() runs the activity through create, start and resume, leaving it resumed, which
    // Android requires before foreground dispatch can be enabled for it.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DecodeServer decode;
    PhotoServer photos;
    NFCardReader nfc;

    // The 1024 photo bytes come from Random(seed), so the same seed always gives the same photo
    // and different seeds let a test tell two cards' photos apart.
    static IdCard card(String name, String sex, String number, int seed) {
        byte[] wlt = new byte[1024];
        new Random(seed).nextBytes(wlt);
        return new IdCard(name, sex, "01", "19850607", name + "的住址", number, "某县公安局", "20150101", "20350101", wlt);
    }

    // With nfcB false the tag lacks the NfcB technology, which the reader treats as a card error
    // (see tagWithoutNfcBIsACardError).
    static Intent tagIntent(IdCard card, boolean nfcB) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, NfcTag.tag(card, nfcB));
    }

    @Before
    public void setUp() throws Exception {
        decode = new DecodeServer(9300);
        photos = new PhotoServer(9302);
        // The callback runs on the main looper, so codes reach got only when a test idles that
        // looper.
        nfc = new NFCardReader(new Handler(Looper.getMainLooper(), m -> got.add(m.what)), activity);
        nfc.setServerAddress("card-service.example");
        nfc.setServerPort(9300);
        nfc.setKey("KEY-9");
    }

    @After
    public void tearDown() throws Exception {
        nfc.OnDestroy();
        decode.close();
        photos.close();
    }

    @Test
    public void foregroundDispatchIsSwitchedOnAndOffAndOnlyTagIntentsAreNfc() {
        // NfcAdapter.getDefaultAdapter returns null unless the package manager reports
        // FEATURE_NFC, so the feature is declared and the adapter enabled before the reader is
        // asked to switch dispatch on.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(true);
        assertTrue(nfc.EnableSystemNFCMessage());
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        nfc.DisableSystemNFCMessage();
        assertSame(activity, shadowOf(adapter).getDisabledActivity());
        // isNFC depends only on the intent, so it still accepts a tag intent after dispatch has
        // been switched off, and rejects an ordinary VIEW intent.
        assertTrue(nfc.isNFC(tagIntent(card("甲", "1", "110101198506071234", 1), true)));
        assertFalse(nfc.isNFC(new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void twoCardsReadThroughTheirTags() throws Exception {
        IdCard a = card("周一", "1", "110101198506071234", 1);
        IdCard b = card("吴二", "2", "320101198506075678", 2);
        JSONObject ja = new JSONObject(nfc.readCardWithIntent_Sync(tagIntent(a, true)));
        // Worked example of the formatting: sex "1" becomes 男, nation "01" becomes 汉, birth
        // 19850607 becomes "1985 年 06 月 07 日", and the dates 20150101 and 20350101 become
        // "2015.01.01-2035.01.01"; the address is trimmed before comparison.
        assertEquals("周一|男|汉|1985 年 06 月 07 日|周一的住址|110101198506071234|某县公安局|2015.01.01-2035.01.01",
                ja.getString("name") + "|" + ja.getString("sex") + "|" + ja.getString("ethnicity") + "|" + ja.getString("birth")
                + "|" + ja.getString("address").trim() + "|" + ja.getString("cardNo") + "|" + ja.getString("authority")
                + "|" + ja.getString("period"));
        // The expected picture is PhotoServer.image of the card's raw photo bytes, compared after
        // Base64-decoding the JSON field.
        assertArrayEquals(PhotoServer.image(a.photo), Base64.decode(ja.getString("pictureBase64"), Base64.DEFAULT));
        // The first greeting the decode server received must end with a newline followed by the
        // key set in setUp.
        assertTrue(decode.hellos.get(0).endsWith("\nKEY-9"));
        JSONObject jb = new JSONObject(nfc.readCardWithIntent_Sync(tagIntent(b, true)));
        assertEquals("吴二|女|320101198506075678", jb.getString("name") + "|" + jb.getString("sex") + "|" + jb.getString("cardNo"));
        assertArrayEquals(PhotoServer.image(b.photo), Base64.decode(jb.getString("pictureBase64"), Base64.DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        // containsAll ignores order and any other codes, so these three only need to have been
        // posted at some point during the two reads.
        assertTrue(got.containsAll(Arrays.asList(20000002, 30000003, 40000004)));
    }

    @Test
    public void tagWithoutNfcBIsACardError() {
        assertEquals("2", nfc.readCardWithIntent_Sync(tagIntent(card("郑三", "1", "110101198506079999", 3), false)));
    }

    @Test
    public void cardThatKeepsAnsweringShortIsACardError() throws Exception {
        // This card cuts every APDU answer down to its first byte, so no command ever gets a
        // complete reply.
        IdCard faint = new IdCard("王四", "1", "01", "19850607", "王四的住址", "110101198506074444", "某县公安局", "20150101",
                "20350101", new byte[1024]) {
            @Override
            public byte[] apdu(byte[] c) {
                return Arrays.copyOf(super.apdu(c), 1);
            }
        };
        // Running the read in a FutureTask with a 10-second limit turns a read that never gives up
        // into a test failure instead of a hung test; the thread is a daemon so a stuck read
        // cannot keep the JVM alive.
        FutureTask<String> read = new FutureTask<>(() -> nfc.readCardWithIntent_Sync(tagIntent(faint, true)));
        Thread reading = new Thread(read);
        reading.setDaemon(true);
        reading.start();
        assertEquals("2", read.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void cardErrorIsRetried() throws Exception {
        IdCard card = new IdCard("孙五", "2", "01", "19850607", "孙五的住址", "320101198506075555", "某县公安局", "20150101",
                "20350101", new byte[1024]) {
            int answers;

            @Override
            public byte[] apdu(byte[] c) {
                // Only the very first APDU gets 6F 00; every later one is answered normally, so
                // the read succeeds only if the reader retries after that error.
                return answers++ == 0 ? new byte[] {0x6F, 0} : super.apdu(c);
            }
        };
        assertEquals("320101198506075555", new JSONObject(nfc.readCardWithIntent_Sync(tagIntent(card, true))).getString("cardNo"));
    }

    @Test
    public void unreachableServerEndsTheRead() {
        nfc.setServerPort(9310); // nothing listens there
        assertEquals("-1", nfc.readCardWithIntent_Sync(tagIntent(card("李六", "1", "110101198506076666", 6), true)));
    }

    @Test
    public void refusedPhotoFailsTheReadWith5() {
        // With refusing set, the photo server turns down the request, and the whole read returns
        // "5" instead of partial JSON.
        photos.refusing = true;
        assertEquals("5", nfc.readCardWithIntent_Sync(tagIntent(card("周七", "2", "110101198506077777", 7), true)));
    }

    @Test
    public void photoWhoseLengthEndsInAByteAbove127IsCutWhereItEnds() throws Exception {
        // The low length byte E8 is -24 as a signed Java byte; the photo must still come back as
        // exactly these 1000 bytes.
        byte[] wlt = new byte[1000]; // length 03 E8
        new Random(8).nextBytes(wlt);
        IdCard card = new IdCard("吴八", "1", "01", "19850607", "吴八的住址", "110101198506078888", "某县公安局", "20150101",
                "20350101", wlt);
        JSONObject json = new JSONObject(nfc.readCardWithIntent_Sync(tagIntent(card, true)));
        assertArrayEquals(PhotoServer.image(wlt), Base64.decode(json.getString("pictureBase64"), Base64.DEFAULT));
    }
}
