package cn.com.ralvivan.sdkupdate;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// com.ralvivan.ndk is instrumented so that its System.loadLibrary and native calls are no-ops.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvivan.ndk")
public class SdkLoaderTest {

    @Test
    public void findsEachDefaultImplementation() {
        Context context = RuntimeEnvironment.getApplication();
        SdkLoader loader = SdkLoader.getInstance();
        assertEquals(NCardRead.class, loader.findImplementation(context, INFCardReader.class));
        assertEquals(BCardRead.class, loader.findImplementation(context, IBluetoothReader.class));
        assertEquals(OCardRead.class, loader.findImplementation(context, OTGCardReader.class));
    }

    @Test
    public void nfcReaderForwardsToItsImplementation() {
        Context context = RuntimeEnvironment.getApplication();
        NFCardReader reader = new NFCardReader(new Handler(Looper.getMainLooper()), context);
        reader.setServerPort(9000);
        assertEquals(9000, reader.getServerPort());
        assertEquals(context.getFilesDir().getAbsolutePath(), reader.getApplicationPath());
        reader.OnDestroy();
    }
}
