package com.jalvetro.dexguard.runtime.net;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLPinningWebViewClient extends WebViewClient {
    /**
     * Every decoded name comes from this table plus key arguments partly derived from cipherSeed.
     * Editing any entry or the seed changes every string decoded from it.
     */
    private static final byte[] encodedStrings = new byte[] {
            99, 73, 96, -65, -8, 7, -9, 21, -21, -51, 69, -14, -2, 18, -3, -9, 11, 5, -75, 37, 18, -2, 18, -3, -13, -19,
            15, 13, -10, 11, -2, -2, 15, -33, 28, -12, 8, -6, 15, -46, 27, 2, 17, -5, 3, 7, -9, 21, -21, 23, -74, 64,
            -9, 15, -70, 69, 0, -7, -62, 37, 0, -7, -9, 44, -1, 6, -15, 19, -4, 12, 0, -4, 3, -14, 15, -44, 39, 4, 1,
            -6, -13, 12, -8, -15, 15, 13, -9, -3, 3, -4, 13, -1, -14, -25, 11, -15, 19, -4, -14, 15, -33, 0, -7, 7, 28,
            -12, 8, -6, 15, -46, 27, 2, 17, -5, 3, 7, 5, -5, 11, -2, 15, -43, 37, 5, 1, -19, 13, -11, 2, 1, -2, -9, -6,
            17, 11, -23, 7, 4, 1, -6, -13, 12, -8, 26, -9, -17, 13, -9, -3, 3, -4, 13, -47, 3, -11, -57, 51, 15, -15, 2,
            5, -3, -55, 58, 12, 0, -4, -66, 53, 12, -1, 0, -64, 69, 0, -7, -62, 37, 0, -7, 7, 28, -12, 8, -6, 15, -46,
            27, 2, 17, -5, 3, 7, 27, 8, 3, -7, -1, -68, 84, -5, -79, 67, 12, -1, 0, -9, -2, 17, -84, 59, -9, 21, -21,
            23, -74, 64, -9, 15, -70, 69, 0, -7, -62, 26, 44, 0, -4, 3, -30, -3, -6, -9, 44, -1, 0, -9, -2, 17, -11, 6,
            -1 };
    private static       int    cipherSeed     = 164;

    /**
     * Listeners are notified in insertion order. Duplicates are kept, so a listener added twice is
     * called twice, and a single remove drops only one copy.
     */
    private final LinkedList wrongCertListeners = new LinkedList();

    // The pinned SslSocketFactory.
    private SSLSocketFactory pinnedSocketFactory;

    /**
     * Creates a new SSLPinningWebViewClient, that will only accept
     * SSL connections to servers with the given public keys.
     *
     * @param publicKeyHashes the public keys of the servers that this
     *                        instance will allow connections to.
     */
    public SSLPinningWebViewClient(String[] publicKeyHashes)
            throws Throwable {
        this(new PublicKeyTrustManager(publicKeyHashes));
    }

    /**
     * Creates a new SSLPinningWebViewClient, that will only accept
     * SSL connections to servers with the given public keys.
     *
     * @param publicKeyHashes  the public keys of the servers that this
     *                         instance will allow connections to.
     */
    public SSLPinningWebViewClient(int[] publicKeyHashes)
            throws Throwable {
        this(new PublicKeyTrustManager(publicKeyHashes));
    }

    /**
     * Creates a new SSLPinningWebViewClient, that will only accept
     * SSL connections using the given TrustManager.
     */
    private SSLPinningWebViewClient(PublicKeyTrustManager tm)
            throws Throwable {
        try {
            // Accept the specific public key.
            TrustManager[] tms =
                    new TrustManager[]{ tm };

            // Obtain the context instance through reflection.
            byte keyMask = (byte)(cipherSeed & 120);
            // The string built here is passed as the single argument of the static lookup below.
            String instanceArgument = decodeString(keyMask, (byte)(keyMask ^ 6 | keyMask & 6), (short)encodedStrings[64]);
            Object context;
            try {
                // Each reflective call unwraps the invocation wrapper with getCause(), so
                // exceptions thrown by the target itself reach the outer catches instead.
                context = Class.forName(decodeString((byte)-encodedStrings[28], (byte)encodedStrings[42], (short)(cipherSeed >>> 2)))
                        .getMethod(decodeString((byte)encodedStrings[27], (byte)-encodedStrings[229], (short)114), new Class[]{ String.class })
                        .invoke(null, new Object[]{ instanceArgument });
            }
            catch (Throwable t) { throw t.getCause(); }

            // Initialize the context with this trust manager.
            try {
                byte initKey = (byte)encodedStrings[16];
                byte initMask = (byte)encodedStrings[19];
                // Only the trust-manager slot gets a value; the first and third arguments are
                // passed as null.
                Class.forName(decodeString((byte)-encodedStrings[28], (byte)encodedStrings[42], (short)(cipherSeed >>> 2)))
                        .getMethod(decodeString(initKey, initMask, (short)(initMask | 74)),
                                new Class[]{ KeyManager[].class, TrustManager[].class,
                                        Class.forName(decodeString((byte)-encodedStrings[28], (byte)encodedStrings[26], (short)encodedStrings[78])) })
                        .invoke(context, new Object[]{ null, tms, null });
            }
            catch (Throwable t) { throw t.getCause(); }

            // Create a socket factory based on the context.
            try {
                pinnedSocketFactory = (SSLSocketFactory)Class.forName(decodeString((byte)-encodedStrings[28], (byte)encodedStrings[42], (short)(cipherSeed >>> 2)))
                        .getMethod(decodeString((byte)encodedStrings[27], (byte)-encodedStrings[93], (short)encodedStrings[143]), new Class[0])
                        .invoke(context, new Object[0]);
            }
            catch (Throwable t) { throw t.getCause(); }
        }
        catch (NoSuchAlgorithmException e)
        {
            // Both checked setup failures become unchecked. Any other Throwable leaves the
            // constructor unchanged.
            throw new RuntimeException(e);
        }
        catch (KeyManagementException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static WebResourceResponse errorResponse(int report) {
        // The body is prefix + report code + suffix, encoded with the platform default charset.
        return new WebResourceResponse(decodeString((byte)encodedStrings[56], (byte)encodedStrings[19], (short)90), decodeString(31, (short)36, (short)86), new ByteArrayInputStream(((decodeString((byte)-encodedStrings[39], (byte)(encodedStrings[49] - ~-1 - 1), (short)(cipherSeed & 24 | cipherSeed ^ 24)) + report) + decodeString((byte)encodedStrings[49], (byte)encodedStrings[76], (short)147)).getBytes()));
    }

    /**
     * Returns null from nowhere; failures map to error responses 0 to 3, and only non-Exception
     * throwables escape.
     */
    private WebResourceResponse fetchResponse(Uri mURI, String method, Map headers) {
        try
        {
            // Open the connection.
            HttpsURLConnection connection =
                    (HttpsURLConnection)new URL(mURI.toString()).openConnection();

            // Read the hostname verifier from a static field.
            Object hostnameVerifier = Class.forName(decodeString((byte)encodedStrings[17], (byte)encodedStrings[56], (short)(encodedStrings[56] | 148)))
                    .getField(decodeString((byte)-encodedStrings[33], (byte)encodedStrings[42], (short)124)).get(null);

            // Set the hostname verifier on the connection.
            try {
                Class.forName(decodeString((byte)-encodedStrings[28], (byte)-encodedStrings[6], (short)206))
                        .getMethod(decodeString((byte)encodedStrings[78], (byte)(encodedStrings[49] - 1), (short)-encodedStrings[198]), new Class[]{ HostnameVerifier.class })
                        .invoke(connection, new Object[]{ hostnameVerifier });
            }
            catch (Throwable t) { throw t.getCause(); }

            // Set the custom SSL socket factory that only accepts a specific
            // public key.
            SSLSocketFactory socketFactory = pinnedSocketFactory;
            // The verifier and socket factory must both be set before connect(), or the handshake
            // would not use the pinned trust manager.
            try {
                Class.forName(decodeString((byte)-encodedStrings[28], (byte)-encodedStrings[6], (short)206))
                        .getMethod(decodeString((byte)encodedStrings[78], (byte)(encodedStrings[49] - 1), (short)93), new Class[]{ SSLSocketFactory.class })
                        .invoke(connection, new Object[]{ socketFactory });
            }
            catch (Throwable t) { throw t.getCause(); }

            // Redirects are followed on this same connection, so redirected hops also go through
            // the pinned factory.
            connection.setInstanceFollowRedirects(true);

            if (headers != null)
            {
                for (Iterator iterator = headers.entrySet().iterator(); iterator.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)iterator.next();

                    // Header keys and values must be Strings. Anything else throws
                    // ClassCastException and yields error response 3.
                    connection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
                }
            }

            if (method != null)
            {
                connection.setRequestMethod(method);
            }

            // getInputStream() throws for error statuses such as 404, which also becomes error
            // response 3.
            connection.connect();

            // The MIME type is the content type without its parameters, and the encoding is
            // its charset parameter, if any.
            String mimeType = connection.getContentType();
            String encoding = null;
            if (mimeType != null)
            {
                String[] parameters = mimeType.split(";");
                mimeType = parameters[0].trim();
                for (int i = 1; i < parameters.length; i++)
                {
                    String[] parameter = parameters[i].split("=", 2);
                    if (parameter.length == 2 && parameter[0].trim().equalsIgnoreCase("charset"))
                    {
                        encoding = parameter[1].trim().replace("\"", "");
                    }
                }
            }

            // Return the content of the connection, as a web resource
            // response.
            return new WebResourceResponse(mimeType,
                    encoding,
                    connection.getInputStream());
        }
        catch (MalformedURLException e) { // Invalid URL format.
            return errorResponse(0);
        }
        catch (SSLHandshakeException e) {
            // Code 1 is returned only when the cause is a certificate failure and at least one
            // listener exists. Every other handshake failure gives code 2.
            if (e.getCause() instanceof CertificateException)
            {
                // Notify the listeners of the wrong certificate, if any.
                if (!wrongCertListeners.isEmpty())
                {
                    Iterator iterator = wrongCertListeners.iterator();

                    while (iterator.hasNext())
                    {
                        WrongSSLCertificateListener listener = (WrongSSLCertificateListener)iterator.next();

                        // A listener that adds or removes listeners here breaks the iteration.
                        // That exception is not caught by this method.
                        listener.onWrongCertificate();
                    }

                    return errorResponse(1);
                }
            }
            return errorResponse(2);
        }
        catch (Exception e) {
            return errorResponse(3);
        }
        catch (Throwable t) {
            // Errors and other non-Exception throwables are rethrown unwrapped and undeclared.
            throw rethrow(t);
        }
    }

    // Decodes a string from the encoded byte table.
    private static String decodeString(int first, short length, short offset) {
        // Builds 41 - length chars. The first char is 116 - first, and each later one adds the
        // next table entry, starting at offset + 5. For example, first 16 and length 38 give 3
        // chars: 100, then 100 + data[offset+5], then that plus data[offset+6]. length must stay
        // at or below 40.
        int index = 0;
        int count = 41 - length;
        int value = 116 - first;
        byte[] data = encodedStrings;
        int position = offset + 4;
        byte[] bytes = new byte[count];
        int last = count - 1;
        while (true) {
            bytes[index] = (byte)value;
            position++;
            if (index == last) {
                break;
            }
            index++;
            value += data[position];
        }
        // A high byte of 0 maps each byte to char (b & 0xff). intern() lets repeated decodes share
        // one instance.
        return new String(bytes, 0).intern();
    }

    public void addWrongCertificateListener(WrongSSLCertificateListener listener)
    {
        wrongCertListeners.add(listener);
    }

    public void removeWrongCertificateListener(WrongSSLCertificateListener listener)
    {
        wrongCertListeners.remove(listener);
    }


    /**
     * The request's method and headers are forwarded, but WebResourceRequest carries no body, so
     * none is sent.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        // Perform requests with the matching scheme using this custom WebViewClient.
        return (request.getUrl().getScheme()
                .equals( (decodeString((byte)encodedStrings[69], (byte)((cipherSeed & 127)),(short)encodedStrings[51])) ))

                ? fetchResponse(request.getUrl(),
                request.getMethod(),
                request.getRequestHeaders())

                // and return null for other schemes so that they are managed
                // by a default WebViewClient.
                : null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        // Here the decoded string is matched as a URL prefix; the other overload compares it to
        // the whole scheme. This overload always uses the default method and no headers.
        if (url.startsWith( (decodeString((byte)encodedStrings[69], (byte)((cipherSeed & 127)),(short)encodedStrings[51])) ))
        {
            // Perform the request using this custom WebViewClient.
            return fetchResponse(Uri.parse(url), null, null);
        }
        // and return null for other schemes so that they are managed
        // by a default WebViewClient.
        else
        {
            // Returning null lets the WebView load the URL itself.
            return null;
        }
    }

    /**
     * The unchecked cast is erased, so any Throwable passes without a throws clause. The return
     * type only lets callers write throw rethrow(t); it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
