/*
 * Sends one JSON request to a URL on a new thread and reports the parsed JSON reply through an
 * ApiResultContainer on the activity's UI thread. A method value of 1 means POST with the body,
 * and any other value means GET. Only a 2xx status with a JSON body counts as success. A non-JSON
 * body or any thrown exception is replaced by an error object with code ZOOP_018, so the container
 * always gets exactly one call.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopValidationUtils;

/*   Calls the gateway off the main thread and hands its JSON reply back on the UI thread   */
public class ApiResultController {

    /**
     * Each call starts its own thread. Calls are neither queued nor cancelled, so two calls can
     * answer in either order.
     */
    public void getService(final Activity activity, final ApiResultContainer container, final int method,
                           final String url, final JSONObject body, final String uid) {
        new Thread() {
            @Override
            public void run() {
                JSONObject reply;
                boolean success = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Both timeouts are one minute. A timeout throws, which is caught below and
                    // ends as a ZOOP_018 error.
                    connection.setReadTimeout(60 * 1000);
                    connection.setConnectTimeout(60 * 1000);
                    connection.setRequestMethod(method == 1 ? "POST" : "GET");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    // A GET never writes a body, and neither does a POST whose body is null.
                    if (method == 1 && body != null) {
                        connection.setDoOutput(true);
                        OutputStream os = connection.getOutputStream();
                        os.write(body.toString().getBytes("UTF-8"));
                        os.close();
                    }
                    int status = connection.getResponseCode();
                    // A status outside 200 to 299 still has its body read, from the error stream,
                    // so the gateway's own JSON error reaches the container unchanged.
                    boolean ok = status >= 200 && status < 300;
                    String text = "";
                    // getErrorStream can return null when the server sent no body. The text is
                    // then never filled, is not JSON, and so ends in the error branch below.
                    try (InputStream input = ok ? connection.getInputStream() : connection.getErrorStream()) {
                        if (input != null) {
                            text = new String(ZoopValidationUtils.readFully(input), "UTF-8");
                        }
                    }
                    try {
                        // success is set only after the text parses, so a 2xx reply that is not
                        // JSON is still reported as an error. A 400 reply with a JSON body is
                        // passed on as it is, through onApiErrorResult.
                        reply = new JSONObject(text);
                        success = ok;
                    } catch (JSONException e) {
                        reply = error("gateway answered " + status + " without JSON");
                    }
                } catch (Exception e) {
                    Log.e("QT_SDK_LOGS: ", "gateway request failed: " + e.getMessage());
                    reply = error("gateway request failed; " + e.getMessage());
                }
                // These final copies exist because the anonymous Runnable can capture only final
                // or effectively final locals.
                final JSONObject result = reply;
                final boolean succeeded = success;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null uid is what selects the two-argument success callback. Errors
                        // never carry the uid.
                        if (!succeeded) {
                            container.onApiErrorResult(result);
                        } else if (uid != null) {
                            container.onApiSuccessResult(result, uid);
                        } else {
                            container.onApiSuccessResult(result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Every locally made error has the same two keys, error_code and sdk_response. The catch only
     * logs, so the object is always returned.
     */
    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("error_code", "ZOOP_018");
            error.put("sdk_response", message);
        } catch (JSONException e) {
            Log.e("QT_SDK_LOGS: ", e.getLocalizedMessage());
        }
        return error;
    }
}
