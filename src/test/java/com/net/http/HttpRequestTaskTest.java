/*
 * Robolectric tests for three pieces of the HTTP code: HttpRequestTask against a local HttpServer,
 * ProfileLatchTask with a CountDownLatch, and SslErrorHostnameVerifier with the RequestResult it
 * flags. Each test gives the code a Listener, a ResponseListener that only records which callbacks
 * arrived and with what status, and asserts on those fields. The first test runs the task twice on
 * the same port. The first run reaches the server, and the second runs after the server has
 * stopped, so only the second may report a failure.
 */
package com.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.turbomanage.httpclient.ParameterMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

    @Test
    public void requestIsSentAndOnlyAFailureIsReported() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the host string.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the path with its query and the X-Session header in one string, so one
            // assertion checks both; length -1 sends no response body.
            seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Session"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        Listener listener = new Listener();
        new HttpRequestTask("http", host, "/fp/check", new ParameterMap().add("org_id", "42"), 2000,
                Collections.singletonMap("X-Session", "s1"), listener).run();
        // Stopping the server here means the second request, sent to the same port, finds nothing
        // listening.
        server.stop(0);
        // The ParameterMap entry becomes the query string, and the header map reaches the server
        // as a request header.
        assertEquals("[/fp/check?org_id=42 s1]", seen.toString());
        // A successful request must not call finishRequest.
        assertFalse(listener.finished);

        // Null parameters and headers are accepted; the connection failure must call finishRequest
        // and set THM_Connection_Error.
        new HttpRequestTask("http", host, "/fp/check", null, 2000, null, listener).run();
        assertTrue(listener.finished);
        assertEquals(ResponseListener.Status.THM_Connection_Error, listener.status);
    }

    @Test
    public void latchIsCountedDownAfterTheProfile() {
        final CountDownLatch latch = new CountDownLatch(1);
        Listener listener = new Listener() {
            @Override
            public void doProfile() {
                // The count is still 1 while doProfile runs, which shows the latch is counted down
                // only after the profile ends.
                assertEquals(1, latch.getCount());
                super.doProfile();
            }
        };
        new ProfileLatchTask(listener, latch).run();
        assertTrue(listener.profiled);
        assertEquals(0, latch.getCount());
    }

    @Test
    public void rejectedHostnameIsFlaggedOnTheResult() {
        // The proxy makes getPeerCertificates throw, as for a peer with no certificate, and
        // returns null from every other method.
        SSLSession noCertificate = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPeerCertificates")) {
                        throw new SSLPeerUnverifiedException("none");
                    }
                    return null;
                });
        RequestResult result = new RequestResult();
        // verify returns false for that session and sets hostVerificationFailed on the result it
        // was built with.
        assertFalse(new SslErrorHostnameVerifier(result).verify("example.org", noCertificate));
        assertTrue(result.hostVerificationFailed);
        // Once the flag is set, a later I/O error is reported as THM_HostVerification_Error
        // instead of a connection error.
        result.onError(null, new java.io.IOException("handshake"));
        assertEquals(ResponseListener.Status.THM_HostVerification_Error, result.status);
    }

    static class Listener implements ResponseListener {
        Status status;
        boolean finished;
        boolean profiled;

        @Override
        public void setStatus(Status status) {
            this.status = status;
        }

        @Override
        public void finishRequest() {
            finished = true;
        }

        @Override
        public void doProfile() {
            profiled = true;
        }
    }
}
