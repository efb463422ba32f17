/*
 * Runs one synchronous HTTP request on the calling thread and keeps its outcome for later reads.
 * The constructor chosen fixes whether a 200 body is kept as text for getJsonContent() or streamed
 * into outputFile. execute() resets the previous outcome, checks the network and the url, and
 * sends a form-encoded POST when params are non-empty, otherwise a GET. It then records the HTTP
 * or local status code and handles the body. Callers run execute() before getStatusCode() or
 * getJsonContent(), and each new execute() overwrites what those return.
 */
package de.mivalin.bewussttv.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.ui.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequest {

    /**
     * Selects what execute() does with a 200 body; it is set once by the constructor and never
     * changes afterwards.
     */
    private final static int RESULT_CONTENT  = 1;
    private final static int RESULT_TO_FILE  = 2;

    /**
     * Used only for the network check at the start of execute().
     */
    private ConnectivityManager connectivityManager;
    private int resultType;
    private String url;
    private ContentValues params;
    private File outputFile;

    /**
     * Holds an HTTP code or one of the local codes listed at execute(), and is 0 until execute()
     * runs; responseBody is filled only in text mode after a 200.
     */
    private int statusCode;
    private String responseBody;


    /**
     * Text mode: outputFile stays null, which is fine because saveToFile is never reached for
     * RESULT_CONTENT.
     */
    public HttpRequest(Context context, String url, ContentValues params) {
        this(
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE),
            RESULT_CONTENT, url, params, null
        );
    }

    /**
     * File mode: outputFile must be non-null, since a 200 response makes saveToFile call
     * outFile.exists().
     */
    public HttpRequest(Context context, String url, ContentValues params, File outputFile) {
        this(
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE),
            RESULT_TO_FILE, url, params, outputFile
        );
    }

    private HttpRequest(
       ConnectivityManager connectivityManager, int resultType, String url, ContentValues params, File outputFile
    ) {
        this.connectivityManager = connectivityManager;
        this.resultType = resultType;
        this.url = url;
        this.params = params;
        this.outputFile = outputFile;
        statusCode = 0;
        responseBody = "";
    }

    /**
     * File-mode constructor for a caller that already holds a ConnectivityManager instead of a
     * Context.
     */
    public HttpRequest(ConnectivityManager connectivityManager, String url, ContentValues params, File outputFile) {
        this(connectivityManager, RESULT_TO_FILE, url, params, outputFile);
    }

    /**
     * Joins lines with a single "\n" and no trailing newline, so "a\r\nb\n" becomes "a\nb". The
     * default charset is used. A read error is logged and the text read so far is returned, and
     * the caller closes the stream.
     */
    private String readText(InputStream content) {
        BufferedReader in = new BufferedReader(new InputStreamReader(content));

        StringBuilder result = new StringBuilder();

        try {
            String line;

            while ((line = in.readLine()) != null) {
                if (result.length() > 0) {
                    result.append("\n");
                }
                result.append(line);
            }
        }
        catch (IOException e) {
            Log.e("HttpRequest", "IOException: " + e.getMessage());
        }

        return result.toString();
    }

    /**
     * A read or write error deletes the partial file and is thrown on, so execute() reports it. A
     * file that cannot be created is only logged; an existing file is deleted first, so none is left.
     */
    private void saveToFile(InputStream content, File outFile, String symLinkHeader) throws IOException {

        // A 64 KiB (65536 byte) copy buffer.
        final int BUF_SIZE = 1024 * 64;

        if (outFile.exists()) {
            outFile.delete();
        }

        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                int length;
                byte[] buffer = new byte[BUF_SIZE];
                while ((length = content.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            }
            catch (IOException e) {
                Log.e("HttpRequest", "IOException: ", e);
                outFile.delete();
                throw e;
            }
            finally {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    Log.e("HttpRequest", "IOException", e);
                }
            }
        }
        catch (FileNotFoundException e) {
            Log.e("HttpRequest", "FileNotFoundException: " + e.getMessage());
        }

        // when the server marks the file as a link, move it two directory levels up
        if (outFile.exists() && symLinkHeader != null && symLinkHeader.toLowerCase().equals("true")) {
            outFile.renameTo(new File(outFile.getParentFile().getParentFile(), outFile.getName()));
        }
    }

    /**
     * Returns true only for HTTP 200, and the body is handled only then. Other HTTP codes stay in
     * statusCode. Local codes: 2 no network, 90 empty url, 91 IOException (also while saving the
     * body to file), 92 timeout, 93 malformed URL, 94 null connection.
     */
    public boolean execute() {
        // The reset keeps a reused instance from reporting the previous run's code or body.
        statusCode = 0;
        responseBody = "";

        // is connected to a network connection?
        if (NetworkUtils.isNetworkAvailable(connectivityManager)) {
            if (url != null && ! url.isEmpty()) {
                HttpURLConnection connection = null;
                try {
                    URL urlObject = new URL(url);
                    // The scheme test only picks the cast, because openConnection already returns
                    // a connection type that matches the URL's protocol.
                    if (url.toLowerCase().startsWith("https:")) {
                        connection = (HttpsURLConnection) urlObject.openConnection();
                    }
                    else {
                        connection = (HttpURLConnection) urlObject.openConnection();
                    }
                    if (connection != null) {
                        connection.setRequestProperty("User-Agent", AppConfig.getConnectionAgent());
                        // Only the connect phase is limited to 5 s; no read timeout is set here,
                        // so reads keep the connection's default.
                        connection.setConnectTimeout(5 * 1000);
                        if (params != null && params.size() > 0) {
                            connection.setDoOutput(true);
                            // A chunk length of 0 selects the default chunk size, so the body is
                            // streamed without a fixed length.
                            connection.setChunkedStreamingMode(0);

                            // Builds key=value pairs joined by '&', with both sides URL-encoded as
                            // UTF-8 and ordered by keySet(). For example, {q="a b", n="1"} gives
                            // "q=a+b&n=1" or "n=1&q=a+b".
                            StringBuilder out = new StringBuilder();
                            for (String key : params.keySet()) {
                                if (out.length() != 0) {
                                    out.append('&');
                                }
                                out.append(URLEncoder.encode(key, "UTF-8"));
                                out.append('=');
                                out.append(URLEncoder.encode(params.getAsString(key), "UTF-8"));
                            }
                            byte[] bytes = out.toString().getBytes("UTF-8");

                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
                            connection.setRequestProperty("ContentModel-Length", String.valueOf(bytes.length));
                            connection.setDoOutput(true);
                            // Writing the body opens the connection and sends the request before
                            // the response code is read.
                            connection.getOutputStream().write(bytes);
                        }
                        else {
                            connection.setRequestMethod("GET");
                            connection.connect();
                        }
                        // For any code other than 200 the body is left unread and the code, for
                        // example 404, stays in statusCode, so execute() returns false.
                        statusCode = connection.getResponseCode();
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            InputStream content = null;
                            try {
                                content = connection.getInputStream();
                                if (resultType == RESULT_CONTENT) {
                                    responseBody = readText(content);
                                }
                                else if (resultType == RESULT_TO_FILE) {
                                    // The header is null when the server omits it, and then
                                    // saveToFile moves nothing.
                                    saveToFile(content, outputFile, connection.getHeaderField("X-Is-SymLink"));
                                }
                            }
                            finally {
                                // The stream is closed even when saveToFile throws. That error
                                // then reaches the IOException handler below and turns the 200
                                // into 91.
                                if (content != null) {
                                    content.close();
                                }
                            }
                        }
                    }
                    else {
                        Log.w("HttpRequest", "request() - no connection available (is null), request not possible.");
                        statusCode = 94;
                    }
                }
                catch (MalformedURLException e) {
                    Log.e("HttpRequest", "MalformedURLException: " + e.getMessage());
                    statusCode = 93;
                    e.printStackTrace();
                }
                catch (SocketTimeoutException e) {
                    Log.e("HttpRequest", "SocketTimeoutException: " + e.getMessage());
                    statusCode = 92;
                    e.printStackTrace();
                }
                catch (IOException e) {
                    Log.e("HttpRequest", "IOException: " + e.getMessage());
                    statusCode = 91;
                    e.printStackTrace();
                }
                finally {
                    // Runs on every path once a connection object exists, including the paths that
                    // throw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            else {
                Log.w("HttpRequest", "request() - url is null or empty, request not possible.");
                statusCode = 90;
            }
        }
        else {
            Log.w("HttpRequest", "request() - no network conection available, request not possible.");
            statusCode = 2;
        }

        return (statusCode == HttpURLConnection.HTTP_OK);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Parses responseBody again on each call. An empty body (file mode, a non-200 code or a
     * failure) or text that is not a JSON object, such as "[1,2]", logs the error and returns an
     * empty JSONObject.
     */
    public JSONObject getJsonContent() {
        JSONObject result = new JSONObject();

        try {
            result = new JSONObject(responseBody);
        }
        catch (JSONException e) {
            Log.e("HttpRequest", "getJsonContent() - conversion failed: " + e.getMessage());
        }

        return result;
    }
}
