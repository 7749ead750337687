/*
 * Checks RestfulWCFServiceUser.login end to end over HTTP without StubServer. One test runs a JDK
 * HttpServer on a free port that records the request line and body and returns a fixed JSON reply;
 * the other points server_host at a port with nothing listening. In both, pointAt writes the host
 * setting and reinitialises RemoteInfo before login() sends the request and pumps the main looper
 * until the callback has recorded its three values.
 */
package com.bratara.MTSafe.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bratara.MTSafe.common.SettingTools;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A login through RestfulWCFServiceUser reaches the host named by server_host and answers once on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class LoginTransportTest {
    /**
     * The value field is a JSON string inside the JSON; the whole body is expected back unchanged
     * as the result.
     */
    private static final String REPLY = "{\"state\":true,\"value\":\"{}\"}";
    /**
     * Kept in a field so tearDown can stop it even when an assertion fails; it stays null in the
     * test that needs no server.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 s closes it at once, so the port is freed before the next test.
            server.stop(0);
        }
    }

    @Test
    public void loginDeliversTheBodyOnTheMainThread() throws Exception {
        final List<String> request = new ArrayList<String>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs on the server's own thread; the list is read only after login() has seen the
        // answer.
        server.createContext("/", exchange -> {
            request.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            request.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = REPLY.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent so the client can read the whole body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        pointAt(server.getAddress().getPort());

        List<Object> answer = login();

        assertEquals(REPLY, answer.get(0));
        assertEquals(true, answer.get(1));
        assertEquals(true, answer.get(2));
        // Login is a POST to /User/LoginCommon with the account carried as userAccount in a JSON
        // body.
        assertEquals("POST /User/LoginCommon", request.get(0));
        assertEquals("demo", new JSONObject(request.get(1)).getString("userAccount"));
    }

    @Test
    public void loginWithNothingListeningGivesBad() throws Exception {
        int port;
        // Binding port 0 gets a free port; closing the socket right away leaves that port with
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        pointAt(port);

        List<Object> answer = login();

        // A failed connection yields the literal BAD with valid false, still delivered on the main
        // thread.
        assertEquals("BAD", answer.get(0));
        assertEquals(false, answer.get(1));
        assertEquals(true, answer.get(2));
    }

    private static void pointAt(int port) {
        Context context = RuntimeEnvironment.getApplication();
        new SettingTools(context).setStringShared(SettingTools.SETTING_HOST, "127.0.0.1:" + port);
        RemoteInfo.initHost(context);
    }

    /** Logs in and runs the main looper until the one answer arrives: result, valid, on-main-thread. */
    private static List<Object> login() throws InterruptedException {
        final List<Object> answer = new ArrayList<Object>();
        new RestfulWCFServiceUser().login("demo", "123456", (result, valid) -> {
            answer.add(result);
            answer.add(valid);
            answer.add(Looper.myLooper() == Looper.getMainLooper());
        });
        long end = System.currentTimeMillis() + 10000;
        // Each round sleeps 20 ms and then runs due main-looper tasks, since the reply is posted
        // from a worker thread; after 10 s it gives up and lets the size check fail.
        while (answer.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further wait and idle would let a second callback run, which the check for exactly 3
        // values rejects.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, answer.size());
        return answer;
    }
}
