/*
 * Starts a seeded stub server on a free port and points the app at it through system properties,
 * then undoes both in stop. start sets uxin.server and the http and https proxies to the stub's
 * port; stop releases the app database, stops the stub and clears those same five properties.
 * signIn repeats the sign-in steps without any screens: it fetches the area's Domain, copies its
 * URLs into Init's static fields, logs in, and registers the user through ProcessUtil. Result
 * turns Volley's two callbacks into a blocking call by idling the main looper, and it is how
 * signIn and the tests wait for each request.
 */
package com.obteria.macyandlarry;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.UserApi;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.register.cache.DomainCache;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The server replacement for one test: a fresh state from the seed on a free port. The app's first address
 * (system property uxin.server) and the hosts the code names (through the HTTP proxy settings) go to it.
 */
public final class TestServer {
    /**
     * The area id that signIn asks the server's Domain for.
     */
    public static final String AREA = "320102";

    public final StubServer server;

    private TestServer(StubServer server) {
        this.server = server;
    }

    public static TestServer start() throws IOException {
        // Port 0 lets the stub take any free port. The seed path is relative, so the tests must
        // run from a directory where stubs/server/seed.json resolves.
        StubServer s = new StubServer(0, Paths.get("stubs/server/seed.json")).start();
        System.setProperty("uxin.server", s.base());
        // Both proxies point at the stub's port on loopback, so connections to the hosts the app
        // names reach the stub.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.port()));
        return new TestServer(s);
    }

    public void stop() {
        // The database instance is released first, while the Robolectric application context is
        // still the one this test used.
        AppDatabase.getInstance(context()).releaseInstance(context());
        server.stop();
        System.clearProperty("uxin.server");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** What another account's phone asks of the server meanwhile (a form POST); the answer's body. */
    public String post(String path, String form) throws IOException {
        // Proxy.NO_PROXY skips the proxy properties that start set, so the request goes straight
        // to the stub's base address.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.setRequestProperty("Connection", "close"); // the app's next request gets a connection of its own
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream completes the request. An answer with status 400 or above makes
        // getInputStream throw IOException, not return the body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The area's Domain as SignInActivity applies it, then UserApi.login and the local sign-in (loginLocally). */
    public User signIn(String account, String password) {
        Context ctx = context();
        Result<Domain> domain = new Result<>();
        // The same Result acts as listener and as error listener, and get() below blocks until one
        // of them fires.
        UserApi.getDomainById(AREA, ctx, domain, domain);
        Domain d = domain.get();
        // Init's fields are static, so these URLs stay set for the rest of the process, not just
        // for this call.
        Init.SERVICEIP = d.getApi_url();
        Init.SERVICE_CHANGELIANJIE_IP = d.getLp_url();
        Init.DOWNLOAD_URL = d.getDownload_url();
        DomainCache.getInstance().saveDomain(ctx, d);
        Result<User> login = new Result<>();
        UserApi.login(ctx, account, password, login, login, null);
        User user = login.get();
        // The returned user gets the password and the Domain before it is stored, so the stored
        // user has both.
        user.setPassword(password);
        user.setDomain(d);
        // a new account gets its own database, as after the app's sign-out
        AppDatabase.getInstance(ctx).releaseInstance(ctx);
        ProcessUtil.addUser(ctx, user);
        return user;
    }

    /** Listener and error listener of one request; get() and error() idle the main looper until it is answered. */
    public static class Result<T> implements Response.Listener<T>, Response.ErrorListener {
        /**
         * Either callback sets done. await idles the main looper so that Volley's queued
         * deliveries run on this thread.
         */
        private boolean done;
        private T value;
        private VolleyError error;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }

        public T get() {
            await();
            // A failed request becomes an AssertionError with the VolleyError as its cause, so the
            // test fails and shows the server's error.
            if (error != null) throw new AssertionError("request failed: " + error.getMessage(), error);
            return value;
        }

        public VolleyError error() {
            await();
            // The reverse of get(): a success fails the test and prints the value that came back.
            if (error == null) throw new AssertionError("request succeeded: " + value);
            return error;
        }

        private void await() {
            // Waits at most 20000 ms of wall-clock time. Each round idles the main looper and then
            // sleeps 10 ms, which leaves the network thread time to answer.
            long end = System.currentTimeMillis() + 20000;
            while (!done) {
                shadowOf(Looper.getMainLooper()).idle();
                // done is checked again right after idling and before the timeout check, so an
                // answer delivered in the last round still counts.
                if (done) break;
                if (System.currentTimeMillis() > end) throw new AssertionError("no answer");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
