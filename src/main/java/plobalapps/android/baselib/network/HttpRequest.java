/*
 * Runs one GET per send on a new thread, then posts the outcome to the main looper, so
 * ResponseHandler code may touch views. Headers added before send are copied at that moment, and
 * each send gets its own connection. The worker thread is named "HttpRequest", which the test
 * support waits on. A 2xx status reads the input stream and reports success; any other status, or
 * any exception along the way, reports failure with whatever status, headers and body were
 * reached.
 */
package plobalapps.android.baselib.network;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An asynchronous HTTP GET. The request runs on a background thread; the handler is called
 * on the main thread.
 */
public class HttpRequest {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final ResponseHandler handler;
    /**
     * Insertion order is kept, so headers go out in the order added; adding the same name again
     * replaces the earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Bound to the main looper, so callbacks run there even though execute runs on the worker
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpRequest(ResponseHandler handler) {
        this.handler = handler;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void send(final String url) {
        // A copy, so headers added after this call do not change a request already in flight.
        final Map<String, String> requestHeaders = new LinkedHashMap<String, String>(headers);
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(url, requestHeaders);
            }
        }, "HttpRequest").start();
    }

    private void execute(String url, Map<String, String> requestHeaders) {
        HttpURLConnection connection = null;
        // These defaults reach onFailure when the connection fails before any reply: status 0,
        // null headers, null body.
        int statusCode = 0;
        Header[] responseHeaders = null;
        byte[] body = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            statusCode = connection.getResponseCode();
            responseHeaders = toHeaders(connection.getHeaderFields());
            if (statusCode >= 200 && statusCode < 300) {
                body = read(connection.getInputStream());
                postSuccess(statusCode, responseHeaders, body);
            } else {
                // A non-2xx reply may have no error stream; read then returns null, so the failure
                // body can be null.
                body = read(connection.getErrorStream());
                postFailure(statusCode, responseHeaders, body, new IOException("HTTP " + statusCode + " for " + url));
            }
        } catch (Exception e) {
            // Catches everything, including a malformed url and timeouts; if the failure comes
            // after getResponseCode, the real status and headers are passed on.
            postFailure(statusCode, responseHeaders, body, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postSuccess(final int statusCode, final Header[] responseHeaders, final byte[] body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(statusCode, responseHeaders, body);
            }
        });
    }

    private void postFailure(final int statusCode, final Header[] responseHeaders, final byte[] body, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(statusCode, responseHeaders, body, error);
            }
        });
    }

    private static Header[] toHeaders(Map<String, List<String>> fields) {
        List<Header> list = new ArrayList<Header>();
        if (fields != null) {
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                // the null key holds the status line
                if (field.getKey() == null || field.getValue() == null) {
                    continue;
                }
                for (String value : field.getValue()) {
                    list.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        // An empty array, never null, when fields is null or holds only the status line.
        return list.toArray(new Header[list.size()]);
    }

    private static byte[] read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
