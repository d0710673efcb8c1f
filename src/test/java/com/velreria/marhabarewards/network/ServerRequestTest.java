/*
 * Checks ServerRequest against a local JDK HttpServer bound to a free port. The handler records
 * the raw request body and always answers with one fixed JSON line. The test class is the
 * request's listener: each callback stores which path fired, the reply or error message, and the
 * tag. send waits for that result by idling the main looper. One test checks the posted body and
 * the reply that is passed on. The other stops the server first, then checks the failure path.
 */
package com.velreria.marhabarewards.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest implements ServerRequest.ResponseListener {
    private HttpServer server;
    private String body;
    private String[] result;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply ends with a newline, but the listener is expected to receive it without
            // one.
            byte[] reply = "{\"result\":[{\"ok\":\"1\"}]}\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsFieldsAndHandsTheReplyOn() throws Exception {
        send("http://localhost:" + server.getAddress().getPort() + "/p_user_faq.php");
        // Fields are posted urlencoded in the order given, each followed by '&'. A space becomes
        // '+', so "a b" is sent as mode=a+b.
        assertEquals("datakey=k&mode=a+b&", body);
        assertEquals("response", result[0]);
        assertEquals("{\"result\":[{\"ok\":\"1\"}]}", result[1]);
        assertEquals("faqTag", result[2]);
    }

    @Test
    public void unreachableServerIsAFailureWithTheCodesMessage() throws Exception {
        int port = server.getAddress().getPort();
        // With the server stopped, the connection is refused, and the failure callback must carry
        // this message and the same tag.
        server.stop(0);
        send("http://localhost:" + port + "/p_user_faq.php");
        assertEquals("failure", result[0]);
        assertEquals("Cannot connect to Internet...Please check your connection!", result[1]);
        assertEquals("faqTag", result[2]);
    }

    /**
     * Constructing the ServerRequest is the only call made, so the request goes out from the
     * constructor. The loop idles the main looper so callbacks posted there can run. It gives up
     * after 10 seconds, and the assertion then reports that no reply came.
     */
    private void send(String url) throws InterruptedException {
        new ServerRequest(RuntimeEnvironment.getApplication(), url, new String[]{"datakey", "mode"},
                new String[]{"k", "a b"}, "NoData", new String[]{"ok"}, "faqTag", null, this);
        long end = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no reply", result != null);
    }

    /**
     * Stores the kind "response", the reply body and the tag for the test to check.
     */
    @Override
    public void onResponse(String response, String requestName, String[] responseKeys, String tag, String[] values, String[] responseValues) {
        result = new String[]{"response", response, tag};
    }

    /**
     * Stores the kind "failure", the error message and the tag, in the same layout as a response.
     */
    @Override
    public void onFailure(String tag, String errMsg, String[] values, String[] responseValues) {
        result = new String[]{"failure", errMsg, tag};
    }
}
