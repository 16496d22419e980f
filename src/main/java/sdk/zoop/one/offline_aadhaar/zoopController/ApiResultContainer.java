/*
 * The answers ApiResultController delivers on the UI thread: one error callback and two success
 * callbacks, with the second used when a uid was given.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

import org.json.JSONObject;

public interface ApiResultContainer {
    void onApiErrorResult(JSONObject error);

    void onApiSuccessResult(JSONObject response);

    void onApiSuccessResult(JSONObject response, String uid);
}
