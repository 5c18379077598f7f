/*
 * Builds the multipart body by hand on the connection's output stream. Each part opens with two
 * dashes and the boundary, then its own headers, a blank line, its content and a CRLF. The body
 * ends with the boundary followed by two more dashes. Callers create the object, add fields and
 * files in the order they should appear, then call finish once; finish closes the output stream,
 * ending the body. Text is encoded with the charset given to the constructor.
 */
package jaltetix.com.tw.utilities;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends form fields and files in one multipart/form-data POST. The connection is opened by the
 * constructor, parts are written as they are added, and finish() reads the reply and reports it
 * to the listener on the calling thread.
 */
public class PostMultiFilesUtility {
    private final String LOG_TAG = "PostMultiFilesUtility";
    private static final String LINE_FEED = "\r\n";
    /**
     * Built from the current time in milliseconds between === markers; the same value goes into
     * the Content-Type header and into every separator line, so the two must match.
     */
    private final String boundary;
    private String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;

    public interface OnMultiFilesUploadListener {
        void onMultiFilesUploadSuccess(int status, String response);

        void onMultiFilesUploadFail(int status);
    }

    public PostMultiFilesUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream connects, so the method, headers and doOutput must already be set here;
        // every later write goes straight into the request body.
        outputStream = httpConn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        writeText("--" + boundary + LINE_FEED);
        writeText("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        writeText("Content-Type: text/plain; charset=" + charset + LINE_FEED);
        writeText(LINE_FEED);
        writeText(value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // Guessed from the file name's extension alone; an unknown extension gives null, which is
        // replaced by the generic binary type.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        writeText("--" + boundary + LINE_FEED);
        writeText("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
        writeText("Content-Type: " + contentType + LINE_FEED);
        writeText("Content-Transfer-Encoding: binary" + LINE_FEED);
        writeText(LINE_FEED);

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        // Copies the file in 4096-byte chunks, so a large file is never held in memory whole; read
        // returns -1 at end of file.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        inputStream.close();
        writeText(LINE_FEED);
    }

    /**
     * Closes the request and reads the reply. A 2xx status gets the body as text, any other status
     * only the code.
     */
    public void finish(OnMultiFilesUploadListener listener) throws IOException {
        // The closing delimiter carries two dashes after the boundary too, telling the server that
        // no more parts follow.
        writeText("--" + boundary + "--" + LINE_FEED);
        outputStream.flush();
        outputStream.close();

        int status = httpConn.getResponseCode();
        Log.d(LOG_TAG, "status = " + status);
        if (status >= 200 && status < 300) {
            InputStream inputStream = httpConn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            httpConn.disconnect();
            // The reply is decoded with the same charset as the request, and the connection is
            // already released when the listener runs.
            listener.onMultiFilesUploadSuccess(status, body.toString(charset));
        } else {
            httpConn.disconnect();
            listener.onMultiFilesUploadFail(status);
        }
    }

    private void writeText(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
