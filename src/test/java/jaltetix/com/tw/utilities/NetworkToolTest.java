/*
 * Posts two form fields and a file through NetworkTool.sendHTTPRequestWithFiles to a local JDK
 * HttpServer. It checks the multipart body part by part, then the JSON reply and the completion
 * status. The handler records the Content-Type header and the raw body. The body is decoded as
 * ISO-8859-1 so each byte maps to one char, which lets binary and UTF-8 content be compared as
 * strings. The parts helper splits the body on the boundary taken from that header.
 */
package jaltetix.com.tw.utilities;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import jaltetix.com.tw.health_consultant.AppTestBase;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetworkToolTest extends AppTestBase {

    @Test
    public void fieldsAndAFilePostedAsMultipartArriveWholeAndTheJsonReplyReachesTheListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // i*7 cut to a byte covers every byte value, 7 sharing no factor with 256, so CR, LF and
        // dashes all appear in the file.
        byte[] fileBytes = new byte[5000];
        for (int i = 0; i < fileBytes.length; i++) {
            fileBytes[i] = (byte) (i * 7);
        }
        File file = new File(context.getCacheDir(), "record.jpg");
        Files.write(file.toPath(), fileBytes);
        HashMap<String, String> fields = new HashMap<>();
        fields.put("memberId", "1001");
        // The note holds CRLF and non-ASCII text, so its part must survive a line break and arrive
        // as UTF-8 bytes.
        fields.put("note", "血压偏高\r\n请复查");
        HashMap<String, File> files = new HashMap<>();
        files.put("photo", file);

        // Slot 0 gets the Content-Type header, slot 1 the body.
        String[] request = new String[2];
        // Port 0 lets the system choose a free port, read back from getAddress for the URL.
        HttpServer upload = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upload.createContext("/upload", exchange -> {
            request[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            request[1] = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
            byte[] reply = "{\"error_code\":0,\"file_id\":\"f1\"}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        upload.start();
        // Slot 0 gets the success data or the error status, slot 1 the status passed to complete.
        Object[] result = new Object[2];
        try {
            new NetworkTool(context).sendHTTPRequestWithFiles("http://127.0.0.1:" + upload.getAddress().getPort() + "/upload",
                    NetworkTool.HTTPResponseFormatJSON, fields, files, new NetworkTool.NetworkToolResponse() {
                        public void success(Object data, String format) { result[0] = data; }
                        public void error(String status, int httpCode) { result[0] = status; }
                        public void complete(String status) { result[1] = status; }
                    });
            settle();
        } finally {
            upload.stop(0);
        }

        assertTrue(request[0].startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' of the header.
        Map<String, String> parts = parts(request[1], request[0].substring(request[0].indexOf('=') + 1));
        assertEquals("1001", parts.get("memberId"));
        // The expected note is its UTF-8 bytes read as ISO-8859-1, matching how the body was
        // decoded.
        assertEquals(new String(fields.get("note").getBytes(UTF_8), ISO_8859_1), parts.get("note"));
        assertEquals(new String(fileBytes, ISO_8859_1), parts.get("photo"));
        // Exactly three parts, so no empty or extra part was sent.
        assertEquals(3, parts.size());
        assertEquals("f1", ((JSONObject) result[0]).getString("file_id"));
        assertEquals(NetworkTool.TextStatusOK, result[1]);
    }

    /** Each part's content by its form name; the body must end with the closing boundary. */
    private static Map<String, String> parts(String body, String boundary) {
        // The closing delimiter is CRLF, two dashes, the boundary, two dashes and CRLF.
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
        Map<String, String> parts = new HashMap<>();
        // Cuts that closing delimiter, the boundary plus 8 characters. The pattern matches a
        // delimiter line at the very start or after a CRLF. A body that opens with the boundary
        // therefore leaves an empty chunk 0, which the loop skips.
        String[] chunks = body.substring(0, body.length() - boundary.length() - 8)
                .split("(^|\r\n)--" + Pattern.quote(boundary) + "\r\n");
        for (int i = 1; i < chunks.length; i++) {
            // Headers end at the first blank line; the content starts 4 characters on, after that
            // CRLF CRLF.
            int start = chunks[i].indexOf("\r\n\r\n");
            String headers = chunks[i].substring(0, start);
            // Takes the first name=" occurrence and skips its 6 characters; the name runs to the
            // next quote.
            String name = headers.substring(headers.indexOf("name=\"") + 6);
            parts.put(name.substring(0, name.indexOf('"')), chunks[i].substring(start + 4));
        }
        return parts;
    }
}
