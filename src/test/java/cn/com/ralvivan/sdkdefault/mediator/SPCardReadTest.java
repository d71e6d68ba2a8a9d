/*
 * Robolectric tests for SPCardRead reaching a SIM over a serial port, with SerialDevice and its
 * Power class shadowed. SerialDevice keeps its settings in static fields (the SIM, chunk, missing
 * and bare), so insertSim sets the SIM before each test and tearDown clears the other three. Every
 * SIM operation is preceded by OpenPort("01"), repeated before each later operation in a test.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sdkstubs.SerialDevice;
import sdkstubs.SimCard;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"android_serialport_api", "cn.com.ralvivan.hardware"},
        shadows = {SerialDevice.class, SerialDevice.Power.class})
public class SPCardReadTest {
    static final String ICCID = "89860011223344556677";
    SimCard sim = new SimCard(ICCID);
    // A new port is made for each test, since JUnit builds a fresh instance of the class per test
    // method.
    SPCardRead port = new SPCardRead(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());

    @Before
    public void insertSim() {
        SerialDevice.sim = sim;
    }

    @After
    public void tearDown() {
        port.OnDestroy();
        // Clears the static settings so a later test does not inherit chunked, missing or bare
        // behaviour.
        SerialDevice.chunk = 0;
        SerialDevice.missing = SerialDevice.bare = false;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Test
    public void simIsFoundBlankThenWrittenThenFoundWritten() {
        byte[] iccid = new byte[20];
        assertTrue(port.OpenPort("01"));
        assertEquals(0, port.readSimICCID(iccid));
        assertEquals(ICCID, new String(iccid));
        // After a read the power is left off, which is why the port is reopened before writing.
        assertFalse(SerialDevice.Power.on);
        assertTrue(port.OpenPort("01"));
        assertTrue(port.writeSimCard("460009876543210", "+8613987654321"));
        // IMSI 460009876543210 packed low nibble first behind length 08 and the leading 9: 49 06
        // 00 89 67 45 23 01.
        assertEquals("084906008967452301", hex(sim.file(0x7F20, 0x6F07)));
        // Bytes 25 to 33 of the record: length 08, type 91, then 8613987654321 packed low nibble
        // first with F padding.
        assertEquals("0891683189674523F1", hex(sim.file(0x7F10, 0x6F42)).substring(50, 68));
        assertTrue(port.OpenPort("01"));
        assertEquals(1, port.readSimICCID(iccid));
    }

    @Test
    public void closedPortReachesNoCard() {
        byte[] iccid = new byte[20];
        assertTrue(port.OpenPort("01"));
        assertTrue(port.ClosePort());
        assertEquals(-1, port.readSimICCID(iccid));
        // With the port closed the result is -1, the buffer stays all zero, and the SIM file still
        // matches a freshly made SimCard.
        assertArrayEquals(new byte[20], iccid);
        assertFalse(port.writeSimCard("460009876543210", "+8613987654321"));
        assertArrayEquals(new SimCard(ICCID).file(0x7F20, 0x6F07), sim.file(0x7F20, 0x6F07));
    }

    @Test
    public void replyArrivingInPiecesIsReadWhole() {
        SerialDevice.sim = new SimCard("89860055443322110099");
        // Replies arrive in pieces of 5 bytes, and the ICCID must still be read whole.
        SerialDevice.chunk = 5;
        byte[] iccid = new byte[20];
        assertTrue(port.OpenPort("01"));
        assertEquals(0, port.readSimICCID(iccid));
        assertEquals("89860055443322110099", new String(iccid));
    }

    @Test
    public void portDoesNotOpenWithoutTheDevice() {
        SerialDevice.missing = true;
        assertFalse(port.OpenPort("01"));
    }

    @Test
    public void bareReplyEndsTheWriteWithThePortOff() {
        // With bare set the write fails, and the power must still be switched off afterwards.
        SerialDevice.bare = true;
        assertTrue(port.OpenPort("01"));
        assertFalse(port.writeSimCard("460001122334455", "+8613711223344"));
        assertFalse(SerialDevice.Power.on);
    }
}
