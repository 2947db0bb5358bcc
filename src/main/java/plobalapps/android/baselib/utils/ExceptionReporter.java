/*
 * Reporting is one-shot: build the task with the exception, then execute it. The constructor
 * captures the text and logs locally, and doInBackground does the network work. Every argument may
 * be null, and a null is sent as an empty form field or header.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a caught exception to the platform backend: a form POST to
 * base_url + "exception" with the class name, message, stack trace, app id and api key.
 * The base url is the one the init request uses (prefs "BaseUrlPreference", key "base_url");
 * without it the report is skipped. Failures to report are silent.
 */
public class ExceptionReporter extends AsyncTask<String, Void, Void> {

    private static final String TAG = "ExceptionReporter";

    private final Context context;
    private final String className;
    private final String message;
    private final String stackTrace;
    private final String appId;
    private final String apiKey;

    public ExceptionReporter(Context context, Exception exception, String appId, String apiKey, String className) {
        // With a null context, the task later skips the upload entirely.
        this.context = context != null ? context.getApplicationContext() : null;
        this.className = className;
        // String.valueOf turns a null message into the text "null", while a null exception gives
        // "".
        this.message = exception != null ? String.valueOf(exception.getMessage()) : "";
        this.stackTrace = exception != null ? Log.getStackTraceString(exception) : "";
        this.appId = appId;
        this.apiKey = apiKey;
        // The local warning is written whether or not the upload later happens.
        if (exception != null) {
            Log.w(TAG, className, exception);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            if (context == null) {
                return null;
            }
            SharedPreferences baseUrlPreference = context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE);
            String baseUrl = baseUrlPreference.getString("base_url", "");
            if (TextUtils.isEmpty(baseUrl)) {
                return null;
            }

            // Form body with each value URL-encoded; for example, a message "a b&c" is sent as
            // message=a+b%26c.
            String body = "class_name=" + encode(className)
                    + "&message=" + encode(message)
                    + "&stack_trace=" + encode(stackTrace)
                    + "&app_id=" + encode(appId)
                    + "&api_key=" + encode(apiKey);
            byte[] bytes = body.getBytes("UTF-8");

            // The path is appended to the stored base url as it stands, with no separator added.
            connection = (HttpURLConnection) new URL(baseUrl + "exception").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The app id and api key go both in the form body and in these headers.
            connection.setRequestProperty("App-Id", appId != null ? appId : "");
            connection.setRequestProperty("Api-Key", apiKey != null ? apiKey : "");
            // Declares the exact body length up front, so the write below must send exactly these
            // bytes.
            connection.setFixedLengthStreamingMode(bytes.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            // A status of 400 or more carries its body on the error stream, which may be null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // drain the reply so the connection can be reused
                }
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including a malformed base url or a timeout, ends here and is only
            // logged at debug level.
            Log.d(TAG, "Exception report not sent: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String encode(String value) throws java.io.UnsupportedEncodingException {
        // Null becomes "" before encoding, so this step never produces the text "null" for a
        // field.
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }
}
