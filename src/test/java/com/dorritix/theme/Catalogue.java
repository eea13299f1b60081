package com.dorritix.theme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.bumptech.glide.Glide;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Serves the sample catalogue in stubs/ on loopback and points the app's endpoint setting at it. */
public final class Catalogue {
    private Catalogue() {}

    /**
     * Responses are queued before start and are served one per request in the given order. The
     * endpoint is committed synchronously, so an activity built right after this call reads the
     * loopback URL.
     */
    public static MockWebServer serve(MockResponse... responses) throws Exception {
        MockWebServer server = new MockWebServer();
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("endpoint", server.url("/").toString()).commit();
        return server;
    }

    public static MockResponse sample() throws Exception {
        // The path is relative to the working directory, so tests must run from the project root.
        return new MockResponse().setBody(
                new String(Files.readAllBytes(Paths.get("stubs/applist.json")), StandardCharsets.UTF_8));
    }

    /**
     * Drops Glide's singleton so that each test gets its own. Robolectric clears the main looper
     * between tests, so a load still in flight at a test's end would never finish, and the same
     * load in a later test would wait on it.
     */
    public static void resetGlide() throws Exception {
        // Clears the static that Glide.get fills lazily, so the next get builds a fresh instance.
        Field glide = Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        glide.set(null, null);
    }

    /** Runs the main looper until done answers true, for at most five seconds. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // 250 rounds of 20 ms make the five seconds. The final assert turns a timeout into a
        // failure instead of a silent pass.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
