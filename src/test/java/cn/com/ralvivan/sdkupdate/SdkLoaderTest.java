/*
 * Robolectric tests for SdkLoader: finding the default implementation for each reader interface,
 * and the update check that a reader starts when given a server address and port. A version
 * offered by UpdateServer is unpacked under the versions folder as a and a.jar and recorded in the
 * SOFTJARVER preference, yet the defaults keep being returned; a newer local version stops any
 * download. SdkLoader keeps static state, so newProcess clears it through reflection before each
 * test and again within a test to act like a restart. awaitDownload joins the loader's background
 * threads so checks run after the check has finished.
 */
package cn.com.ralvivan.sdkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sdkstubs.UpdateServer;

// com.ralvivan.ndk is instrumented so that its System.loadLibrary and native calls are no-ops.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvivan.ndk")
public class SdkLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Versions are unpacked into numbered folders under this path, for example 7/a and 7/a.jar.
     */
    private final File versions = new File(context.getDir("StIDCard", Context.MODE_PRIVATE), "1");
    private UpdateServer server;

    // SdkLoader's static state outlives a test: forget the cached classes, folders and the download flag
    @Before
    public void newProcess() throws Exception {
        // Nulling these four fields on the singleton makes the loader look up its folders and
        // implementations again.
        for (String name : new String[]{"rootDir", "downloadingDir", "downloadedDir", "implementations"}) {
            field(name).set(SdkLoader.getInstance(), null);
        }
        ((Map<?, ?>) field("implementationCache").get(SdkLoader.getInstance())).clear();
        ((AtomicBoolean) field("downloading").get(null)).set(false);
    }

    @After
    public void stopServer() {
        // Not every test starts a server, so it is stopped only when one exists.
        if (server != null) server.stop();
    }

    @Test
    public void findsEachDefaultImplementation() {
        SdkLoader loader = SdkLoader.getInstance();
        assertEquals(NCardRead.class, loader.findImplementation(context, INFCardReader.class));
        assertEquals(BCardRead.class, loader.findImplementation(context, IBluetoothReader.class));
        assertEquals(OCardRead.class, loader.findImplementation(context, OTGCardReader.class));
    }

    @Test
    public void nfcReaderForwardsToItsImplementation() {
        NFCardReader reader = new NFCardReader(new Handler(Looper.getMainLooper()), context);
        reader.setServerPort(9000);
        assertEquals(9000, reader.getServerPort());
        // getApplicationPath is expected to equal the app's files directory.
        assertEquals(context.getFilesDir().getAbsolutePath(), reader.getApplicationPath());
        reader.OnDestroy();
    }

    @Test
    public void newerVersionIsDownloadedAndUnpackedButDefaultsKeepServing() throws Exception {
        server = new UpdateServer(9201, 7, "cn.com.ralvivan.sdkplus.NCardRead");
        connect();
        assertTrue(new File(versions, "7/a").isFile());
        assertTrue(new File(versions, "7/a.jar").isFile());
        // No folder named -1 may be left behind once version 7 is in place.
        assertFalse(new File(versions, "-1").exists());
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(context).getString("SOFTJARVER", null));
        // Resets the static state as a restart would; the default NCardRead must still be returned
        // afterwards.
        newProcess();
        assertEquals(NCardRead.class, SdkLoader.getInstance().findImplementation(context, INFCardReader.class));
    }

    @Test
    public void olderVersionDownloadsNothing() throws Exception {
        // A local version 8, newer than the 7 the server offers, with a file a naming the class
        // and an empty a.jar.
        File local = new File(versions, "8");
        assertTrue(local.mkdirs());
        Files.write(new File(local, "a").toPath(), "cn.com.ralvivan.sdkplus.NCardRead".getBytes());
        assertTrue(new File(local, "a.jar").createNewFile());
        server = new UpdateServer(9201, 7, "cn.com.ralvivan.sdkplus.NCardRead");
        connect();
        // No package is fetched and the preference is never written, so it still reads null.
        assertEquals(0, server.packageDownloads.get());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("SOFTJARVER", null));
    }

    @Test
    public void unreachableServerLeavesDefaultsAndNoRetryInThisProcess() throws Exception {
        // At this point no update server is running, so this check fails.
        NFCardReader reader = connect();
        assertEquals(9200, reader.getServerPort());
        server = new UpdateServer(9201, 7, "cn.com.ralvivan.sdkplus.NCardRead");
        // Setting the port again after the server starts must not trigger a new download in the
        // same process.
        reader.setServerPort(9200);
        awaitDownload();
        assertEquals(0, server.packageDownloads.get());
        assertEquals(NCardRead.class, SdkLoader.getInstance().findImplementation(context, INFCardReader.class));
    }

    private NFCardReader connect() throws InterruptedException {
        // Giving the reader an address and port starts the loader's background update check, which
        // awaitDownload then waits for.
        NFCardReader reader = new NFCardReader(new Handler(Looper.getMainLooper()), context);
        reader.setServerAddress("localhost");
        reader.setServerPort(9200);
        awaitDownload();
        return reader;
    }

    private static void awaitDownload() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins only threads whose class is nested in SdkLoader, giving each up to 10 seconds.
            if (thread.getClass().getName().startsWith(SdkLoader.class.getName() + "$")) thread.join(10000);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        // setAccessible lets the tests read and write SdkLoader's private fields.
        Field field = SdkLoader.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
