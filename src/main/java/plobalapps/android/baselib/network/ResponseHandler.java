/*
 * Callback contract for HttpRequest: one of its two methods is called per send, on the main
 * thread, with the raw status, headers and bytes left for the subclass to interpret.
 */
package plobalapps.android.baselib.network;

import org.apache.http.Header;

/**
 * Receives the outcome of an HttpRequest, on the main thread.
 */
public abstract class ResponseHandler {

    public ResponseHandler() {
    }

    /**
     * A 2xx reply: its status code, headers and body.
     */
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    /**
     * Any other reply, or no reply at all (status 0, null headers and body): the status code,
     * headers, error body and the cause.
     */
    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
