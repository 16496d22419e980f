package sdk.zoop.one.offline_aadhaar.zoopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;

@RunWith(RobolectricTestRunner.class)
public class XmlAssistModeActivityTest {

    @Test
    public void startLoadsOfflineKycAndAsksForTheNumber() {
        XmlAssistModeActivity activity = Robolectric.buildActivity(XmlAssistModeActivity.class, new Intent()
                .putExtra("zoop_transaction_id", "txn-1").putExtra("zoop_env", "localhost")
                .putExtra("zoop_registered_email", "a@b.in").putExtra("zoop_registered_phone", "9876543210"))
                .setup().get();
        XmlAssistModeFragment fragment = (XmlAssistModeFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment);
        WebView webView = activity.findViewById(R.id.wvUidaiOfflineKyc);
        ShadowWebView page = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page.getJavascriptInterface("Android"));
        page.getWebViewClient().onPageFinished(webView, "https://resident.uidai.gov.in/offline-kyc");
        EditText input = activity.findViewById(R.id.etInputData);
        assertEquals(activity.getString(R.string.uid_hint), input.getHint().toString());
    }
}
