/*
 * Runs the assistive offline e-KYC flow inside one activity. onCreate places an
 * XmlAssistModeFragment, built from the launching intent's extras, into the content container, and
 * the fragment reports back through the DownloadXmlListener methods. A refused captcha makes
 * startFlow build a new fragment with the same number. Other download errors and a pending face
 * match are passed to whichever fragment is current, through qtSendResponseToUser with a status
 * code. fragment() always looks in the content container, so only one fragment is expected there
 * at a time.
 */
package sdk.zoop.one.offline_aadhaar.zoopActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;

/**
 * Started by an app for a result with the extras zoop_transaction_id, zoop_env,
 * zoop_registered_email, zoop_registered_phone and optionally zoop_uid_number; returns ZOOP_RESULT.
 */
public class XmlAssistModeActivity extends FragmentActivity implements XmlAssistModeFragment.DownloadXmlListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment itself, and starting again would replace it and lose the step already reached.
        if (savedInstanceState == null) {
            startFlow(getIntent().getStringExtra("zoop_uid_number"));
        }
    }

    private void startFlow(String uid) {
        // This runs before the new fragment is committed, so whatever clearCookies removes is gone
        // before the new page loads.
        XmlAssistModeFragment.clearCookies(this);
        Intent intent = getIntent();
        // replace drops the old fragment, so fragment() finds only the new one. isShareCodePrefill
        // is false when the app did not set it.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                XmlAssistModeFragment.newInstance(intent.getStringExtra("zoop_transaction_id"),
                        intent.getStringExtra("zoop_env"), intent.getStringExtra("zoop_registered_email"),
                        intent.getStringExtra("zoop_registered_phone"), uid,
                        intent.getBooleanExtra("isShareCodePrefill", false))).commit();
    }

    private XmlAssistModeFragment fragment() {
        return (XmlAssistModeFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public void onDownloadError(final String errorMessage) {
        // The response is posted to the UI thread because this callback can arrive from the
        // download worker's thread, and the fragment's views must be touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment().qtSendResponseToUser(errorMessage, 400);
            }
        });
    }

    /*   The site refused the captcha: a new flow with the same number brings a new captcha   */
    @Override
    public void onDownloadError(String errorMessage, final String uid) {
        // Fragment transactions must be made on the UI thread, so the restart is posted there.
        // fragment() then returns the new instance.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startFlow(uid);
            }
        });
    }

    /*   The face-match screen is not part of this SDK: the app is told that it is pending   */
    @Override
    public void openFmFragment() {
        // The face-match answer sent to the app carries only the transaction id from the launching
        // intent and the pending flag. It ends the flow with status 200.
        JSONObject pending = new JSONObject();
        try {
            pending.put("transaction_id", getIntent().getStringExtra("zoop_transaction_id"));
            pending.put("face_match", "pending");
        } catch (JSONException e) {
            Log.e("QT_SDK_LOGS: ", e.getLocalizedMessage());
        }
        fragment().qtSendResponseToUser(pending.toString(), 200);
    }
}
