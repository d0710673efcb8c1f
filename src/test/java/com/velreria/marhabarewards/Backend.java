package com.velreria.marhabarewards;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Runs the backend replacement in this process on the port that R.string.url names. */
public final class Backend {

    public static BackendServer start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.velreria.marhabarewards.com.squareup.picasso");
        BackendServer server = BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort());
        server.reset();
        return server;
    }

    /** Runs the main looper until the condition holds, as the device would while replies come in. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
