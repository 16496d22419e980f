/*
 * Robolectric tests that drive the assistive flow through the activity. start builds the activity
 * with fixed transaction, environment, email and phone extras plus each test's own extras. The
 * helpers reach into the fragment's view to fake page loads, type into the input, click submit and
 * read the last script loaded into the page. The site's page never really runs, so each test fires
 * onPageFinished by hand and feeds the site's messages into the JavaScript interface, as the
 * page's script would. Results are read back as JSON from the finished activity's result intent.
 */
package sdk.zoop.one.offline_aadhaar.zoopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;

@RunWith(RobolectricTestRunner.class)
public class XmlAssistModeActivityTest {

    /**
     * AADHAAR is 12 digits and VID is 16, and both end in a valid check digit. The invalid numbers
     * used below differ from them only in the last digit.
     */
    static final String AADHAAR = "234123412346";
    static final String VID = "2341234123412341";
    /**
     * This exact site message is what moves the flow from the captcha step to the share-code step.
     */
    static final String OTP_SENT = "OTP sent to your Registered Mobile number. Check your mobile.";

    static XmlAssistModeActivity start(Intent extras) {
        // putExtras comes last, so a test's own extras override these defaults. XmlDownloadTest
        // replaces zoop_env this way.
        Intent intent = new Intent().putExtra("zoop_transaction_id", "txn-1").putExtra("zoop_env", "localhost")
                .putExtra("zoop_registered_email", "asha@example.in").putExtra("zoop_registered_phone", "9876543210")
                .putExtras(extras);
        // setup runs the activity up to resumed and visible, so the fragment is committed and its
        // view exists before any helper is used.
        return Robolectric.buildActivity(XmlAssistModeActivity.class, intent).setup().get();
    }

