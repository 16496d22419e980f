/*
 * Robolectric tests of the download and submit end of the flow. They reuse
 * XmlAssistModeActivityTest's helpers to reach the OTP step with a chosen zoop_env.
 * fragment.downloadZip runs on a worker thread, saves the zip under the transaction's folder in
 * external Download storage, and then the file is encoded and sent to the gateway that the
 * environment selects. Afterwards the test polls the main looper until the activity finishes and
 * reads its result. Each failure stage is checked to end with its own error code.
 */
package sdk.zoop.one.offline_aadhaar.zoopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.zoop.one.offline_aadhaar.zoopActivity.XmlAssistModeActivityTest.AADHAAR;
import static sdk.zoop.one.offline_aadhaar.zoopActivity.XmlAssistModeActivityTest.atShareCode;
import static sdk.zoop.one.offline_aadhaar.zoopActivity.XmlAssistModeActivityTest.bridge;
import static sdk.zoop.one.offline_aadhaar.zoopActivity.XmlAssistModeActivityTest.fragment;
import static sdk.zoop.one.offline_aadhaar.zoopActivity.XmlAssistModeActivityTest.page;
import static sdk.zoop.one.offline_aadhaar.zoopActivity.XmlAssistModeActivityTest.result;
import static sdk.zoop.one.offline_aadhaar.zoopActivity.XmlAssistModeActivityTest.submit;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/*   Runs against stubs/servers.py, which the README's test command starts   */
@RunWith(RobolectricTestRunner.class)
public class XmlDownloadTest {

    /**
     * One URL serves both as the page the flow loads and as the download URL that the form's post
     * returns.
     */
    static final String OFFLINE_KYC = "https://resident.uidai.gov.in/offline-kyc";

    @Before
    public void phoneStorageIsMounted() {
        // FileProvider keeps each authority's roots for the process; each test has its own files dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Saving the zip needs mounted external storage. The failure test removes it on purpose to
        // get ZOOP_016 and then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static XmlAssistModeActivity atOtp(String env) {
        // zoop_env selects the gateway. "localhost" and "localhost:8443" give different answers
        // below.
        XmlAssistModeActivity activity = atShareCode(new Intent().putExtra("zoop_env", env));
        // The share code is submitted first and the OTP second, so the fragment holds both before
        // any download starts.
        submit(activity, "1234");
        submit(activity, "123456");
        return activity;
    }

    static File downloads(XmlAssistModeActivity activity) {
        // This is the folder getXmlfile searches: external Download, then the transaction id that
        // start sets.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "txn-1");
    }

    /*   What the listener's worker does once the bridge has the OTP and share code   */
    static void download(final XmlAssistModeActivity activity, final String url, final String shareCode) throws Exception {
        // downloadZip does network and file work, so it runs on its own thread. Its arguments
        // mimic a DownloadListener call plus the OTP and share code.
        Thread worker = new Thread(() -> fragment(activity).downloadZip(url, "Mozilla/5.0",
                "attachment; filename=offlineaadhaar.zip", "application/zip", "123456", shareCode));
        worker.start();
        // join waits for the download only. The gateway reply and the result are posted afterwards
        // and need the main looper to run.
        worker.join();
        awaitResult(activity);
    }

