/*
 * Walks the user through the portal's offline e-KYC page in a WebView: a card collects the Aadhaar
 * number or VID, the captcha, a 4-digit share code and a 6-digit OTP in turn, and submitData
 * writes each into the page's form with javascript: URLs. zoopAssistiveModeState picks the card's
 * input and moves from UID_VIEW to CAPTCHA_VIEW, SHARE_CODE_VIEW and OTP_VIEW as input is accepted
 * or the page's alert text reports an OTP. The page answers through WebAppInterface, and
 * shouldInterceptRequest, guided by post_counter, turns the OTP POST into a zip download. A worker
 * thread re-posts the form and saves the zip, and onXmlDownloadFinished uploads it to the gateway.
 */
package sdk.zoop.one.offline_aadhaar.zoopFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.sentry.Sentry;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultContainer;
import sdk.zoop.one.offline_aadhaar.zoopController.ApiResultController;
import sdk.zoop.one.offline_aadhaar.zoopController.XmlEventListener;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopAssitiveModeState;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopCameraUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopStringUtils;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopUidValidator;
import sdk.zoop.one.offline_aadhaar.zoopUtils.ZoopValidationUtils;

/**
 * Implements XmlEventListener itself, so onAttach points xmlEventListener at this instance and
 * download-finished and OTP-sent events loop back here; as ApiResultContainer it receives the
 * gateway's reply to the upload started in onXmlDownloadFinished.
 */
public class XmlAssistModeFragment extends Fragment implements XmlEventListener, ApiResultContainer {

    /**
     * Static, so shared by every instance in the process. gotp and gzipcode mirror the last OTP
     * and share code the page's script handed to the bridge; gUid holds the Aadhaar number or VID
     * last set by onCreate, submitData or the getUID bridge call.
     */
    public static String gotp = "";
    public static String gzipcode = "";
    /**
     * Counts form POSTs seen in shouldInterceptRequest. onCreate resets it to 0 and onRequestOTP
     * sets it to 1 once the OTP is sent; a POST arriving while it is 1 is answered with the empty
     * zip, any other POST increments it, and a value above 1 after that reports ZOOP_008.
     */
    public static int post_counter = 0;
    public static String gUid = "";
    /**
     * Set to true on the UI thread once downloadZip sees a positive declared length or a positive
     * count of written bytes.
     */
    public boolean isXmlFileDownloaded = false;
    /**
     * The host activity, cast in onAttach; error JSON and the face-match hand-off go through it.
     */
    DownloadXmlListener downloadXmlListener;
    XmlEventListener xmlEventListener;
    SwipeRefreshLayout swipe;
    ProgressBar progressBar;
    /**
     * Holds the literal text "null" until onDownloadStart stores the real MIME type.
     */
    String downloadMimeType = "null";
    /**
     * Base name for the saved file: onCreate appends the transaction id, onDownloadStart and
     * downloadZip replace it with the name guessed from the download, and the intercepted POST
     * response names it in its Content-Disposition header.
     */
    String fileName = "offlineaadhaar";
    private String qtTransactionId;
    private String qtEnvironment;
    private String qtRegisteredEmail;
    private String qtRegisteredMobile;
    /**
     * Aadhaar number or VID from the arguments or the input box; onPageFinished writes it into the
     * page when gUid is not exactly 12 characters.
     */
    private String qtUid = "";
    private WebView uidaiWebView;
    private LinearLayout llWebViewLoader;
    private LinearLayout lltimerOverLay;
    private TextView tvLoadingMsg;
    private ProgressBar overlayProgressBar;
    /**
     * Read only in handleUidaiWebError: when true, an OTP-sent message while in OTP_VIEW starts
     * the share-code step again.
     */
    private boolean isShareCodePrefill = false;

    private LinearLayout llInputView;
    private LinearLayout llOnTimerFinish;
    private LinearLayout llInputView1;
    private EditText etInputText;
    private Button ivSubmitText;
    private TextView tvTimer;
    /**
     * Five-minute countdown started by onShareCodeView; onDestroy cancels it so its tick and
     * finish callbacks stop touching the views.
     */
    private CountDownTimer otpTimer;
    private TextView tvTimerInstr;
    private TextView tvRetry;
    private TextView tvCancel;
    private TextView tvInstructions;
    /**
     * One of the ZoopAssitiveModeState request strings, compared mostly with equalsIgnoreCase. It
     * decides which input the card shows, how onEditTextChangeEvent and submitData treat the text,
     * and what onPageFinished, shouldInterceptRequest and handleUidaiWebError do; submitData
     * writes it on the UI thread and onRequestOTP on the bridge thread.
     */
    private String zoopAssistiveModeState;
    private CardView cvAssitiveModeView;

    WebView uidStepWebView;
    /**
     * A second WebView used only to show the captcha image from the portal; it sits beside
     * etInputText inside llInputView.
     */
    WebView captchaImage;

    private static final String CAPTCHA_MATCHING = "captcha";
    private static final String URL_FORM = "http://web-form.example";

    public XmlAssistModeFragment() {

    }

    /**
     * The keys must match those read in onCreate.
     */
    public static XmlAssistModeFragment newInstance(String qtTransactionId, String qtEnvironment,
                                                    String qtRegisteredEmail, String qtRegisteredMobile, String qtUid, boolean isShareCodePrefill) {
        // Arguments travel in a Bundle so the framework can rebuild the fragment with them through
        // the empty public constructor above.
        XmlAssistModeFragment fragment = new XmlAssistModeFragment();
        Bundle args = new Bundle();
        args.putString("zoop_transaction_id", qtTransactionId);
        args.putString("zoop_env", qtEnvironment);
        args.putString("zoop_registered_email", qtRegisteredEmail);
        args.putString("zoop_registered_phone", qtRegisteredMobile);
        args.putString("zoop_uid_number", qtUid);
        args.putBoolean("isShareCodePrefill", isShareCodePrefill);
        fragment.setArguments(args);
        return fragment;
    }

    /*    Clearing all cookies      */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        // API 22 and later remove cookies through CookieManager and flush the store; older
        // releases need CookieSyncManager started around the removal and synced afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("QT_SDK_LOGS: ", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("QT_SDK_LOGS: ", "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Accepts only a 12-digit number or a 16-digit VID that also passes
     * ZoopUidValidator.validateVerhoeff. Example: a 13-digit string matches neither pattern and
     * returns false without reaching the checksum; a 12-digit string goes on to the checksum.
     */
    public static boolean validateAadhaarAndVid(String aadharNumber) {

        // 12 digits for an Aadhaar number, 16 digits for a VID
        Pattern aadharPattern = Pattern.compile("\\d{12}");
        Pattern vidPattern = Pattern.compile("\\d{16}");

        boolean isValidAadhar = aadharPattern.matcher(aadharNumber).matches();
        boolean isValidVID = vidPattern.matcher(aadharNumber).matches();

        if (!isValidAadhar && !isValidVID) {
            return false;
        }

        return ZoopUidValidator.validateVerhoeff(aadharNumber);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View uidaiView = inflater.inflate(R.layout.fragment_zoop_webview_v2, container, false);

        // Views must be bound first, because redirectToUidai installs clients whose callbacks use
        // llWebViewLoader, etInputText and the other fields set here.
        initialiseUidaiView(uidaiView);
        redirectToUidai();
        return uidaiView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected here; newInstance is what sets them, and the later steps read
        // zoopAssistiveModeState set below.
        if (getArguments() != null) {
            qtTransactionId = getArguments().getString("zoop_transaction_id");
            qtEnvironment = getArguments().getString("zoop_env");
            qtRegisteredEmail = getArguments().getString("zoop_registered_email");
            qtRegisteredMobile = getArguments().getString("zoop_registered_phone");
            qtUid = getArguments().getString("zoop_uid_number");
            isShareCodePrefill = getArguments().getBoolean("isShareCodePrefill");
            // A prefilled number skips the UID step and the flow opens at the captcha; otherwise
            // it asks for the number first and gUid is cleared.
            if (ZoopStringUtils.isNotNullOrEmpty(qtUid)) {
                gUid = qtUid;
                zoopAssistiveModeState = ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest();
            } else {
                gUid = "";
                zoopAssistiveModeState = ZoopAssitiveModeState.UID_VIEW.getRequest();
            }
        }
        Log.i("QT_SDK_LOGS: ", qtTransactionId + " " + qtRegisteredEmail + " " + qtEnvironment);

        // Gives each transaction its own default file name, e.g. transaction id abc gives
        // offlineaadhaarabc.
        if (qtTransactionId != null) {
            fileName = "offlineaadhaar" + qtTransactionId;
        }
        // post_counter is static, so a value left by an earlier instance is cleared before this
        // flow's first POST.
        post_counter = 0;
    }

