/*
 * Helpers the screen tests share: starting and stopping the local StubServer, logging in through
 * the real LoginActivity, and polling the main looper until work from background threads has
 * landed. startServer writes the server's port into the server_host setting and reinitialises
 * RemoteInfo, so it has to run before the app makes any request. stopServer and login both rely on
 * waitFor, which alternates looper idles with short sleeps until its condition holds or 15 s pass.
 */
package com.bratara.MTSafe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.database.DBHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the screen tests: the stand-in server on this machine, and waiting for the app's background replies. */
public final class TestSupport {

    /**
     * Only static helpers; no instances are made.
     */
    private TestSupport() {
    }

    /**
     * Starts the stand-in server on a free localhost port (fresh seed) and points the app at it; the cell-position
     * lookup's host (www.google.cn) reaches it as an HTTP proxy, every other host stays direct.
     */
    public static int startServer() throws Exception {
        // Port 0 lets the server take any free port; the port it returns goes into the setting and
        // is handed back to the caller.
        int port = StubServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        new SettingTools(context).setStringShared("server_host", "127.0.0.1:" + port);
        // Reinitialised after the setting is written, so that it sees this port.
        RemoteInfo.initHost(context);
        Proxy standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        // Replaces the JVM-wide default proxy selector, so it stays in effect for later tests in
        // the same JVM; only the position-lookup host is routed through the local port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The host comparison ignores case; a URI without a host gives null here, which
                // compares false and goes direct.
                return List.of("www.google.cn".equalsIgnoreCase(uri.getHost()) ? standIn : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return port;
    }

    /**
     * Stops the stand-in, then runs the main looper for 300 ms, so that the app's requests that the stop cuts off (such as
     * Main's update check) end within this test and none of their replies lands in the next one.
     */
    public static void stopServer() {
        StubServer.stop();
        // waitFor keeps idling the looper while the 300 ms pass, so replies posted in that time
        // are delivered before the test ends.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Logs in on the real LoginActivity with the stand-in's demo account (demo / 123456), submitting with the keyboard's Done key, and
     * returns the intent it starts (MainActivity). SafeApplication then holds the user and his trackers.
     */
    public static Intent loginAsDemo() throws Exception {
        return login("demo", "123456");
    }

    /** The same login with another of the stand-in's accounts. */
    public static Intent login(String account, String pass) throws Exception {
        new DBHelper(RuntimeEnvironment.getApplication()).createDataBase(); // as SplashActivity does at launch
        FormatTools.resourceContext = RuntimeEnvironment.getApplication(); // as SplashActivity does too
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edittext_account)).setText(account);
        EditText password = (EditText) login.findViewById(R.id.login_edittext_password);
        password.setText(pass);
        // The editor action drives the login without clicking the button.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final Intent[] started = new Intent[1];
        // Waits for a start of MainActivity in particular; any other started intent is consumed
        // and polling goes on.
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    /** Runs the main looper until the condition holds (replies arrive from worker threads); fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, while idle() only runs tasks already due on the
        // looper's virtual clock and does not move that clock forward.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives worker threads time to post their replies between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