    static void awaitResult(XmlAssistModeActivity activity) throws InterruptedException {
        // Polls at most 300 times 50 ms, which is 15 s, idling the main looper each time so that
        // posted callbacks run. It stops early once the activity finishes and never fails by
        // itself, leaving that to result().
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static WebResourceRequest post(final String url) {
        // A minimal main-frame POST with no headers, enough for shouldInterceptRequest to
        // recognise the form post.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void otpFormPostIsAnsweredWithAnAttachmentAndTheZipDownloaded() throws Exception {
        XmlAssistModeActivity activity = atOtp("localhost");
        WebView page = page(activity);
        // The intercepted form post is answered with an empty zip attachment. This makes the
        // WebView pass it to the download listener, and the test checks that the body is empty.
        WebResourceResponse answer = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, post(OFFLINE_KYC));
        assertEquals("application/zip", answer.getMimeType());
        assertTrue(answer.getResponseHeaders().get("Content-Disposition").startsWith("attachment"));
        assertEquals(-1, answer.getData().read());

        long started = System.nanoTime();
        // onDownloadStart must return within one second. It must not wait on the UI thread for the
        // page's answer, since that answer needs the same thread.
        shadowOf(page).getDownloadListener().onDownloadStart(OFFLINE_KYC, "Mozilla/5.0",
                answer.getResponseHeaders().get("Content-Disposition"), "application/zip", 0);
        assertTrue("the UI thread must not wait for the form", System.nanoTime() - started < 1_000_000_000L);
        // The page's scripts answer through the bridge once the UI thread is free
        bridge(activity).processOTPHTML("123456");
        bridge(activity).processZipCodeHTML("1234");
        awaitResult(activity);

        // Exactly one file is saved, and it begins with the PK signature of a zip archive.
        File[] saved = downloads(activity).listFiles();
        assertEquals(1, saved.length);
        try (FileInputStream zip = new FileInputStream(saved[0])) {
            assertEquals('P', zip.read());
            assertEquals('K', zip.read());
        }
    }

    @Test
    public void downloadedFileIsSubmittedAndTheGatewayAnswerReturned() throws Exception {
        XmlAssistModeActivity activity = atOtp("localhost");
        // The saved file is submitted with share code 1234, and the gateway's JSON is returned to
        // the app with status 200.
        download(activity, OFFLINE_KYC, "1234");
        JSONObject answer = result(activity, 200);
        assertEquals(5, answer.getInt("transaction_status"));
        assertEquals("Asha Verma", answer.getString("name"));
        assertTrue(answer.getBoolean("mobile_match"));
        assertTrue(answer.getBoolean("email_match"));
        // No log message may contain any of the listed markers, so the file contents, the number
        // and personal data stay out of the logs.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("UEsDB") || item.msg.contains(AADHAAR) || item.msg.contains("Asha Verma"));
        }
    }

    @Test
    public void faceMatchAnswerOpensFaceMatch() throws Exception {
        // This environment's gateway answers with a face match, which the activity turns into a
        // pending result carrying txn-1.
        XmlAssistModeActivity activity = atOtp("localhost:8443");
        download(activity, OFFLINE_KYC, "1234");
        JSONObject answer = result(activity, 200);
        assertEquals("txn-1", answer.getString("transaction_id"));
        assertEquals("pending", answer.getString("face_match"));
    }

    @Test
    public void downloadAndSubmitFailuresEndWithTheirCodes() throws Exception {
        XmlAssistModeActivity unreachable = atOtp("localhost");
        // Nothing listens on port 1, so the download fails and ends with ZOOP_017.
        download(unreachable, "https://localhost:1/offline-kyc", "1234");
        assertEquals("ZOOP_017", result(unreachable, 400).getString("error_code"));

        // With storage removed the zip cannot be saved, giving ZOOP_016. Storage is mounted again
        // because the later cases need it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        XmlAssistModeActivity noStorage = atOtp("localhost");
        download(noStorage, OFFLINE_KYC, "1234");
        assertEquals("ZOOP_016", result(noStorage, 400).getString("error_code"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        XmlAssistModeActivity noFile = atOtp("localhost");
        // Calling the listener directly, with no file in the transaction folder, ends with
        // ZOOP_010.
        fragment(noFile).onXmlDownloadFinished("1234", "localhost");
        assertEquals("ZOOP_010", result(noFile, 400).getString("error_code"));

        // This download leaves a file in the shared txn-1 folder, so the next activity finds it,
        // and only the empty share code is refused, with ZOOP_009.
        download(atOtp("localhost"), OFFLINE_KYC, "1234");
        XmlAssistModeActivity noShareCode = atOtp("localhost");
        fragment(noShareCode).onXmlDownloadFinished("", "localhost");
        assertEquals("ZOOP_009", result(noShareCode, 400).getString("error_code"));

        // With a file present, share code 9999 is sent and rejected by the gateway. awaitResult is
        // needed because that call is answered asynchronously.
        XmlAssistModeActivity rejected = atOtp("localhost");
        fragment(rejected).onXmlDownloadFinished("9999", "localhost");
        awaitResult(rejected);
        assertTrue(result(rejected, 400).getString("error").contains("share code"));
    }
}
