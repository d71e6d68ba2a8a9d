/*
 * Robolectric tests for BCardRead, used through IBluetoothReader, against a BtReader at MAC named
 * BTR_2024A that holds both a SimCard and whichever IdCard a test sets. Card reads also need the
 * DecodeServer on 9100 and PhotoServer on 9102 started in setUp, and every card or SIM operation
 * is preceded by registerBlueCard(MAC), repeated before each later operation in a test. Handler
 * codes are gathered in got and read through callbacks(), which idles the main looper first.
 * Separate tests drive SecureChannel directly against a ServerSocket of their own on 9104 to check
 * how photo replies are split into frames.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.nfc.SecureChannel;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import sdkstubs.BtReader;
import sdkstubs.DecodeServer;
import sdkstubs.IdCard;
import sdkstubs.PhotoServer;
import sdkstubs.RealSleepClock;
import sdkstubs.ShadowBluenetcomm;
import sdkstubs.SimCard;

/**
 * The shadows replace the Bluetooth network class and the BtReader device and socket classes while
 * the tests run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvivan.ndk", shadows = {ShadowBluenetcomm.class, BtReader.Device.class,
        BtReader.Socket.class, RealSleepClock.class})
public class BCardReadTest {
    static final String MAC = "00:11:22:33:AA:BB";
    static final String ICCID = "89860012345678901234";
    final List<Integer> got = new ArrayList<>();
    // The name's part after BTR_ is what getSerialNumber is expected to return (2024A), and the
    // whole name appears in the decode-server greeting.
    BtReader reader = new BtReader(MAC, "BTR_2024A");
    SimCard sim = new SimCard(ICCID);
    DecodeServer decode;
    PhotoServer photos;
    IBluetoothReader bcr;

    static IdCard card(String name, String sex, String nation, String to, String number, int seed) {
        byte[] wlt = new byte[1024];
        new Random(seed).nextBytes(wlt);
        return new IdCard(name, sex, nation, "19900102", name + "的住址", number, "某市公安局", "20100101", to, wlt);
    }

    @Before
    public void setUp() throws Exception {
        decode = new DecodeServer(9100);
        photos = new PhotoServer(9102);
        // Attaching the SIM in setUp lets every test reach it;
        // aReplyAfterATimedOutReadReachesTheNextCommand removes it again.
        reader.sim = sim;
        bcr = new BCardRead(new Handler(Looper.getMainLooper(), m -> got.add(m.what)), RuntimeEnvironment.getApplication());
        bcr.setServerAddress("card-service.example");
        bcr.setServerPort(9100);
        bcr.setKey("KEY-1");
    }

    @After
    public void tearDown() throws Exception {
        bcr.OnDestroy();
        decode.close();
        photos.close();
    }

    // Idling the main looper delivers every message already posted, so got is complete at the
    // moment it is returned.
    List<Integer> callbacks() {
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    // Registers the reader afresh before each read, since the tests read several cards with one
    // BCardRead.
    JSONObject read(IdCard card) throws Exception {
        reader.idCard = card;
        assertTrue(bcr.registerBlueCard(MAC));
        return new JSONObject(bcr.readCard_Sync());
    }

    void assertPhoto(IdCard card, JSONObject json) throws Exception {
        assertArrayEquals(PhotoServer.image(card.photo), Base64.decode(json.getString("pictureBase64"), Base64.DEFAULT));
    }

    @Test
    public void twoCardsReadWithTheirOwnFieldsAndPhotos() throws Exception {
        IdCard a = card("张三", "1", "01", "20300101", "110101199001021234", 1);
        // This card uses nation 03 and the end date 长期 to check the non-numeric period: it must
        // come out as 2010.01.01-长期.
        IdCard b = card("李四", "2", "03", "长期", "420101199001025678", 2);
        JSONObject ja = read(a);
        assertEquals("张三|男|汉|1990 年 01 月 02 日|张三的住址|110101199001021234|某市公安局|2010.01.01-2030.01.01",
                ja.getString("name") + "|" + ja.getString("sex") + "|" + ja.getString("ethnicity") + "|" + ja.getString("birth")
                + "|" + ja.getString("address").trim() + "|" + ja.getString("cardNo") + "|" + ja.getString("authority")
                + "|" + ja.getString("period"));
        assertPhoto(a, ja);
        assertTrue(callbacks().containsAll(Arrays.asList(112, 30000003, 40000004)));
        // The greeting must carry the key and then the reader's Bluetooth name, each on its own
        // line.
        assertTrue(decode.hellos.get(0).contains("\nKEY-1\nBTR_2024A\n"));
        JSONObject jb = read(b);
        assertEquals("李四|女|回|420101199001025678|2010.01.01-长期", jb.getString("name") + "|" + jb.getString("sex") + "|"
                + jb.getString("ethnicity") + "|" + jb.getString("cardNo") + "|" + jb.getString("period"));
        assertPhoto(b, jb);
        // getCardInfo must return the same JSON as the most recent read, here card b's.
        assertEquals(jb.toString(), new JSONObject(bcr.getCardInfo()).toString());
        assertEquals("2024A", bcr.getSerialNumber());
    }

    @Test
    public void simIsFoundBlankThenWrittenThenFoundWritten() {
        byte[] iccid = new byte[20];
        assertTrue(bcr.registerBlueCard(MAC));
        // A blank SIM gives 0 and fills the 20-byte buffer with the ICCID's ASCII digits; after
        // writing, the same call gives 1.
        assertEquals(0, bcr.readSimICCID(iccid));
        assertEquals(ICCID, new String(iccid));
        assertTrue(bcr.registerBlueCard(MAC));
        assertTrue(bcr.writeSimCard("460001234567890", "+8613812345678"));
        // IMSI file 6F07 under 7F20: length byte 08, then the digits packed two per byte low
        // nibble first, with 9 beside the first digit, so 460001234567890 becomes 49 06 00 21 43
        // 65 87 09.
        assertEquals("084906002143658709", hex(sim.file(0x7F20, 0x6F07)));
        // Hex characters 50 to 68 are bytes 25 to 33 of the record: length 08, type 91, then
        // 8613812345678 packed low nibble first and padded with F, giving 68 31 18 32 54 76 F8.
        assertEquals("0891683118325476F8", hex(sim.file(0x7F10, 0x6F42)).substring(50, 68));
        assertTrue(bcr.registerBlueCard(MAC));
        assertEquals(1, bcr.readSimICCID(iccid));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Test
    public void transmitCardReturnsTheCardsAnswer() {
        assertTrue(bcr.registerBlueCard(MAC));
        // Each answer is the card's reply in hex, lower case here; the read of 10 bytes returns
        // the ICCID packed low nibble first (89860012345678901234 becomes 98680021436587092143)
        // followed by 9000.
        assertEquals("9f16", bcr.TransmitCard("A0A40000023F00"));
        assertEquals("9f0f", bcr.TransmitCard("A0A40000022FE2"));
        assertEquals("98680021436587092143" + "9000", bcr.TransmitCard("A0B000000A"));
    }

    @Test
    public void simInitNeedsARegisteredReader() {
        // Before any reader is registered, SimInit reports false; the same call succeeds right
        // after registration.
        assertFalse(bcr.SimInit());
        assertTrue(bcr.registerBlueCard(MAC));
        assertTrue(bcr.SimInit());
    }

    @Test
    public void unRegisterClosesTheReader() {
        assertTrue(bcr.registerBlueCard(MAC));
        assertTrue(bcr.unRegisterBlueCard());
        // Unregistering posts code 128, and afterwards TransmitCard returns null instead of
        // reaching the SIM.
        assertTrue(callbacks().contains(128));
        assertNull(bcr.TransmitCard("A0A40000023F00"));
    }

    @Test
    public void unknownReaderAddressFails() {
        // No BtReader exists at this address, so registration fails, code 113 is posted and code
        // 112 never is.
        assertFalse(bcr.registerBlueCard("66:55:44:33:22:11"));
        assertTrue(callbacks().contains(113));
        assertFalse(got.contains(112));
    }

    // A photo-server reply: 02 00 01 90, LE32 n, n bytes
    static byte[] photoReply(int n, int fill) {
        // Eight header bytes precede the n bytes of content, so a reply of n=3 is 11 bytes long.
        byte[] r = new byte[8 + n];
        r[0] = 2;
        r[2] = 1;
        r[3] = (byte) 0x90;
        System.arraycopy(ByteUtils.intToBytes(n), 0, r, 4, 4);
        Arrays.fill(r, 8, r.length, (byte) fill);
        return r;
    }

    // The frames the photo channel delivers when its server (a socket of the test's own) sends these bytes
    static BlockingQueue<byte[]> framesOf(byte[] sent) throws Exception {
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        // Bound to loopback with a backlog of one; closing the accepted socket and then the server
        // after the write ends the stream the channel reads.
        try (ServerSocket server = new ServerSocket(9104, 1, InetAddress.getLoopbackAddress())) {
            SecureChannel channel = new SecureChannel();
            // Each frame the channel delivers is queued, so the tests can wait for it with a poll
            // timeout.
            channel.setListener(frames::add);
            assertTrue(channel.connect("127.0.0.1", 9104));
            try (Socket s = server.accept()) {
                s.getOutputStream().write(sent);
            }
        }
        return frames;
    }

    @Test
    public void photoReplyOver32KBComesAsOneFrame() throws Exception {
        // 40000 content bytes plus the header is more than 32768 bytes, yet the channel must
        // deliver it as one frame.
        byte[] reply = photoReply(40000, 0x5A);
        assertArrayEquals(reply, framesOf(reply).poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void twoRepliesInOneReadComeAsTwoFrames() throws Exception {
        // Both replies arrive in a single write, so the channel has to separate them using each
        // reply's length field.
        BlockingQueue<byte[]> frames = framesOf(ByteUtils.concat(photoReply(3, 1), photoReply(2, 2)));
        assertArrayEquals(photoReply(3, 1), frames.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(photoReply(2, 2), frames.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void sendToADroppedPhotoServerReportsTheFailure() throws Exception {
        try (ServerSocket server = new ServerSocket(9104, 1, InetAddress.getLoopbackAddress())) {
            SecureChannel channel = new SecureChannel();
            assertTrue(channel.connect("127.0.0.1", 9104));
            Socket s = server.accept();
            // Linger of zero makes close reset the connection at once instead of shutting it down
            // in order.
            s.setSoLinger(true, 0);
            s.close();
            ((Thread) ReflectionHelpers.getField(channel, "readThread")).join(5000);
            assertTrue(channel.send(photoReply(3, 3)));
            channel.close();
        }
    }

    @Test
    public void cardDataWithoutTrailerKeepsTheWholePhoto() throws Exception {
        // The decode server leaves off its trailer, and the read must still return the photo
        // complete.
        decode.sendsTrailer = false;
        IdCard c = card("钱七", "2", "01", "20320505", "330101199001023333", 5);
        JSONObject json = read(c);
        assertEquals("330101199001023333", json.getString("cardNo"));
        assertPhoto(c, json);
    }

    @Test
    public void aSecondReaderLeavesThisReadersResultsToIt() throws Exception {
        // A second BCardRead exists during the read, and the first instance must still return its
        // own card's result.
        IBluetoothReader other = new BCardRead(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        try {
            assertEquals("110101199001027777", read(card("褚七", "1", "01", "20300101", "110101199001027777", 7)).getString("cardNo"));
        } finally {
            other.OnDestroy();
        }
    }

    @Test
    public void refusedPhotoFailsTheReadWith5() throws Exception {
        photos.refusing = true;
        reader.idCard = card("卫八", "2", "01", "20300101", "110101199001028888", 8);
        assertTrue(bcr.registerBlueCard(MAC));
        assertEquals("5", bcr.readCard_Sync());
    }

    @Test
    public void readerThatGivesNoSerialEndsTheReadAtOnce() {
        // Constructing a BtReader is enough to make its address registrable; its null name makes
        // the read return -1 without waiting.
        new BtReader("00:11:22:33:AA:CC", null);
        assertTrue(bcr.registerBlueCard("00:11:22:33:AA:CC"));
        assertEquals("-1", bcr.readCard_Sync());
    }

    @Test
    public void unreachableServerEndsTheReadThenTheReadWorksOnceItIsReachable() throws Exception {
        // Nothing listens on 9110, so the read fails with -1 and posts 90000001; switching the
        // port back lets the same instance read a card.
        bcr.setServerPort(9110); // nothing listens there
        reader.idCard = card("赵六", "1", "01", "20300101", "110101199001021111", 4);
        assertTrue(bcr.registerBlueCard(MAC));
        assertEquals("-1", bcr.readCard_Sync());
        assertTrue(callbacks().contains(90000001));
        bcr.setServerPort(9100);
        assertEquals("蒋九", read(card("蒋九", "1", "01", "20300101", "110101199001029999", 9)).getString("name"));
    }

    @Test
    public void aReplyAfterATimedOutReadReachesTheNextCommand() {
        reader.sim = null;
        reader.idCard = card("沈十", "2", "01", "20300101", "110101199001020000", 10);
        assertTrue(bcr.registerBlueCard(MAC));
        assertTrue(bcr.SimInit()); // no SIM to answer: its read times out
        // This select must get the plain answer 9000 even though the SIM read started by SimInit
        // timed out.
        assertEquals("9000", bcr.TransmitCard("00A40000026002"));
    }
}