    static XmlAssistModeFragment fragment(XmlAssistModeActivity activity) {
        return (XmlAssistModeFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static WebView page(XmlAssistModeActivity activity) {
        return fragment(activity).getView().findViewById(R.id.wvUidaiOfflineKyc);
    }

    static String lastScript(XmlAssistModeActivity activity) {
        // The fragment writes into the page by loading javascript: URLs. The shadow keeps only the
        // latest load, which is either such a script or a page URL.
        return shadowOf(page(activity)).getLastLoadedUrl();
    }

    static void pageFinished(XmlAssistModeActivity activity) {
        WebView page = page(activity);
        // Robolectric loads no pages, so this calls the client's callback as if the offline-kyc
        // page had finished.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://resident.uidai.gov.in/offline-kyc");
    }

    static XmlAssistModeFragment.WebAppInterface bridge(XmlAssistModeActivity activity) {
        // "Android" is the name under which the fragment registers its JavaScript interface. The
        // cast fails if a different object is registered there.
        return (XmlAssistModeFragment.WebAppInterface) shadowOf(page(activity)).getJavascriptInterface("Android");
    }

    static EditText input(XmlAssistModeActivity activity) {
        return fragment(activity).getView().findViewById(R.id.etInputData);
    }

    static void submit(XmlAssistModeActivity activity, String text) {
        input(activity).setText(text);
        // The click goes through the step's own validation, unlike setText alone, which only
        // triggers the typing feedback.
        fragment(activity).getView().findViewById(R.id.ivSubmitData).performClick();
    }

    static int maxLength(XmlAssistModeActivity activity) {
        // This assumes the step's length limit is the input's first filter.
        return ((InputFilter.LengthFilter) input(activity).getFilters()[0]).getMax();
    }

    static boolean shown(XmlAssistModeActivity activity, int id) {
        return fragment(activity).getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    static JSONObject result(XmlAssistModeActivity activity, int code) throws Exception {
        // Every result is checked to have finished the activity before its code and data are read.
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("OFFLINE_AADHAAR", data.getStringExtra("zoop_request_type"));
        return new JSONObject(data.getStringExtra("ZOOP_RESULT"));
    }

    /*   The flow at the captcha step, the number given by the app   */
    static XmlAssistModeActivity atCaptcha(Intent extras) {
        // The number given by the app makes the first page load write the number and skip straight
        // to the captcha step.
        XmlAssistModeActivity activity = start(extras.putExtra("zoop_uid_number", AADHAAR));
        pageFinished(activity);
        return activity;
    }

    static XmlAssistModeActivity atShareCode(Intent extras) {
        XmlAssistModeActivity activity = atCaptcha(extras);
        // "AB12c" has the five characters the captcha step asks for, and mixed case is accepted.
        submit(activity, "AB12c");
        // The captcha answer is only accepted when the site's OTP-sent message comes back through
        // the interface.
        bridge(activity).handleUidaiWebError(OTP_SENT);
        return activity;
    }

    @Test
    public void startLoadsOfflineKycAndAsksForTheNumber() {
        XmlAssistModeActivity activity = start(new Intent());
        WebView page = page(activity);
        assertEquals("https://resident.uidai.gov.in/offline-kyc", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(activity));
        assertFalse(shown(activity, R.id.assistiveCardView));

        pageFinished(activity);
        assertTrue(shown(activity, R.id.assistiveCardView));
        assertFalse(shown(activity, R.id.llWebViewLoader));
        assertEquals(activity.getString(R.string.uid_hint), input(activity).getHint().toString());
        assertEquals(16, maxLength(activity));

        // With a number from the app, the first card already asks for the security code and shows
        // the captcha image.
        XmlAssistModeActivity withNumber = atCaptcha(new Intent());
        assertEquals(activity.getString(R.string.security_code_hint), input(withNumber).getHint().toString());
        assertTrue(shown(withNumber, R.id.captchaImage));
    }

    @Test
    public void validateAadhaarAndVidNeedsTwelveOrSixteenDigitsWithTheCheckDigit() {
        assertTrue(XmlAssistModeFragment.validateAadhaarAndVid(AADHAAR));
        assertTrue(XmlAssistModeFragment.validateAadhaarAndVid(VID));
        assertFalse(XmlAssistModeFragment.validateAadhaarAndVid("234123412345"));
        assertFalse(XmlAssistModeFragment.validateAadhaarAndVid("23412341234"));
    }

    @Test
    public void numberStepWritesUid1AndMovesToTheCaptcha() {
        XmlAssistModeActivity activity = start(new Intent());
        pageFinished(activity);
        // The error text is chosen by length: 12 digits report an invalid Aadhaar number, and 16
        // digits report an invalid VID.
        submit(activity, "234123412345");
        assertEquals("Invalid Aadhaar number", input(activity).getError().toString());
        submit(activity, "2341234123412342");
        assertEquals("Invalid VID", input(activity).getError().toString());

        submit(activity, AADHAAR);
        // A valid number is written into the page's uid1 field, and the card moves to a
        // five-character captcha input.
        assertTrue(lastScript(activity).contains("getElementById('uid1').value =\"" + AADHAAR + "\""));
        assertEquals(activity.getString(R.string.security_code_hint), input(activity).getHint().toString());
        assertEquals(5, maxLength(activity));
        WebView captcha = fragment(activity).getView().findViewById(R.id.captchaImage);
        // The captcha is shown in its own small WebView loading the site's captcha image, apart
        // from the main page.
        assertTrue(shadowOf(captcha).getLastLoadedUrl().contains("CaptchaSecurityImages.php"));
        assertEquals(View.VISIBLE, captcha.getVisibility());
    }

    @Test
    public void captchaStepWritesSecurityCodeAndClicksSubmit() {
        XmlAssistModeActivity activity = atCaptcha(new Intent());
        // Four characters are refused before anything is sent to the page.
        submit(activity, "AB12");
        assertEquals("Invalid Captcha", input(activity).getError().toString());

        submit(activity, "AB12c");
        // A five-character answer clicks the page's submit button. The input is then hidden and
        // the loader shown until the site answers.
        assertEquals("javascript:window(document.getElementById('smt_btn').click());", lastScript(activity));
        assertFalse(shown(activity, R.id.llInputView));
        assertTrue(shown(activity, R.id.llWebViewLoader));
    }

    @Test
    public void otpSentMovesToTheShareCodeStepWithTheTimer() {
        // The share-code step takes at most 4 characters and shows the OTP timer along with the
        // input.
        XmlAssistModeActivity activity = atShareCode(new Intent());
        assertEquals(activity.getString(R.string.share_code_hint), input(activity).getHint().toString());
        assertEquals(4, maxLength(activity));
        assertTrue(shown(activity, R.id.llInputView));
        assertTrue(shown(activity, R.id.tvTimer));
    }

    @Test
    public void invalidCaptchaStartsTheFlowAgainWithTheSameNumber() {
        XmlAssistModeActivity activity = start(new Intent());
        pageFinished(activity);
        submit(activity, AADHAAR);
        XmlAssistModeFragment first = fragment(activity);
        submit(activity, "AB12c");
        // This site message sends the activity through its restart path. idle runs the posted
        // fragment transaction, since commit does not apply it at once.
        bridge(activity).handleUidaiWebError("Please Enter Valid Captcha");
        shadowOf(Looper.getMainLooper()).idle();

        // The restart gives a new fragment but keeps the same activity running, and its first page
        // load writes the same number again.
        assertNotSame(first, fragment(activity));
        assertFalse(activity.isFinishing());
        pageFinished(activity);
        assertTrue(lastScript(activity).contains("value =\"" + AADHAAR + "\""));
        assertEquals(activity.getString(R.string.security_code_hint), input(activity).getHint().toString());
    }

    @Test
    public void siteErrorsEndTheFlowWithTheirCodes() throws Exception {
        // Each site message maps to its own error code, and anything unrecognised ends as
        // ZOOP_023. sdk_response always echoes the site's text.
        String[][] answers = {
                {"Technical issue please try after some time.", "ZOOP_022"},
                {"Aadhaar number does not have mobile number.", "ZOOP_020"},
                {"Invalid UID", "ZOOP_020"},
                {"Something new from the site", "ZOOP_023"}};
        for (String[] answer : answers) {
            // Each message needs a fresh activity, because every one of these results finishes the
            // activity.
            XmlAssistModeActivity activity = atCaptcha(new Intent());
            submit(activity, "AB12c");
            bridge(activity).handleUidaiWebError(answer[0]);
            JSONObject error = result(activity, 400);
            assertEquals(answer[1], error.getString("error_code"));
            assertEquals(answer[0], error.getString("sdk_response"));
        }
    }

    @Test
    public void shareCodeThenOtpAreWrittenIntoThePage() {
        XmlAssistModeActivity activity = atShareCode(new Intent());
        // Three digits are refused. Four digits are written into the page's field named zipcode,
        // and the card moves to a six-character OTP.
        submit(activity, "123");
        assertEquals("Invalid 4 digit share code", input(activity).getError().toString());
        submit(activity, "1234");
        assertEquals("javascript:window(document.getElementsByName('zipcode')[0].value =\"1234\");", lastScript(activity));
        assertEquals(activity.getString(R.string.otp_hint), input(activity).getHint().toString());
        assertEquals(6, maxLength(activity));

        // Five digits are refused. Six digits click the first element whose class list begins with
        // smt-totp, and the overlay spinner is shown.
        submit(activity, "12345");
        assertEquals("Invalid otp", input(activity).getError().toString());
        submit(activity, "123456");
        assertTrue(lastScript(activity).matches("javascript:.*getElementsByClassName\\('smt-totp .*\\[0\\]\\.click\\(\\)\\);"));
        assertTrue(shown(activity, R.id.overlayProgressBar));
    }

    @Test
    public void otpTimerCountsDownThenOffersRetryAndCancel() throws Exception {
        XmlAssistModeActivity activity = atShareCode(new Intent());
        TextView timer = fragment(activity).getView().findViewById(R.id.tvTimer);
        // The first idle runs the timer's opening tick, which shows the full five minutes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05:00", timer.getText().toString());
        // After 61 seconds the display reads 03:59, because 300 s minus 61 s leaves 239 s, that is
        // 3 minutes 59 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("03:59", timer.getText().toString());
        assertFalse(shown(activity, R.id.llTimerFinish));
        // After four more minutes, 301 s in total, the countdown has ended and the retry and
        // cancel panel appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(shown(activity, R.id.llTimerFinish));
        // Retry ends the flow with ZOOP_026 and cancel with ZOOP_024, both with status 400.
        fragment(activity).getView().findViewById(R.id.tvRetry).performClick();
        assertEquals("ZOOP_026", result(activity, 400).getString("error_code"));

        XmlAssistModeActivity cancelled = atShareCode(new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        fragment(cancelled).getView().findViewById(R.id.tvCancel).performClick();
        assertEquals("ZOOP_024", result(cancelled, 400).getString("error_code"));
    }

    @Test
    public void pageErrorsShowTheErrorPageCancelSslAndStayOnThePage() throws Exception {
        XmlAssistModeActivity activity = start(new Intent());
        WebView page = page(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returning true means the WebView does not navigate to another host.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.org/elsewhere"));
        // SslErrorHandler has no public constructor, so reflection builds one. The check is that
        // the client cancels the SSL error and does not proceed.
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client.onReceivedSslError(page, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());

        // A load error shows the bundled error page and ends the flow with the WebView error code,
        // as a string, in error_code.
        client.onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "https://resident.uidai.gov.in/offline-kyc");
        assertEquals("file:///android_asset/error.html", lastScript(activity));
        assertEquals("-2", result(activity, 400).getString("error_code"));
    }

    @Test
    public void numberFeedbackAndLengthLimitsFollowTheStep() {
        XmlAssistModeActivity activity = start(new Intent());
        pageFinished(activity);
        EditText input = input(activity);
        int green = activity.getColor(R.color.zoopGreen);
        int red = activity.getColor(R.color.zoopRed);
        int black = activity.getColor(R.color.zoopBlack);
        input.setText(AADHAAR);
        assertEquals(green, input.getCurrentTextColor());
        input.setText(VID);
        assertEquals(green, input.getCurrentTextColor());
        input.setText("234123412345");
        assertEquals(red, input.getCurrentTextColor());
        assertEquals("Invalid Aadhaar Number", input.getError().toString());
        input.setText("2341234123412342");
        assertEquals("Invalid VID", input.getError().toString());
        input.setText("2341");
        assertEquals(black, input.getCurrentTextColor());
        assertEquals(null, input.getError());

        XmlAssistModeActivity shareCode = atShareCode(new Intent());
        input(shareCode).setText("1234");
        assertEquals(green, input(shareCode).getCurrentTextColor());
        // The length filter cuts a fifth character to four. After the share code is submitted, the
        // OTP step allows six, so seven digits are cut to six.
        input(shareCode).setText("12345");
        assertEquals("1234", input(shareCode).getText().toString());
        submit(shareCode, "1234");
        input(shareCode).setText("1234567");
        assertEquals("123456", input(shareCode).getText().toString());
        assertEquals(green, input(shareCode).getCurrentTextColor());
    }

    @Test
    public void vidGivenByTheAppIsKeptWholeInUid1() {
        // A 16-digit VID from the app is written into uid1 whole, in a single script.
        XmlAssistModeActivity activity = start(new Intent().putExtra("zoop_uid_number", VID));
        pageFinished(activity);
        assertEquals("javascript:window(document.getElementById('uid1').value =\"" + VID + "\");", lastScript(activity));
    }

    @Test
    public void shareCodePrefillTakesAnOtpMessageBackToTheShareCode() {
        // With prefill on, the OTP-sent message after the share code takes the card back to the
        // share-code step. Without prefill the card stays on the OTP step.
        XmlAssistModeActivity activity = atShareCode(new Intent().putExtra("isShareCodePrefill", true));
        submit(activity, "1234");
        bridge(activity).handleUidaiWebError(OTP_SENT);
        assertEquals(activity.getString(R.string.share_code_hint), input(activity).getHint().toString());

        XmlAssistModeActivity plain = atShareCode(new Intent());
        submit(plain, "1234");
        bridge(plain).handleUidaiWebError(OTP_SENT);
        assertEquals(activity.getString(R.string.otp_hint), input(plain).getHint().toString());
    }
}
