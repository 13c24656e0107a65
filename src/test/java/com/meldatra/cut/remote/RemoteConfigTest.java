/*
 * Runs RemoteConfig against a local HTTP server that logs each request path and answers with the
 * next queued reply. An empty reply becomes status 500 with no body. The system property
 * remote_config.endpoint points fetches at that server. The update helper waits until no
 * ReadRemoteTextThread is alive and then runs the main looper, so each fetch finishes before the
 * next reply is used and before any value is checked.
 */
package com.meldatra.cut.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.meldatra.cut.remote.config.RemoteConfig;
import com.meldatra.cut.remote.util.ReadRemoteTextThread;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /** Runs update() and the main looper until its fetch has been handed back and stored. */
    private static void update(Activity activity) throws InterruptedException {
        new RemoteConfig(activity).update();
        // Polls all live threads every 20 ms and stops only after a pass finds no
        // ReadRemoteTextThread.
        for (boolean fetching = true; fetching; ) {
            fetching = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                fetching |= thread instanceof ReadRemoteTextThread;
            }
            Thread.sleep(20);
        }
        // Runs whatever the fetch thread posted to the main looper; without this step the
        // assertions would still see the old cache.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fetched keys are cached and read back; a failed fetch or bad JSON keeps them. */
    @Test
    public void updateCachesFetchedKeysAndKeepsThemOnFailure() throws Exception {
        List<String> replies = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the endpoint property
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // Replies are taken oldest first, one per request, so the queue must hold one reply
            // for each expected fetch.
            byte[] body = replies.remove(0).getBytes(StandardCharsets.UTF_8);
            // A response length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("remote_config.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            replies.add("{\"banner_enable\": true, \"splash_enable\": \"true\", \"default_splash_enable\": \"false\","
                    + " \"interstitia_enable\": \"TRUE\", \"reward_id\": \"r1\", \"banner_id\": \"\"}");
            update(activity);
            assertEquals("/com.meldatra.cut/default/remote_config.txt", paths.get(0));
            assertTrue(RemoteConfig.isParamTrue(activity, RemoteConfig.BANNER_ENABLE));
            assertFalse(RemoteConfig.isParamTrue(activity, RemoteConfig.SPLASH_ENABLE, true));
            assertFalse(RemoteConfig.isParamTrue(activity, RemoteConfig.POPUP_ENABLE, true));
            assertTrue(RemoteConfig.isParamTrue(activity, RemoteConfig.REWARD_ENABLE, true));
            assertEquals("r1", RemoteConfig.getConfigParams(activity, RemoteConfig.REWARD_ID));
            assertNull(RemoteConfig.getConfigParams(activity, RemoteConfig.BANNER_ID));
            assertEquals("b1", RemoteConfig.getConfigParams(activity, RemoteConfig.BANNER_ID, "b1"));

            // The first update gets the 500 and the second gets text that is not JSON; the
            // helper's wait keeps this order.
            replies.add("");
            replies.add("not json");
            update(activity);
            update(activity);
            // Three paths prove that both later fetches reached the server, so the unchanged
            // values come from the kept cache and not from a skipped fetch.
            assertEquals(3, paths.size());
            assertTrue(RemoteConfig.isParamTrue(activity, RemoteConfig.BANNER_ENABLE));
            assertEquals("r1", RemoteConfig.getConfigParams(activity, RemoteConfig.REWARD_ID));
        } finally {
            System.clearProperty("remote_config.endpoint");
            server.stop(0);
        }
    }
}
