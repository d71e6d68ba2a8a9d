package com.lenovo.expressbrother;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.BackendServer;
import com.google.gson.Gson;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the back-end stand-in once per JVM and seeds it anew before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        server.reset();
    }

    /** Keeps the given courier signed in, as LoginActivity does. */
    protected void signIn(String courierId) {
        ((ProjectApplication) RuntimeEnvironment.getApplication()).setUserInfoCache(new Gson().toJson(server.state.courier(courierId).user()));
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
