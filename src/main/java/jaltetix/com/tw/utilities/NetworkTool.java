/*
 * Runs Android HTTP work as AsyncTask background jobs: plain GET or POST requests with url-encoded
 * form bodies, multipart posts of fields plus files, file downloads to a local path, and a raw
 * single-file upload. Most public methods first check for a connected network, then start an
 * HttpRequestTask with a positional argument array whose length and format entry choose the branch
 * in doInBackground. Results are not returned directly; the task keeps status, HTTP code and
 * parsed data in fields, and onPostExecute hands them to the NetworkToolResponse held in the
 * shared delegate field or to a download listener. Because delegate is one field on the instance,
 * a task reports to whichever listener was set last when it finishes.
 */
package jaltetix.com.tw.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTool {
    private final String LOG_TAG = "NetworkTool";
    private Context context;
    /**
     * Values passed as responseFormat; the task compares the format against the literals "TEXT"
     * and "JSON" ignoring case, so only those two produce data, FILE selects the download branch,
     * and the others end with success but null data.
     */
    public static final String HTTPResponseFormatFile = "FILE";//download file
    public static final String HTTPResponseFormatText = "TEXT";
    public static final String HTTPResponseFormatJSON = "JSON";
    public static final String HTTPResponseFormatJSONArray = "JSON_ARRAY";
    public static final String HTTPResponseFormatXML = "XML";
    /**
     * Status strings stored in textStatus and passed to listeners; only an exact match with OK
     * counts as success in onPostExecute, while the download branch can also store exception
     * messages prefixed 1. to 4.
     */
    public static final String TextStatusOK = "OK";
    public static final String TextStatusError = "Error";
    public static final String TextStatusParserError = "ParserError";
    public static final String TextStatusNoInternet = "NoInternet";

    /**
     * On each finished request onPostExecute calls either success or error, then complete with the
     * same status string; the no-network path calls error with code 0 followed by complete.
     */
    public interface NetworkToolResponse {
        public void success(Object data, String format);

        public void error(String status, int httpCode);

        public void complete(String status);
    }


    /**
     * Listener for downloadFile; success gets the source URL and the local target path, error only
     * the URL.
     */
    public interface NetworkToolDownloadResultListener {
        public void success(String downloadURL, String targetPath);

        public void error(String downloadURL);
    }

    /**
     * Shared by every request started from this instance and read only when a task finishes, so
     * starting a second request with another listener redirects the first request's result too.
     * While it is non-null, download results go to it instead of to the download listener.
     */
    private NetworkToolResponse delegate;

    public NetworkTool(Context _context) {
        context = _context;
    }


    /**
     * Uses whatever delegate is already set. The id comes from nextInt(8999999) + 1000000, so it
     * lies in 1000000 to 9999998 and always has seven digits; it is handed to the task and
     * returned, but no callback carries it back. Without a connected network no task starts and
     * the delegate receives NoInternet before this method returns.
     */
    public int sendHTTPRequest(String urlStr, String method, String responseFormat, HashMap<String, String> postParams) {
        int taskId = new Random().nextInt(8999999) + 1000000;
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // treats like a disconnected one.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            HttpRequestTask task = new HttpRequestTask();
            task.execute(taskId, urlStr, method, responseFormat, postParams);
        } else {
            if (delegate != null) {
                delegate.error(TextStatusNoInternet, 0);
                delegate.complete(TextStatusNoInternet);
            }
        }

        return taskId;
    }

    public int sendHTTPRequest(String urlStr, String method, String responseFormat, HashMap<String, String> postParams, NetworkToolResponse response) {
        // Replaces the shared delegate before starting, which also changes where any earlier task
        // still running will report.
        delegate = response;
        int taskId = new Random().nextInt(8999999) + 1000000;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            HttpRequestTask task = new HttpRequestTask();
            task.execute(taskId, urlStr, method, responseFormat, postParams);
        } else {
            if (delegate != null) {
                delegate.error(TextStatusNoInternet, 0);
                delegate.complete(TextStatusNoInternet);
            }
        }

        return taskId;
    }

    /**
     * Always sends POST; the six-element argument array is what makes doInBackground take the
     * multipart branch, even when both maps are null.
     */
    public int sendHTTPRequestWithFiles(String urlStr, String responseFormat, HashMap<String, String> postParams, HashMap<String, File> uploadFiles, NetworkToolResponse response) {
        delegate = response;
        int taskId = new Random().nextInt(8999999) + 1000000;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            HttpRequestTask task = new HttpRequestTask();
            task.execute(taskId, urlStr, "POST", responseFormat, postParams, uploadFiles);
        } else {
            if (delegate != null) {
                delegate.error(TextStatusNoInternet, 0);
                delegate.complete(TextStatusNoInternet);
            }
        }

        return taskId;
    }

    /**
     * Sets the listener used by the four-argument sendHTTPRequest; while set, later downloads also
     * report to it instead of to their own listener.
     */
    public void setNetworkResultListener(NetworkToolResponse listener) {
        delegate = listener;
    }


    /**
     * Task id 0 only fills the first slot; format FILE makes doInBackground read slots 4 and 5 as
     * target path and listener. The listener is used only if the shared delegate is null when the
     * download finishes.
     */
    public void downloadFile(String urlStr, String targetPath, NetworkToolDownloadResultListener downloadResultListener) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            HttpRequestTask task = new HttpRequestTask();
            int taskId = 0;
            task.execute(taskId, urlStr, "GET", HTTPResponseFormatFile, targetPath, downloadResultListener);
        } else {
            if (downloadResultListener != null) {
                downloadResultListener.error(urlStr);
            }
        }
    }

    /**
     * An AsyncTask instance can be executed once, so every request creates a new one. Fields are
     * written in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * after the background work.
     */
    private class HttpRequestTask extends AsyncTask<Object, Void, Object> {

        private InputStream inputStream = null;
        private int taskId;
        /**
         * Starts empty, so any path that never assigns it is reported as an error in
         * onPostExecute.
         */
        private String textStatus = "";
        /**
         * Set only by the plain request path; download and multipart results always report 0.
         */
        private int httpStatusCode = 0;
        private String urlStr = "";
        private String method;
        private String format;
        private String targetPath;
        private HashMap<String, String> postParams;
        private HashMap<String, File> uploadFiles;
        /**
         * The value delivered to success; the return value of doInBackground is not what gets
         * reported.
         */
        private Object data = null;
        private NetworkToolDownloadResultListener downloadResultListener;
        private boolean success;

        @Override
        protected Object doInBackground(Object... params) {

            // Argument slots: 0 id, 1 URL, 2 method, 3 format, then either target path and
            // download listener, or post params and optionally upload files.
            taskId = (int) params[0];
            urlStr = (String) params[1];

            method = (String) params[2];
            format = (String) params[3];
            // format must be non-null, since equals is called on it.
            if (format.equals(HTTPResponseFormatFile)) {
                targetPath = (String) params[4];
                downloadResultListener = (NetworkToolDownloadResultListener) params[5];

                URL url = null;
                try {
                    url = new URL(urlStr);
                    URLConnection conection = null;
                    try {
                        // A failed connect returns early with Error before the target file is
                        // opened.
                        conection = url.openConnection();
                        conection.connect();
                    } catch (IOException e) {
                        textStatus = TextStatusError;
                        return null;
                    }
                    conection.getContentLength();
                    // The bytes are read through url.openStream(), which opens its own connection
                    // to the URL.
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    try {
                        // Output stream to write file
                        OutputStream output = new FileOutputStream(targetPath);
                        // Copies in 1024-byte chunks until read returns -1; a 2500-byte body is
                        // written as 1024, 1024 and 452 bytes.
                        byte data[] = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }
                        output.flush();
                        output.close();
                        input.close();
                        // OK is set only after the whole copy and all closes succeed; any
                        // exception leaves a numbered message, which onPostExecute treats as an
                        // error.
                        textStatus = TextStatusOK;
                    } catch (FileNotFoundException e0) {
                        textStatus = "1. " + e0.getLocalizedMessage();
                    } catch (IOException e1) {
                        textStatus = "2. " + e1.getLocalizedMessage();
                    }
                } catch (MalformedURLException e2) {
                    textStatus = "3. " + e2.getLocalizedMessage();
                } catch (IOException e3) {
                    textStatus = "4. " + e3.getLocalizedMessage();
                }
                // The download branch always returns null; the outcome travels through textStatus.
                return null;
            } else {
                // Six or more arguments means the call came from sendHTTPRequestWithFiles.
                if (params.length > 5) {
                    postParams = (HashMap<String, String>) params[4];
                    uploadFiles = (HashMap<String, File>) params[5];
                    try {
                        PostMultiFilesUtility multipart = new PostMultiFilesUtility(urlStr, "UTF-8");
                        if (postParams != null) {
                            Iterator iterator = postParams.entrySet().iterator();
                            while (iterator.hasNext()) {
                                @SuppressWarnings("unchecked")
                                Map.Entry<String, String> pair = (Map.Entry<String, String>) iterator.next();
                                // Null keys or values are not allowed here, as toString is called
                                // on both.
                                multipart.addFormField(pair.getKey().toString(), pair.getValue().toString());
                            }
                        }
                        if (uploadFiles != null) {
                            Iterator iterator = uploadFiles.entrySet().iterator();
                            while (iterator.hasNext()) {
                                @SuppressWarnings("unchecked")
                                Map.Entry<String, File> pair = (Map.Entry<String, File>) iterator.next();
                                String name = pair.getKey().toString();
                                File uploadFile = pair.getValue();
                                // Entries whose File is missing or is a directory are skipped
                                // without any error.
                                if (uploadFile.isFile()) {
                                    multipart.addFilePart(name, uploadFile);
                                }
                            }
                        }

                        // The callbacks set textStatus and data, which onPostExecute reports; HTTP
                        // 200 counts as OK, any other status or a failure as Error. httpStatusCode
                        // stays 0 on this path even when a status is known.
                        multipart.finish(new PostMultiFilesUtility.OnMultiFilesUploadListener() {
                            @Override
                            public void onMultiFilesUploadSuccess(int status, String response) {
                                if (status == HttpURLConnection.HTTP_OK) {
                                    textStatus = "OK";
                                    if (delegate != null) {
                                        // data is filled only if a delegate is set at this moment;
                                        // TEXT keeps the raw body, JSON parses an object, and a
                                        // parse failure turns the status into ParserError with
                                        // data left null.
                                        if (format.equalsIgnoreCase("TEXT")) {
                                            data = response;
                                        } else if (format.equalsIgnoreCase("JSON")) {
                                            try {
                                                data = new JSONObject(response);
                                            } catch (Exception ex) {
                                                textStatus = "ParserError";
                                                Log.e(LOG_TAG, "cant parse JSON string:" + response);
                                            }
                                        }
                                    }
                                } else {
                                    textStatus = "Error";
                                }
                            }

                            @Override
                            public void onMultiFilesUploadFail(int status) {
                                textStatus = "Error";
                            }
                        });

                    } catch (IOException ex) {
                        // textStatus is not assigned here, so onPostExecute takes the error branch
                        // with whatever value it held.
                        System.err.println(ex);
                        return ex.getLocalizedMessage();
                    }

                } else {
                    // Five arguments carry post params; with four, postParams stays null and
                    // getQuery turns it into an empty body.
                    if (params.length > 4) {
                        postParams = (HashMap<String, String>) params[4];
                    }

                    // Character buffer size for readIt; it bounds one read, not the response
                    // length.
                    int len = 512;

                    InputStream is = null;

                    try {
                        try {
                            URL url = new URL(urlStr);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            // Read timeout 10 s, connect timeout 15 s; a timeout surfaces as an
                            // IOException caught below.
                            conn.setReadTimeout(10000 /* milliseconds */);
                            conn.setConnectTimeout(15000 /* milliseconds */);
                            conn.setRequestMethod(method);
                            conn.setDoInput(true);
                            // Only POST sends a body: the url-encoded params are written and the
                            // streams closed before connect and getResponseCode, since the
                            // connection accepts no output once the response is requested.
                            if (method.equalsIgnoreCase("POST")) {
                                //Create an output stream to send the POST data.
                                conn.setDoOutput(true);
                                OutputStream os = conn.getOutputStream();

                                //Write the POST data
                                BufferedWriter writer = new BufferedWriter(
                                        new OutputStreamWriter(os, "UTF-8"));
                                writer.write(getQuery(postParams));
                                writer.flush();
                                writer.close();
                                os.close();
                            }

                            // Starts the query
                            conn.connect();
                            // getResponseCode sends the request if needed and waits for the status
                            // line; only exactly 200 is success, so a 201 or 204 is reported as
                            // Error with that code.
                            httpStatusCode = conn.getResponseCode();
                            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                                textStatus = "OK";

                                is = conn.getInputStream();

                                // Convert the InputStream into a string
                                String contentAsString = readIt(is, len);
                                // As in the multipart callback, data is set only if a delegate
                                // exists now; JSON_ARRAY and XML leave it null with status OK.
                                if (delegate != null) {
                                    if (format.equalsIgnoreCase("TEXT")) {
                                        data = contentAsString;
                                    } else if (format.equalsIgnoreCase("JSON")) {
                                        try {
                                            data = new JSONObject(contentAsString);
                                        } catch (Exception ex) {
                                            textStatus = "ParserError";
                                            Log.e(LOG_TAG, "cant parse JSON string:" + contentAsString);
                                        }
                                    }
                                }
                            } else {
                                textStatus = "Error";

                            }

                            // Returning inside try still runs finally, so the input stream is
                            // closed before the task ends.
                            return data;
                        } finally {
                            // Makes sure that the InputStream is closed after the app is
                            // finished using it.
                            if (is != null) {
                                is.close();
                            }
                        }
                    } catch (IOException e) {
                        // Any IOException, including a malformed URL, a timeout or a failed write,
                        // ends here with Error; the returned text does not reach the listener,
                        // which sees null data.
                        textStatus = TextStatusError;
                        return "Unable to retrieve web page. URL may be invalid.";
                    }
                }
            }
            return data;

        }

        // Reports the result to the response delegate or the download listener.
        @Override
        protected void onPostExecute(Object dataObj) {
            // The delegate takes priority whenever set, so a download started while a delegate
            // exists reports to it with null data and format FILE. The dataObj argument is not
            // used; the field data is what gets reported.
            if (delegate != null) {
                if (textStatus.equals(TextStatusOK)) {
                    delegate.success(data, format);
                } else {
                    delegate.error(textStatus, httpStatusCode);
                }
                delegate.complete(textStatus);
            } else if (downloadResultListener != null) {
                Log.d(LOG_TAG, "after download execution, textStatus = " + textStatus);
                // The existence check only logs; success depends on textStatus alone, so a partly
                // written file can remain after an error.
                File targetFile = new File(targetPath);
                if (targetFile.exists()) {
                    Log.d(LOG_TAG, targetPath + " downloaded.");
                }
                if (textStatus.equals(TextStatusOK)) {
                    downloadResultListener.success(urlStr, targetPath);
                } else {
                    downloadResultListener.error(urlStr);
                }
            }
        }


        // Format the request body using the 'UTF-8' encoding.
        private String getQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
            // Builds key=value pairs joined by &, each side URL-encoded: {q: "a b", t: null} gives
            // q=a+b&t= or t=&q=a+b, since HashMap order is unspecified. A null or empty map gives
            // an empty string.
            StringBuilder result = new StringBuilder();
            boolean first = true;
            if (params != null) {
                Iterator iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, String> pair = (Map.Entry<String, String>) iterator.next();
                    if (first) {
                        first = false;
                    } else {
                        result.append("&");
                    }
                    result.append(URLEncoder.encode(pair.getKey().toString(), "UTF-8"));
                    result.append("=");

                    if (pair.getValue() == null) {
                        result.append(URLEncoder.encode("", "UTF-8"));
                    } else {
                        result.append(URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
                    }
                }
            }
            return result.toString();

        }

        public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
            // Reads UTF-8 characters into a len-sized buffer until end of stream, appending each
            // chunk; with len 512 a 1200-character body takes reads of up to 512 each. len must be
            // positive, because with 0 every read returns 0 and the loop never ends.
            StringBuilder output = new StringBuilder();
            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[len];
            for (; ; ) {
                int rsz = reader.read(buffer);
                if (rsz < 0)
                    break;
                output.append(buffer, 0, rsz);
            }
            return output.toString();
        }


    }

    /**
     * Posts one file as the raw request body with Content-Type image/jpg, followed by CRLF. The
     * listener is called from the background thread: success when the response parses as a
     * JSONObject, otherwise error, and then complete.
     */
    private class HTTPPostTask extends AsyncTask<Object, Void, Object> {
        private String urlStr = "";
        private File uploadFile;
        private NetworkToolResponse responseListener;

        @Override
        protected Object doInBackground(Object... params) {
            urlStr = (String) params[0];
            uploadFile = (File) params[1];
            responseListener = (NetworkToolResponse) params[2];
            Log.d(LOG_TAG, "post file to " + urlStr);
            // The whole file is loaded into memory; the int cast needs a file under 2 GB, and a
            // single read call fills the array.
            int size = (int) uploadFile.length();
            byte[] bytes = new byte[size];
            String crlf = "\r\n";
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(uploadFile));
                buf.read(bytes, 0, bytes.length);
                buf.close();

                URL url = new URL(urlStr);
                HttpURLConnection httpUrlConnection = null;
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setDoOutput(true);

                httpUrlConnection.setRequestMethod("POST");
                // The headers are fixed; the content type is image/jpg whatever the file holds.
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                httpUrlConnection
                        .setRequestProperty(
                                "Content-Type",
                                "image/jpg");

                DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

                request.write(bytes);
                request.writeBytes(crlf);

                request.flush();
                request.close();

                InputStream responseStream = new
                        BufferedInputStream(httpUrlConnection.getInputStream());

                BufferedReader responseStreamReader =
                        new BufferedReader(new InputStreamReader(responseStream));

                String line = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line terminators and each line gets "\n", so the response string
                // ends with a newline.
                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                responseStreamReader.close();

                String response = stringBuilder.toString();
                Log.d(LOG_TAG,"post file response:"+response);
                responseStream.close();

                httpUrlConnection.disconnect();


                // With no listener the response is read and dropped; with one, the success path
                // also requires the body to be a JSON object, not an array.
                if (responseListener != null) {
                    JSONObject responseJson = null;
                    try {
                        responseJson = new JSONObject(response);
                        responseListener.success(responseJson, NetworkTool.HTTPResponseFormatJSON);
                        responseListener.complete(NetworkTool.TextStatusOK);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseListener.error(NetworkTool.TextStatusParserError, 0);
                        responseListener.complete(NetworkTool.TextStatusParserError);
                    }

                }

            } catch (IOException e) {
                // Connection or write failures, and an HTTP status of 400 or above for which
                // getInputStream throws, report Error with code 0.
                e.printStackTrace();
                if (responseListener != null) {
                    responseListener.error(NetworkTool.TextStatusError, 0);
                    responseListener.complete(NetworkTool.TextStatusError);
                }
            }


            return null;
        }
    }

    /**
     * Starts HTTPPostTask without the connectivity check the other senders make and without
     * touching the shared delegate; results arrive as a JSONObject with format JSON.
     */
    public void postFileWithHTTP(String urlStr, String responseFormat, File uploadFile, NetworkToolResponse response) {
        HTTPPostTask task = new HTTPPostTask();
        task.execute(urlStr, uploadFile, response);
    }


}
