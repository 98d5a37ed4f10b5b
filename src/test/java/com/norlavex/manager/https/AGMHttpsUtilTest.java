/*
 * Runs a loopback server that echoes each request as method, URI and body, and checks the bytes
 * AGMHttpsUtil returns: a 4-byte status followed by the response body. start builds an HTTPS
 * server from a PKCS12 key pair in the test resources, each test gets its own server, and the
 * @After hook stops it. The calls that take a Context must reach the server holding the matching
 * key pair and must give status 0 and no body for another one; the calls without a Context are run
 * over plain HTTP.
 */
package com.norlavex.manager.https;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * HTTP(S) GET and POST over real connections: the private-certificate calls trust only the app's
 * certificates in assets/certs/ (server.cer, whose key pair is the test server's https/server.p12).
 */
@RunWith(RobolectricTestRunner.class)
public class AGMHttpsUtilTest {
    /**
     * Opens both the key stores and the keys inside them.
     */
    private static final char[] PASSWORD = "agmtest".toCharArray();
    private HttpServer server;

    @After
    public void stop() {
        // Null when a test failed before any server started.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void privateCertificateGetAndPostReachTheAppsOwnServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = start("server.p12");
        // GET sends no body, so the echo ends in the separating space.
        assertArrayEquals(expected(200, "GET /a?q=1 "), AGMHttpsUtil.httpsGetByteArray(context, 5000, url + "/a?q=1"));
        // Form pairs are sent URL-encoded, with the space becoming '+'.
        assertArrayEquals(expected(200, "POST /b a=1&b=x+y"), AGMHttpsUtil.httpsPostByteArray(context, 5000, url + "/b",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y"))));
    }

    @Test
    public void aServerWithAnotherCertificateIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = start("other.p12");
        // A refused connection gives status 0 and an empty body instead of throwing.
        assertArrayEquals(expected(0, ""), AGMHttpsUtil.httpsGetByteArray(context, 5000, url + "/a"));
        assertArrayEquals(expected(0, ""), AGMHttpsUtil.httpsPostByteArray(context, 5000, url + "/b",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"))));
    }

    @Test
    public void thePublicCertificateCallsServePlainHttpToo() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        assertArrayEquals(expected(200, "GET /c "), AGMHttpsUtil.httpsGetByteArray(5000, url + "/c"));
        // A non-ASCII value is encoded from its UTF-8 bytes, so 你 becomes %E4%BD%A0.
        assertArrayEquals(expected(200, "POST /d a=%E4%BD%A0"), AGMHttpsUtil.httpsPostByteArray(5000, url + "/d",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "你"))));
    }

    /** An HTTPS server on loopback with the given key pair; answers "METHOD path?query body". */
    private String start(String keyStoreName) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/https/" + keyStoreName)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; the server presents its key pair and takes defaults for
        // trust and randomness.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server = https;
        serve();
        return "https://localhost:" + server.getAddress().getPort();
    }

    private void serve() {
        server.createContext("/", (HttpExchange exchange) -> {
            // The echo joins the method, the URI with its query, and the body, separated by single
            // spaces.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent so the client reads to the end of the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static byte[] expected(int status, String body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes the int big-endian in four bytes, so 200 becomes 00 00 00 C8
        // ahead of the body.
        new DataOutputStream(bytes).writeInt(status);
        bytes.write(body.getBytes(StandardCharsets.UTF_8));
        return bytes.toByteArray();
    }
}
