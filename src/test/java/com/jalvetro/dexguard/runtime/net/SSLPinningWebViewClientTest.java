/*
 * Starts a local HTTPS server with a self-signed key pair made by the JDK keytool, then requests
 * one page through two SSLPinningWebViewClient instances. The first is pinned to the SHA-256 hex
 * of the server's public key, and the second is built from the Arrays.hashCode of an unrelated RSA
 * key. The first must return the served page with its type and charset and never notify its
 * listener. The second must return something other than the page and notify each of its two
 * listeners once. The server stops in finally, so its port is released even when an assertion
 * fails.
 */
package com.jalvetro.dexguard.runtime.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSLPinningWebViewClientTest {
    private static final char[] PASSWORD = "secret".toCharArray();
    private static final String PAGE = "<html>pinned page</html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPinnedKeyIsAnsweredAnotherIsRefusedAndEachListenerToldOnce() throws Throwable {
        KeyStore keyStore = selfSignedKeyStore();
        HttpsServer server = serve(keyStore);
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/page";
        // told[0] counts the pinned client's listener and the other client's first listener, and
        // told[1] counts the other's second, so {1, 1} means the pinned one stayed silent and each
        // refusal listener ran once.
        int[] told = new int[2];
        try {
            byte[] serverKey = keyStore.getCertificate("server").getPublicKey().getEncoded();
            SSLPinningWebViewClient pinned = new SSLPinningWebViewClient(new String[] { sha256Hex(serverKey) });
            pinned.addWrongCertificateListener(() -> told[0]++);
            // This call uses the String-URL overload; the refused case below goes through the
            // WebResourceRequest overload.
            WebResourceResponse answered = pinned.shouldInterceptRequest(null, url);
            assertEquals("text/html", answered.getMimeType());
            assertEquals("UTF-8", answered.getEncoding());
            assertTrue("the pinned page is not answered", PAGE.equals(body(answered)));

            byte[] otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
            // Uses the int-hash constructor with a freshly generated key that the server never
            // presents.
            SSLPinningWebViewClient other = new SSLPinningWebViewClient(new int[] { Arrays.hashCode(otherKey) });
            other.addWrongCertificateListener(() -> told[0]++);
            other.addWrongCertificateListener(() -> told[1]++);
            // body() reads getData, so the refused request must still return a response object,
            // just not the page.
            assertNotEquals(PAGE, body(other.shouldInterceptRequest(null, get(url))));
            assertArrayEquals(new int[] { 1, 1 }, told);
        } finally {
            server.stop(0);
        }
    }

    private KeyStore selfSignedKeyStore() throws Exception {
        File file = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private static HttpsServer serve(KeyStore keyStore) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its certificate but asks none from the
        // client.
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which the test reads back through getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/page", exchange -> {
            byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
            // The test expects the client to split this header into the MIME type text/html and
            // the encoding UTF-8.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 gives 64
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