    /**
     * Binds views, hides the input card and timer views until the page and the flow call for them,
     * and wires the text watcher and the three buttons.
     */
    public void initialiseUidaiView(View uidaiView) {
        uidaiWebView = uidaiView.findViewById(R.id.wvUidaiOfflineKyc);
        llWebViewLoader = uidaiView.findViewById(R.id.llWebViewLoader);
        progressBar = uidaiView.findViewById(R.id.awv_progressBar);
        swipe = uidaiView.findViewById(R.id.swipe);
        tvLoadingMsg = uidaiView.findViewById(R.id.tvWebviewLoadingMsg);
        tvInstructions = uidaiView.findViewById(R.id.tvInstructions);
        captchaImage = uidaiView.findViewById(R.id.captchaImage);

        progressBar.setMax(100);
        progressBar.setProgress(1);

        cvAssitiveModeView = uidaiView.findViewById(R.id.assistiveCardView);
        // Hidden until onPageFinished or onShareCodeView decides which input to show.
        cvAssitiveModeView.setVisibility(View.GONE);
        cvAssitiveModeView.setBackgroundResource(R.drawable.card_view_radius);
        llInputView = uidaiView.findViewById(R.id.llInputView);
        etInputText = uidaiView.findViewById(R.id.etInputData);
        ivSubmitText = uidaiView.findViewById(R.id.ivSubmitData);
        tvTimer = uidaiView.findViewById(R.id.tvTimer);
        tvTimerInstr = uidaiView.findViewById(R.id.tvTimerInstruction);
        llOnTimerFinish = uidaiView.findViewById(R.id.llTimerFinish);
        tvRetry = uidaiView.findViewById(R.id.tvRetry);
        tvCancel = uidaiView.findViewById(R.id.tvCancel);
        // Timer views stay hidden until onShareCodeView starts the countdown.
        tvTimer.setVisibility(View.GONE);
        tvTimerInstr.setVisibility(View.GONE);
        tvTimerInstr.setText(getString(R.string.zoopTimerInstr));
        llOnTimerFinish.setVisibility(View.GONE);

        /*   Loading Overlay   */
        lltimerOverLay = uidaiView.findViewById(R.id.llTimerOverlay);

        overlayProgressBar = uidaiView.findViewById(R.id.overlayProgressBar);
        overlayProgressBar.setVisibility(View.GONE);

        etInputText.setPadding(10, 0, 0, 20);

        // Re-checks the text on every edit so colour and error message follow the current step's
        // length rules.
        etInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                onEditTextChangeEvent(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        ivSubmitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitData();
            }
        });

        // Retry and Cancel sit in llOnTimerFinish, shown only after the countdown ends; both end
        // the flow through onOTPTimesUp, only with different error codes.
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("QT_SDK_LOGS: ", "Retrying on otp timeout");
                onOTPTimesUp("OTP_RETRY");
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("QT_SDK_LOGS: ", "cancelling on otp timeout");
                onOTPTimesUp("OTP_CANCEL");
            }
        });

        swipe = uidaiView.findViewById(R.id.swipe);
    }

    /**
     * Replaces every existing filter on etInputText with a single length cap, so the latest call
     * decides the limit.
     */
    private void setMaxLimitEditText(int maxLength) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        etInputText.setFilters(FilterArray);
    }

    /**
     * Shows the loader and reports the time-out to the host: OTP_CANCEL, in any letter case, gives
     * ZOOP_024; any other event, such as OTP_RETRY, gives ZOOP_026.
     */
    public void onOTPTimesUp(String timesupEvent) {
        llWebViewLoader.setVisibility(View.VISIBLE);
        JSONObject otpTimeFinishJson = new JSONObject();
        try {
            if (timesupEvent.equalsIgnoreCase("OTP_CANCEL")) {
                otpTimeFinishJson.put("error_code", "ZOOP_024");
                otpTimeFinishJson.put("sdk_response", "gateway terminated by user.");
            } else {
                otpTimeFinishJson.put("error_code", "ZOOP_026");
                otpTimeFinishJson.put("sdk_response", "OTP wait time finished");
            }
        } catch (JSONException e) {
            // If building the JSON fails, the activity is finished with a 400 result carrying the
            // exception text.
            Log.e("QT_SDK_LOGS: ", e.getLocalizedMessage());
            qtSendResponseToUser(e.getLocalizedMessage(), 400);
        }

        downloadXmlListener.onDownloadError(otpTimeFinishJson.toString());
    }

    /**
     * Colours etInputText by the current step: red with an error above the step's limit, green at
     * a complete valid length, black otherwise. The lengths are 12 or 16 for UID, 5 for captcha, 4
     * for share code and 6 for OTP.
     */
    public void onEditTextChangeEvent(CharSequence charSequence) {
        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            int maxLength = 12;
            int maxLengthVID = 16;
            // Example: 17 digits is past the VID length and turns red. 12 or 16 digits run the
            // full check, and failing ones show Invalid Aadhaar Number or Invalid VID by length.
            // 13 to 15 digits fall to the last branch and clear the error, since they may still
            // grow into a VID.
            if (charSequence.toString().length() > maxLengthVID) {
                etInputText.setError("Aadhaar Number cannot be more than 12 digits");
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (charSequence.toString().length() == maxLength || charSequence.toString().length() == maxLengthVID) {
                if (validateAadhaarAndVid(charSequence.toString())) {
                    etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
                } else {
                    etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
                    if (charSequence.toString().length() == maxLength) {
                        etInputText.setError("Invalid Aadhaar Number");
                    } else if (charSequence.toString().length() == maxLengthVID) {
                        etInputText.setError("Invalid VID");
                    }
                }

            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            int maxLength = 5;

            if (charSequence.toString().length() > maxLength) {
                etInputText.setError("Captcha cannot be more than 5 characters");
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (charSequence.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
            int maxLength = 4;

            if (charSequence.toString().length() > maxLength) {
                etInputText.setError("Share Code cannot be more than 4 digits");
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (charSequence.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
            int maxLength = 6;
            if (charSequence.toString().length() > maxLength) {
                etInputText.setError("OTP cannot be more than 6 digits");
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopRed));
            } else if (charSequence.toString().length() == maxLength) {
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopGreen));
            } else {
                etInputText.setError(null);
                etInputText.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.zoopBlack));
            }
        }
    }

    /*   Call necessary method for input value of respective input fragment - uid/captcha/sharecode/otp   */
    private void submitData() {
        // Each branch checks the length for the current step; on success it writes the value into
        // the page, and for UID and share code it also moves the state and resets the input box
        // for the next step. A failed check only sets an error on etInputText.
        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            qtUid = etInputText.getText().toString();

            //checking is uid is of 12 or 16 digits and passes the Verhoeff check
            if (ZoopStringUtils.isNotNullOrEmpty(qtUid) && (qtUid.length() == 12 || qtUid.length() == 16) && validateAadhaarAndVid(qtUid)) {
                Log.i("QT_SDK_LOGS: ", " qtuid");
                // Fills the page's uid1 field only; the page is submitted later, when the captcha
                // step clicks its button.
                uidaiWebView.loadUrl("javascript:window(document.getElementById('uid1').value =\"" + qtUid + "\");");
                gUid = qtUid;

                // From here the box takes the 5-character captcha: plain text input, limit 5, and
                // a fresh image loaded into captchaImage.
                zoopAssistiveModeState = ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest();
                etInputText.getText().clear();
                etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.security_code_hint));
                setMaxLimitEditText(5);
                tvInstructions.setText(getResources().getString(R.string.enter_captcha_instruction));
                captchaImage.loadUrl("https://resident.uidai.gov.in/CaptchaSecurityImages.php?width=100&height=40&characters=5");
                captchaImage.setVisibility(View.VISIBLE);

                // Input and image share llInputView by weight, 0.7 and 0.27 out of a sum of 1.0,
                // so the box takes most of the row and the image sits at its end.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                params.weight = 0.7f;
                etInputText.setLayoutParams(params);
                etInputText.setPadding(10, 0, 0, 20);

                LinearLayout.LayoutParams captchaParams = (LinearLayout.LayoutParams) captchaImage.getLayoutParams();
                captchaParams.weight = 0.27f;
                captchaImage.setLayoutParams(captchaParams);
                llInputView.setWeightSum(1.0f);

                etInputText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                Log.i("QT_SDK_LOGS: ", " qtuid");
                // Example: 11 digits, or 12 digits failing the checksum, show Invalid Aadhaar
                // number; 14 digits, or 16 failing, show Invalid VID.
                if (qtUid.length() <= 12) {
                    etInputText.setError("Invalid Aadhaar number");
                } else {
                    etInputText.setError("Invalid VID");
                }
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            String securityCode = etInputText.getText().toString();
            // The state stays at CAPTCHA_VIEW here: the move to the share-code step only happens
            // when handleUidaiWebError sees the portal's OTP-sent message.
            if (ZoopStringUtils.isNotNullOrEmpty(securityCode) && (securityCode.length() == 5)) {
                Log.i("QT_SDK_LOGS: ", " captcha: " + securityCode);
                Log.i("QT_SDK_LOGS: ", " mode00: " + zoopAssistiveModeState);
                // The input row is hidden while the portal answers; onShareCodeView shows it
                // again.
                llInputView.setVisibility(View.GONE);
                hideKeyboard();

                // Both scripts are queued on the same WebView in order, so the field is filled
                // before the button is clicked; the click starts the form POST that
                // shouldInterceptRequest sees.
                uidaiWebView.loadUrl("javascript:window(document.getElementById('security_code').value =\"" + securityCode + "\");");
                uidaiWebView.loadUrl("javascript:window(document.getElementById('smt_btn').click());");

                llWebViewLoader.setVisibility(View.VISIBLE);
                // Prepares the box for the 4-digit share code ahead of time: limit 4, full-width
                // input, captcha image hidden.
                setMaxLimitEditText(4);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                params.weight = 1.0f;
                tvTimerInstr.setText(getString(R.string.zoopTimerInstrShare));
                etInputText.setLayoutParams(params);
                etInputText.setPadding(10, 0, 0, 25);
                llInputView.setWeightSum(1.0f);

                captchaImage.setVisibility(View.GONE);
            } else {
                Log.i("QT_SDK_LOGS: ", " captcha: " + securityCode);
                etInputText.setError("Invalid Captcha");
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
            String shareCode = etInputText.getText().toString();
            // The input type is switched before the check, so the box is numeric even when the
            // entered code is rejected.
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (ZoopStringUtils.isNotNullOrEmpty(shareCode) && (shareCode.length() == 4)) {
                Log.i("QT_SDK_LOGS: ", " share code entered");
                Log.i("QT_SDK_LOGS: ", " mode00: " + zoopAssistiveModeState);

                // Only fills the page's zipcode field; nothing is submitted yet. The download
                // listener later reads this value back out of the page.
                uidaiWebView.loadUrl("javascript:window(document.getElementsByName('zipcode')[0].value =\"" + shareCode + "\");");

                etInputText.getText().clear();
                ivSubmitText.setText("Submit");
                // The OTP step follows at once, so share code and OTP both sit in the page's form
                // before a single submit.
                zoopAssistiveModeState = ZoopAssitiveModeState.OTP_VIEW.getRequest();
                etInputText.setPadding(10, 0, 0, 25);
                setMaxLimitEditText(6);
                tvTimerInstr.setText(getString(R.string.zoopTimerInstr));

                etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.otp_hint));
                tvInstructions.setText(getResources().getString(R.string.enter_otp_code_instruction));
                etInputText.requestFocus();

            } else {
                Log.e("QT_SDK_LOGS: ", " share code err: length " + shareCode.length());
                etInputText.setError("Invalid 4 digit share code");
            }
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
            // The OTP goes into the page's totp field and the page's submit button is clicked;
            // with post_counter at 1 that POST is the one shouldInterceptRequest answers with the
            // empty zip.
            String otp = etInputText.getText().toString();
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (ZoopStringUtils.isNotNullOrEmpty(otp) && (otp.length() == 6)) {
                Log.i("QT_SDK_LOGS: ", " otp entered");

                etInputText.clearFocus();
                etInputText.setVisibility(View.GONE);
                hideKeyboard();

                // The loader check runs before and after the scripts; both checks only turn the
                // loader on, never off.
                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i("QT_SDK_LOGS: ", "loader 0: " + llWebViewLoader.getVisibility());
                }

                uidaiWebView.loadUrl("javascript:window(document.getElementsByName('totp')[0].value =\"" + otp + "\");");
                // The submit button is located by its exact class list at index 0; the click only
                // happens if the page has an element carrying all of those classes.
                uidaiWebView.loadUrl("javascript:window(document.getElementsByClassName('smt-totp btn btn-primary ripple r-width-300 m-5 button-icon')[0].click());");

                llInputView.setVisibility(View.GONE);
                tvTimer.setVisibility(View.GONE);
                tvTimerInstr.setVisibility(View.GONE);
                overlayProgressBar.setVisibility(View.VISIBLE);

                Log.i("QT_SDK_LOGS: ", " mode02: " + zoopAssistiveModeState);
                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i("QT_SDK_LOGS: ", "loader 1: " + llWebViewLoader.getVisibility());
                }

            } else {
                Log.e("QT_SDK_LOGS: ", " otp err: length " + otp.length());
                etInputText.setError("Invalid otp");
            }
        }
    }

    /**
     * Loads the portal page in uidaiWebView after clearing its cache and history, enables
     * JavaScript and DOM storage, exposes WebAppInterface to page scripts as Android, and installs
     * the download listener and WebViewClient that drive the rest of the flow.
     */
    private void redirectToUidai() {
        String url = "https://resident.uidai.gov.in/offline-kyc";
        uidaiWebView.clearCache(true);
        uidaiWebView.clearHistory();
        uidaiWebView.loadUrl(url);
        uidaiWebView.getSettings().setJavaScriptEnabled(true);
        uidaiWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        uidaiWebView.getSettings().setDomStorageEnabled(true);
        uidaiWebView.getSettings().setUseWideViewPort(true);
        uidaiWebView.getSettings().setLoadWithOverviewMode(true);
        // The same wai instance is captured by the download listener, whose worker thread reads
        // its otp and zipcode fields.
        WebAppInterface wai = new WebAppInterface(getActivity());
        uidaiWebView.addJavascriptInterface(wai, "Android");

        // Called when the WebView meets a response it hands off as a download; in this flow that
        // follows the empty zip attachment returned by shouldInterceptRequest.
        uidaiWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                llWebViewLoader.setVisibility(View.VISIBLE);

                // Quotes are stripped from the guessed name so it can serve as a file name;
                // downloadZip guesses it again the same way.
                fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                fileName = fileName.replaceAll("\"", "");

                downloadMimeType = mimeType;
                // The real request goes to the same page the user filled in, not to the download
                // URL the WebView reported.
                final String uri = "https://resident.uidai.gov.in/offline-kyc";
                // Each script hands one form field to the bridge. processOTPHTML and
                // processZipCodeHTML store the values on wai, and the worker thread reads them
                // when it calls downloadZip, after its 5000 ms pause.
                String otpJS = "javascript:var x = document.getElementsByName('totp')[0].value; Android.processOTPHTML(x);";
                String zipcodeJS = "javascript:var x = document.getElementsByName('zipcode')[0].value; Android.processZipCodeHTML(x);";
                uidaiWebView.loadUrl(otpJS);
                uidaiWebView.loadUrl(zipcodeJS);

                Log.d("QT_SDK_LOGS: ", "downloadlistener0: " + userAgent +" "+ mimeType+" "+ contentLength +" "+ contentDisposition+" " + url);

                Log.d("QT_SDK_LOGS: ", "Downloading file =========== " + fileName);

                // Network and file I/O must stay off the UI thread, so the wait and downloadZip
                // run on a plain Thread.
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        System.out.println("Thread Running");
                        // Pauses the worker, not the UI thread, for 5000 ms. It only gets the otp
                        // and zipcode the bridge has stored by the time it reads them.
                        try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace(); Log.e("QT_SDK_LOGS: ", "downloadListener err: " + e.getLocalizedMessage());};
                        downloadZip(uri, userAgent, contentDisposition, mimeType, wai.otp, wai.zipcode);
                        // Back on the UI thread, since loadUrl must be called there; this passes
                        // the page's current alert text to handleUidaiWebError.
                        uidaiWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                uidaiWebView.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                            }
                        });
                    }

                };

                thread.start();

            }
        });


        uidaiWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Any new page load shows the loader; onPageFinished decides whether to hide it
                // again.
                if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i("QT_SDK_LOGS: ", "loader 2: " + llWebViewLoader.getVisibility());
                }
            }

            // Older error callback signature, with no @Override here: swaps in the bundled error
            // page and reports the error code and description to the host.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                uidaiWebView.loadUrl("file:///android_asset/error.html");
                Log.i("QT_SDK_LOGS: ", "received webview error: " + errorCode + "; " + description);
                downloadXmlListener.onDownloadError("{\"error_code\":\"" + errorCode + "\",\n\"sdk_response\":\"function error; " + description + "\"}");
            }

            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the swipe spinner, then re-fills uid1 on every finished load, so a
                // reloaded form gets the number back without the user typing it again.
                swipe.setRefreshing(false);
                Log.d("QT_SDK_LOGS: ", "guid, qtuid");
                // gUid is used only when it has exactly 12 characters; otherwise qtUid is written
                // instead. The value is quoted, so a 16-digit VID stays whole.
                if (ZoopStringUtils.isNotNullOrEmpty(gUid) && (gUid.length() == 12)) {
                    Log.i("QT_SDK_LOGS: ", " guid");
                    view.loadUrl("javascript:window(document.getElementById('uid1').value =\"" + gUid + "\");");
                } else {
                    Log.i("QT_SDK_LOGS: ", " qtuid");
                    view.loadUrl("javascript:window(document.getElementById('uid1').value =\"" + qtUid + "\");");
                }
                (Objects.requireNonNull(getActivity())).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvLoadingMsg.setVisibility(View.GONE);
                        Log.i("QT_SDK_LOGS: ", " mode0: " + zoopAssistiveModeState);
                        // In OTP_VIEW the loader stays on, because the page is then working
                        // towards the download rather than waiting for input.
                        if (!zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest()))
                        {
                            llWebViewLoader.setVisibility(View.GONE);
                            Log.i("QT_SDK_LOGS: ", " mode1: " + zoopAssistiveModeState);
                        }

                        // UID and captcha steps show the card, focus the box and call
                        // invalidCaptcha, which sets hint, limit, input type and layout for the
                        // current state; in the captcha state it also loads a fresh captcha image.
                        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
                            uidStepWebView = view;
                            Log.i("QT_SDK_LOGS: ", " mode2: " + zoopAssistiveModeState);
                            cvAssitiveModeView.setVisibility(View.VISIBLE);
                            llInputView.setVisibility(View.VISIBLE);
                            etInputText.setVisibility(View.VISIBLE);
                            etInputText.requestFocus();
                            ivSubmitText.setVisibility(View.VISIBLE);
                            invalidCaptcha();
                            showKeyboard();
                        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                            cvAssitiveModeView.setVisibility(View.VISIBLE);
                            llInputView.setVisibility(View.VISIBLE);
                            etInputText.setVisibility(View.VISIBLE);
                            etInputText.requestFocus();
                            ivSubmitText.setVisibility(View.VISIBLE);
                            invalidCaptcha();
                            showKeyboard();

                        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
                            // The share-code state only resets the layout to a full-width box; the
                            // box itself is shown by onShareCodeView.
                            captchaImage.setVisibility(View.GONE);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                            params.weight = 1.0f;
                            etInputText.setLayoutParams(params);
                           llInputView.setWeightSum(1.0f);
                            Log.i("QT_SDK_LOGS: ", " mode3: " + zoopAssistiveModeState);

                        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                            // After the OTP is in, the input row is hidden and the loader kept on
                            // until the download finishes or an error arrives.
                            captchaImage.setVisibility(View.GONE);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
                            params.weight = 1.0f;
                            etInputText.setLayoutParams(params);
                            llInputView.setVisibility(View.GONE);
                            hideKeyboard();
                            Log.i("QT_SDK_LOGS: ", " mode4: " + zoopAssistiveModeState);

                            if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 2: " + llWebViewLoader.getVisibility());
                            }
                        }
                    }
                });
            }

            // Newer error callback: logs the error and warns the user with a toast, but reports
            // nothing to the host. getErrorCode and getDescription exist only from API 23, hence
            // the version check.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    Log.e("QT_SDK_LOGS: ", "received webview error: " + request.getMethod() + "; " + error.getErrorCode() + "; " + error.getDescription().toString());
                } else {
                    Log.e("QT_SDK_LOGS: ", "received webview error: " + request.getMethod() + "; " + error.toString());
                }

                if (getActivity() != null) Toast.makeText(getActivity(), "Your Internet Connection May not be active Or " + error, Toast.LENGTH_LONG).show();
            }

            // Returning true tells the WebView the URL is handled here, so it does not load it;
            // this method loads nothing in its place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("QT_SDK_LOGS: ", "listener  overide url ");
                return true;
            }

            // Cancels the load on any SSL error, so a page with a certificate problem is not
            // shown.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }


            // Called on a WebView background thread for each request, so view work and loadUrl
            // calls are posted to the UI thread.
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
                // While in the captcha step, each request makes the page report its alert text,
                // which is how the OTP-sent message or the captcha error reaches
                // handleUidaiWebError.
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    uidaiWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("QT_SDK_LOGS: ", " mode000: " + zoopAssistiveModeState);
                            view.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                        }
                    });
                }

                // A POST means a form was submitted: the input row is hidden and the loader shown,
                // then the page's alert text and uid1 value are sent to the bridge.
                if ("POST".equals(request.getMethod())) {

                    (Objects.requireNonNull(getActivity())).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            llInputView.setVisibility(View.GONE);
                            etInputText.setVisibility(View.GONE);
                            etInputText.clearFocus();
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                hideKeyboard();
                                Log.i("QT_SDK_LOGS: ", " mode5: " + zoopAssistiveModeState);
                            }

                            if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 3: " + llWebViewLoader.getVisibility());
                            }
                        }
                    });
                    uidaiWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("QT_SDK_LOGS: ", "4");
                            if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 4: " + llWebViewLoader.getVisibility());
                            }

                            Log.i("QT_SDK_LOGS: ", " mode001: " + zoopAssistiveModeState);
                            view.loadUrl("javascript:window.Android.handleUidaiWebError(document.getElementsByClassName('alert-message')[0].innerText);");
                            // getUID stores the uid1 value in gUid, so a number entered straight
                            // into the page is picked up too.
                            view.loadUrl("javascript:window.Android.getUID(document.getElementById('uid1').value);");
                        }
                    });

                    Log.i("QT_SDK_LOGS: ", "downloadListener data0: " + post_counter);

                    // post_counter is 1 only after onRequestOTP, so this POST is the OTP submit:
                    // it never reaches the network and is answered with an empty zip body and an
                    // attachment header, leaving the real fetch to the download listener.
                    if (post_counter == 1) {
                        try {
                            Log.i("QT_SDK_LOGS: ", " mode6: " + zoopAssistiveModeState);
                            if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 5: " + llWebViewLoader.getVisibility());
                            }
                            Map<String, String> resp_headers = new HashMap<String, String>();
                            // Example: fileName offlineaadhaarabc gives the header value
                            // attachment; filename=offlineaadhaarabc.
                            resp_headers.put("Content-Disposition", "attachment; filename=" + fileName);
                            InputStream EMPTY = new ByteArrayInputStream("".getBytes());

                            return new WebResourceResponse("application/zip", "Binary", 200,
                                    "HTTP OK", resp_headers, EMPTY);
                        } catch (Exception e) {
                            Log.e("QT_SDK_LOGS: ", "function error: " + e.getMessage());
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_007\",\n\"sdk_response\":\"function error; " + e.getMessage() + "\"}");
                            return super.shouldInterceptRequest(view, request);
                        }
                    } else {
                        // Any other POST, such as the captcha submit while the counter is 0, bumps
                        // the counter and goes to the network unchanged. Example: 0 becomes 1 on
                        // the captcha submit; another POST before the OTP step makes it 2 and
                        // reports ZOOP_008.
                        post_counter++;
                        try {

                            (Objects.requireNonNull(getActivity())).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                                        llWebViewLoader.setVisibility(View.VISIBLE);
                                    }
                                    // Read when the UI thread runs this block, not when the POST
                                    // arrived; a value of 1 from the first POST reports nothing.
                                    if (post_counter > 1) {
                                        downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_008\",\n\"sdk_response\":\"Download KYC xml failed\"}");
                                    }

                                }
                            });
                        } catch (Exception e) {
                            Log.e("QT_SDK_LOGS: ", "function error: " + e.getMessage());
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_007\",\n\"sdk_response\":\"function error; " + e.getMessage() + "\"}");
                        }
                        return super.shouldInterceptRequest(view, request);
                    }
                } else
                    return super.shouldInterceptRequest(view, request);
            }
        });
    }

    /**
     * Sets hint, length limit, input type, instruction and row weights for the current state,
     * matching what submitData sets when it moves to that state. In the captcha state it also
     * reloads captchaImage, so each page load shows a new image.
     */
    private void invalidCaptcha() {

        if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.UID_VIEW.getRequest())) {
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            captchaImage.setVisibility(View.GONE);
            etInputText.setHint(getResources().getString(R.string.uid_hint));
            setMaxLimitEditText(16);
            tvInstructions.setText(getResources().getString(R.string.aadhar_number_enter_instruction));
            llInputView.setWeightSum(1.0f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 1.0f;
            etInputText.setLayoutParams(params);
            llInputView.setWeightSum(1.0f);
        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
            captchaImage.loadUrl("https://resident.uidai.gov.in/CaptchaSecurityImages.php?width=100&height=40&characters=5");
            captchaImage.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 0.7f;
            etInputText.setLayoutParams(params);
            etInputText.setPadding(10, 0, 0, 20);

            LinearLayout.LayoutParams captchaParams = (LinearLayout.LayoutParams) captchaImage.getLayoutParams();
            captchaParams.weight = 0.27f;
            captchaImage.setLayoutParams(captchaParams);
            llInputView.setWeightSum(1.0f);
            etInputText.setInputType(InputType.TYPE_CLASS_TEXT);
            setMaxLimitEditText(5);
            etInputText.setHint(getResources().getString(R.string.security_code_hint));
            tvInstructions.setText(getResources().getString(R.string.enter_captcha_instruction));

        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            captchaImage.setVisibility(View.GONE);
            etInputText.setHint(getResources().getString(R.string.share_code_hint));
            setMaxLimitEditText(4);
            tvInstructions.setText(getResources().getString(R.string.enter_share_code_instruction));
            llInputView.setWeightSum(1.0f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 1.0f;
            etInputText.setLayoutParams(params);
           llInputView.setWeightSum(1.0f);

        } else if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
            captchaImage.setVisibility(View.GONE);
            etInputText.setHint(getResources().getString(R.string.otp_hint));
            setMaxLimitEditText(6);
            tvInstructions.setText(getResources().getString(R.string.enter_otp_code_instruction));
            llInputView.setWeightSum(1.0f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 1.0f;
            etInputText.setLayoutParams(params);
           llInputView.setWeightSum(1.0f);
        }
    }

    /*  API error response  */
    @Override
    public void onApiErrorResult(JSONObject error) {
        // Passes the error JSON to the caller as a 400 result, which also finishes the activity.
        Log.e("QT_SDK_LOGS: ", error.toString());
        Log.e("QT_SDK_LOGS: ", "errorlevel 1: " + error.toString());
        qtSendResponseToUser(error.toString(), 400);
        llWebViewLoader.setVisibility(View.GONE);
    }

    /*  API success response  */
    @Override
    public void onApiSuccessResult(JSONObject parsedXmlJson) {
        // Example: face_match y, in any case, with status 21 opens face match; status 5 returns
        // the JSON with 200 whatever face_match holds; any other status returns it with 400. A
        // missing key throws JSONException and returns its message with 400.
        Log.d("QT_SDK_LOGS: ", "parsed xml json received");
        try {
            if (parsedXmlJson.getString("face_match").equalsIgnoreCase("Y") &&
                    parsedXmlJson.getInt("transaction_status") == 21) {
                downloadXmlListener.openFmFragment();
            } else if (parsedXmlJson.getInt("transaction_status") == 5) {
                qtSendResponseToUser(parsedXmlJson.toString(), 200);
            } else {
                qtSendResponseToUser(parsedXmlJson.toString(), 400);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            qtSendResponseToUser(e.getLocalizedMessage(), 400);
        }
    }

    @Override
    public void onApiSuccessResult(JSONObject anySuccessResponse, String UID) {
        // This overload only hides the loader.
        llWebViewLoader.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (otpTimer != null) otpTimer.cancel();
    }

    /**
     * Contract the host activity must implement: error JSON, optionally with the current number,
     * and a hand-off to face match.
     */
    public interface DownloadXmlListener {
        void onDownloadError(String errorMessage, String Uid);

        void onDownloadError(String errorMessage);

        void openFmFragment();
    }

    /**
     * Throws a RuntimeException if the activity does not implement DownloadXmlListener;
     * xmlEventListener is then set to this fragment, whose class implements XmlEventListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DownloadXmlListener) {
            downloadXmlListener = (XmlAssistModeFragment.DownloadXmlListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement DownloadXmlListener");
        }
        if (this instanceof XmlEventListener) {
            xmlEventListener = this;
        } else {
            throw new RuntimeException(this.toString() + " must implement XmlEventListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the activity reference once the fragment leaves it.
        super.onDetach();
        downloadXmlListener = null;
    }

    /**
     * Bridge exposed to page scripts as Android. Its methods are called on a WebView background
     * thread rather than the UI thread, so view changes go through runOnUiThread; otp and zipcode
     * are volatile so the download worker sees what the bridge wrote.
     */
    public class WebAppInterface {
        Context mContext;
        volatile String otp = "";
        volatile String zipcode = "";
        String uid = "";

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Stores the page's totp value both on this instance and in the static gotp.
         */
        @JavascriptInterface
        public void processOTPHTML(String formData) {
            Log.i("QT_SDK_LOGS: ", "form data received");
            otp = formData;
            gotp = formData;
        }


        @JavascriptInterface
        public void processZipCodeHTML(String formData) {
            Log.i("QT_SDK_LOGS: ", "form data received");
            zipcode = formData;
            gzipcode = formData;
        }

        @JavascriptInterface
        public void getUID(String uidData) {
            uid = uidData;
            gUid = uidData;
            Log.e("QT_SDK_LOGS: ", "uid data0");
        }


        //handled the web view responses from the uidai to user
        @JavascriptInterface
        public void handleUidaiWebError(String error) {
            // Maps the portal's alert text, matched case-insensitively against fixed messages, to
            // an outcome: known errors become ZOOP_022, ZOOP_020 or ZOOP_021 JSON for the host,
            // the OTP-sent message moves the flow to the share code, and other text is reported as
            // ZOOP_023. The loader is hidden first.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llWebViewLoader.setVisibility(View.GONE);
                }
            });

            if (error.equalsIgnoreCase("Technical issue please try after some time.")) {
                Log.e("QT_SDK_LOGS: ", "wvErr23: " + error);
                JSONObject technicalIssueErr = new JSONObject();
                try {
                    technicalIssueErr.put("error_code", "ZOOP_022");
                    technicalIssueErr.put("sdk_response", error);
                } catch (JSONException e1) {
                    Log.e("QT_SDK_LOGS: ", e1.getLocalizedMessage());
                    qtSendResponseToUser(e1.getLocalizedMessage(), 400);
                }
                downloadXmlListener.onDownloadError(technicalIssueErr.toString());

            } else if (error.equalsIgnoreCase("Aadhaar number does not have mobile number.")) {
                Log.e("QT_SDK_LOGS: ", "wvErr20: " + error);
                JSONObject unlinkedPhoneErr = new JSONObject();
                try {
                    unlinkedPhoneErr.put("error_code", "ZOOP_020");
                    unlinkedPhoneErr.put("sdk_response", error);
                } catch (JSONException e1) {
                    Log.e("QT_SDK_LOGS: ", e1.getLocalizedMessage());
                    qtSendResponseToUser(e1.getLocalizedMessage(), 400);
                }
                downloadXmlListener.onDownloadError(unlinkedPhoneErr.toString());

            } else if (error.equalsIgnoreCase("Invalid UID")) {
                Log.e("QT_SDK_LOGS: ", "wvErr20: " + error);
                Log.e("QT_SDK_LOGS: ", "errorlevel 2: " + error);

                JSONObject invalidUidErr = new JSONObject();

                try {
                    // An invalid number shares code ZOOP_020 with the missing-mobile case; only
                    // sdk_response tells them apart.
                    invalidUidErr.put("error_code", "ZOOP_020");
                    invalidUidErr.put("sdk_response", error);
                } catch (JSONException e2) {
                    Log.e("QT_SDK_LOGS: ", e2.getLocalizedMessage());
                    qtSendResponseToUser(e2.getLocalizedMessage(), 400);
                }

                downloadXmlListener.onDownloadError(invalidUidErr.toString());

            } else if (error.equalsIgnoreCase("Please Enter Valid Captcha")) {
                Log.e("QT_SDK_LOGS: ", "wvErr: " + post_counter + error);
                Log.e("QT_SDK_LOGS: ", "wvErr20: " + error);

                JSONObject inValidCaptchaErr = new JSONObject();

                try {
                    inValidCaptchaErr.put("error_code", "ZOOP_021");
                    inValidCaptchaErr.put("sdk_response", error);
                } catch (JSONException e2) {
                    Log.e("QT_SDK_LOGS: ", e2.getLocalizedMessage());
                    qtSendResponseToUser(e2.getLocalizedMessage(), 400);
                }
                Log.i("QT_SDK_LOGS: ", " mode9: " + zoopAssistiveModeState);
                // A captcha error is only acted on in the captcha step; there the second
                // onDownloadError overload also hands gUid back with the error.
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    (Objects.requireNonNull(getActivity())).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llWebViewLoader.setVisibility(View.VISIBLE);
                            llInputView.setVisibility(View.GONE);
                            etInputText.setVisibility(View.GONE);
                            etInputText.clearFocus();
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                hideKeyboard();
                                Log.i("QT_SDK_LOGS: ", " mode9.1: " + zoopAssistiveModeState);
                            }
                        }
                    });

                    downloadXmlListener.onDownloadError(inValidCaptchaErr.toString(), gUid);
                }

            } else if (error.equalsIgnoreCase("OTP sent to your Registered Mobile number. Check your mobile.")) {
                Log.i("QT_SDK_LOGS: ", "wvOK: " + post_counter);
                Log.i("QT_SDK_LOGS: ", " mode10: " + zoopAssistiveModeState);
                // In the captcha step the OTP-sent message starts the share-code step by calling
                // this fragment's own onRequestOTP on the bridge thread; onShareCodeView moves the
                // view work to the UI thread.
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.CAPTCHA_VIEW.getRequest())) {
                    Log.i("QT_SDK_LOGS: ", " mode11: " + zoopAssistiveModeState);
                    xmlEventListener.onRequestOTP(gUid, 1);
                }
                if (zoopAssistiveModeState.equalsIgnoreCase(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                    // Without isShareCodePrefill, an OTP message in OTP_VIEW only keeps the
                    // loader visible.
                    if(isShareCodePrefill)
                    {
                        xmlEventListener.onRequestOTP(gUid, 1);
                    }
                    else if (llWebViewLoader.getVisibility() == View.GONE || llWebViewLoader.getVisibility() == View.INVISIBLE) {
                        llWebViewLoader.setVisibility(View.VISIBLE);
                        Log.i("QT_SDK_LOGS: ", "loader 12: " + llWebViewLoader.getVisibility());
                    }
                }
            } else {
                // Any alert text not matched above is passed on under ZOOP_023 with the text
                // itself as sdk_response.
                JSONObject errJson = new JSONObject();

                try {
                    errJson.put("error_code", "ZOOP_023");
                    errJson.put("sdk_response", error);
                } catch (JSONException e) {
                    Log.e("QT_SDK_LOGS: ", e.getLocalizedMessage());
                    qtSendResponseToUser(e.getLocalizedMessage(), 400);
                }
                downloadXmlListener.onDownloadError(errJson.toString());

                Log.e("QT_SDK_LOGS: ", "error data1:  " + error);
                Log.i("QT_SDK_LOGS: ", "wvErr1: " + post_counter);

            }
        }

    }


    @Override
    public void onXmlDownloadFinished(String shareCode, String qtEnv) {

        // Called on the UI thread after downloadZip saves the file. Looks up the saved file for
        // this transaction, base64-encodes it and sends it with the share code and registered
        // email and mobile to the gateway; the reply arrives in onApiSuccessResult or
        // onApiErrorResult.
        Log.i("QT_SDK_LOGS: ", " mode8: " + zoopAssistiveModeState);

        // A null file reports ZOOP_010; an empty share code reports ZOOP_009.
        File xmlFile = ZoopValidationUtils.getXmlfile(getActivity(), qtTransactionId);

        if (xmlFile != null) {
            if (ZoopStringUtils.isNotNullOrEmpty(shareCode)) {

                ApiResultController qtResponseHandler = new ApiResultController();

                // The host part comes from qtEnv and the path ends with the transaction id.
                String reqUrl = "https://" + qtEnv + "/gateway/offline-aadhaar/" + qtTransactionId;
                Log.i("QT_SDK_LOGS: ", qtEnv + qtTransactionId);

                Log.d("QT_SDK_LOGS: ", "url: " + reqUrl);

                String encodedFile = ZoopValidationUtils.encodeFileToBase64Binary(xmlFile);

                // Any CR or LF left in the encoded text is removed so the file travels as one
                // unbroken base64 string inside the JSON.
                String base64XmlFile = encodedFile.replace("\n", "").replace("\r", "");

                Log.d("QT_SDK_LOGS: ", "final base64 xml file ready");
                JSONObject reqJson = ZoopValidationUtils.reqJson(base64XmlFile, shareCode, qtRegisteredEmail, qtRegisteredMobile);

                // Passes this fragment as the result container; the 1 and null are passed as they
                // stand.
                qtResponseHandler.getService(getActivity(), this, 1, reqUrl, reqJson, null);
                Log.d("QT_SDK_LOGS: ", "url: " + reqUrl);
                Log.d("QT_SDK_LOGS: ", "reqJson prepared");

                // Keeps the loader visible while the upload is pending.
                if (llWebViewLoader.getVisibility() == View.GONE) {
                    llWebViewLoader.setVisibility(View.VISIBLE);
                    Log.i("QT_SDK_LOGS: ", "loader 21: " + llWebViewLoader.getVisibility());
                }

            } else {
                downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_009\",\n\"sdk_response\":\"Share code is invalid.\"}");
            }
        } else {
            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_010\",\n\"sdk_response\":\"File not found\"}");
        }
    }

    /**
     * Switches the card to share-code entry and starts the five-minute countdown. Everything runs
     * in a runOnUiThread block, since the call arrives from the bridge thread through
     * onRequestOTP.
     */
    private void onShareCodeView() {
        if (getActivity() != null) (getActivity()).runOnUiThread(new Runnable() {
        @Override
        public void run() {
            zoopAssistiveModeState = ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest();
            tvTimer.setVisibility(View.VISIBLE);
            tvTimerInstr.setVisibility(View.VISIBLE);

            if (getActivity() != null) {
                otpTimer = new CountDownTimer(300000, 1000) { // 300000 = 5 minutes to timeout , 1000 = 1 sec interval
                    public void onTick(long millisUntilFinished) {
                        // Formats the minutes and seconds left: 245000 ms gives 245000/60000 = 4
                        // and 245000%60000/1000 = 5, shown as 04:05.
                        tvTimer.setText(checkDigit((int) (millisUntilFinished / 60000)) + ":" + checkDigit((int) (millisUntilFinished % 60000 / 1000)));
                    }

                    // At zero the input and submit button are hidden and llOnTimerFinish appears,
                    // leaving Retry and Cancel as the only way on.
                    public void onFinish() {
                        tvTimer.setText(R.string.zoop_init_timer);
                        tvTimerInstr.setText(R.string.tv_timer_finish);
                        ivSubmitText.setVisibility(View.GONE);

                        etInputText.setVisibility(View.GONE);
                        etInputText.clearFocus();
                        llOnTimerFinish.setVisibility(View.VISIBLE);
                        llInputView.setVisibility(View.GONE);
                        hideKeyboard();
                    }
                }.start();
            }

            cvAssitiveModeView.setVisibility(View.VISIBLE);
           llInputView.setVisibility(View.VISIBLE);
            etInputText.setVisibility(View.VISIBLE);
            etInputText.getText().clear();
            etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);

            // The instruction line is hidden in this step; its text is set anyway.
            tvInstructions.setVisibility(View.GONE);
            tvInstructions.setText(getResources().getString(R.string.enter_share_code_instruction));
            etInputText.setHint(Objects.requireNonNull(getActivity()).getResources().getString(R.string.share_code_hint));

            // Focus and keyboard are requested only when the box is not already focused, since
            // showKeyboard toggles the keyboard rather than forcing it.
            if (!etInputText.hasFocus()) {
                Log.i("QT_SDK_LOGS: ", "focus0: " + etInputText.hasFocus());
                etInputText.requestFocus();
                showKeyboard();
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInputText.getLayoutParams();
            params.weight = 1.0f;
            etInputText.setLayoutParams(params);
           llInputView.setWeightSum(1.0f);

            // The state was set to SHARE_CODE_VIEW at the top of this block, so on this path the
            // limit becomes 4.
            if (zoopAssistiveModeState.equals(ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest())) {
                setMaxLimitEditText(4);
            } else if (zoopAssistiveModeState.equals(ZoopAssitiveModeState.OTP_VIEW.getRequest())) {
                setMaxLimitEditText(6);
            }

            captchaImage.setVisibility(View.GONE);
        }
    });
    }

    @Override
    public void onRequestOTP(String uid, int postCounter) {
        // Called when the portal reports the OTP was sent. Setting post_counter to 1 arms
        // shouldInterceptRequest so the next POST, the OTP submit, is answered with the empty zip.
        post_counter = postCounter;
        Log.d("QT_SDK_LOGS: ", "handleUidaiPageData: " + post_counter);
        zoopAssistiveModeState = ZoopAssitiveModeState.SHARE_CODE_VIEW.getRequest();
        Log.i("QT_SDK_LOGS: ", " mode7: " + zoopAssistiveModeState);
        onShareCodeView();
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public void hideKeyboard() {
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();

            if (view != null) {
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * toggleSoftInput flips the keyboard's state rather than forcing it open.
     */
    public void showKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    /**
     * Pads the timer fields to two digits: 5 gives 05, 12 gives 12.
     */
    public String checkDigit(int number) {
        return (number <= 9) ? ("0" + number) : String.valueOf(number);
    }

    /**
     * Runs on the download worker thread. Re-sends the OTP form to url_str as a POST with the
     * WebView's cookies and user agent, streams the reply into a file under the app's external
     * Downloads folder in a subfolder named by the transaction id, and reports success or failure
     * on the UI thread.
     */
    public void downloadZip(String url_str, String userAgent, String contentDisposition, String mimeType, String otp, final String zipcode)
    {

        try {

            // Without mounted external storage the user gets a toast and the host gets ZOOP_016.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                fileName = URLUtil.guessFileName(url_str, contentDisposition, mimeType);
                fileName = fileName.replaceAll("\"", "");
                File path = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File mFolder = new File(path, qtTransactionId);
                File f = new File(mFolder, fileName);
                // Both grants target this app's own package for the file's content URI from
                // ZoopCameraUtils.
                getActivity().grantUriPermission(getContext().getPackageName(), ZoopCameraUtils.getOutputMediaFileUri(getContext(), f), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().grantUriPermission(getContext().getPackageName(), ZoopCameraUtils.getOutputMediaFileUri(getContext(), f), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // mkdir creates one level only; the parent from getExternalFilesDir must already
                // exist.
                if (!mFolder.exists()) mFolder.mkdir();

                URL url = new URL(url_str);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // Read timeout 10 s, connect timeout 60 s; an expired timeout throws and lands in
                // the catch as ZOOP_017.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(60 * 1000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Reusing the WebView's cookies ties this POST to the same portal session in which
                // the user passed the captcha and OTP.
                String cookies = CookieManager.getInstance().getCookie(url_str);
                connection.setRequestProperty("Cookie", cookies);
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Form fields in the order sent: task=valOtp, boxchecked=0, then the share code as
                // zipcode and the OTP as totp.
                List<AbstractMap.SimpleEntry> params = new ArrayList<>();
                params.add(new AbstractMap.SimpleEntry("task", "valOtp"));
                params.add(new AbstractMap.SimpleEntry("boxchecked", 0));
                params.add(new AbstractMap.SimpleEntry("zipcode", zipcode));
                params.add(new AbstractMap.SimpleEntry("totp", otp));

                // The body is fully written and closed before the response is read;
                // getResponseCode then waits for the reply.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.close();
                os.close();
                connection.connect();

                Log.d("QT_SDK_LOGS: ", "=======status code: "+connection.getResponseCode());
                Log.d("QT_SDK_LOGS: ", "=======status message: "+connection.getResponseMessage());
                int lengthOfFile = connection.getContentLength();
                System.out.println("File length: " + lengthOfFile);

                long total = 0;
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(f);
                // Copies in 10 KiB chunks; total counts the bytes written, which the success check
                // uses when the server sends no length.
                byte data[] = new byte[10*1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // Success is judged from the declared Content-Length; a response without that
                // header (chunked) reports -1 and is judged from the bytes written.
                if(lengthOfFile > 0 || total > 0) {
                    Log.d("--->lengthOfFile", lengthOfFile + "");
                    (Objects.requireNonNull(getActivity())).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isXmlFileDownloaded = true;
                            // Called through xmlEventListener, which is this fragment, so the
                            // upload starts on the UI thread with the share code read from the
                            // page.
                            xmlEventListener.onXmlDownloadFinished(zipcode, qtEnvironment);
                            if (llWebViewLoader.getVisibility() == View.GONE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 22: " + llWebViewLoader.getVisibility());
                            }
                        }

                    });
                } else {
                    (Objects.requireNonNull(getActivity())).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Zero declared length and no bytes written reports ZOOP_015.
                            if (llWebViewLoader.getVisibility() == View.GONE) {
                                llWebViewLoader.setVisibility(View.VISIBLE);
                                Log.i("QT_SDK_LOGS: ", "loader 23: " + llWebViewLoader.getVisibility());
                            }
                            Log.e("QT_SDK_LOGS: ", "Error Downloading xml on phone as file length is below expected");
                            downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_015\",\n\"sdk_response\":\"Error downloading xml on phone.\"}");
                        }
                    });
                }

            } else  {
                (Objects.requireNonNull(getActivity())).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Error downloading xml on your phone.", Toast.LENGTH_LONG).show();
                        Log.e("QT_SDK_LOGS: ", "Error Downloading xml on phone as no storage directory was found");
                        downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_016\",\n\"sdk_response\":\"Error Downloading xml on phone; no storage directory was found\"}");
                    }
                });

            }
        } catch (final Exception e) {
            // Any exception from the steps above, such as I/O errors or timeouts, is reported to
            // Sentry with its stack trace and passed to the host as ZOOP_017.
            Sentry.capture("ZOOP_017- "+ e.getMessage() + " -- stack\n " + Log.getStackTraceString(e));

            (Objects.requireNonNull(getActivity())).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Download Error: ", Log.getStackTraceString(e));
                    downloadXmlListener.onDownloadError("{\"error_code\":\"ZOOP_017\",\n\"sdk_response\":\"download zip failed; " + e.getMessage() + "\"}");
                }
            });


        }
    }

    /**
     * Delegates to setMaxLimitEditText.
     */
    private void editTextMaxLength(int maxLength) {
        setMaxLimitEditText(maxLength);
    }

    /**
     * Ends the flow: sets the activity result code to resultType, 200 or 400 in the calls above,
     * with the response under ZOOP_RESULT and the request type OFFLINE_AADHAAR, then finishes the
     * activity.
     */
    public void qtSendResponseToUser(String response, int resultType) {
        Log.d("QT_SDK_LOGS: ", "sending data: " + resultType);
        Intent BackIntent = new Intent();
        BackIntent.putExtra("ZOOP_RESULT", response);
        BackIntent.putExtra("zoop_request_type", "OFFLINE_AADHAAR");
        (Objects.requireNonNull(getActivity())).setResult(resultType, BackIntent);
        getActivity().finish();
    }

    /**
     * Builds a URL-encoded form body, with keys and values UTF-8 encoded and pairs joined by &.
     * Example: the four fields in downloadZip with share code 1234 and OTP 123456 give
     * task=valOtp&boxchecked=0&zipcode=1234&totp=123456. A null value throws NullPointerException
     * from toString.
     */
    private String getQuery(List<AbstractMap.SimpleEntry> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (AbstractMap.SimpleEntry pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.getKey().toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Shows a short toast with a fixed message about the Aadhaar number length.
     */
    private void getToast(String errorMessage) {
        Toast.makeText(getContext(), "Aadhaar Number cannot be more than 12 digits", Toast.LENGTH_SHORT).show();
    }
}
