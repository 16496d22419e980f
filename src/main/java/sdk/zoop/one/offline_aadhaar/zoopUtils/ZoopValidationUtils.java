/*
 * File and JSON helpers for the submit step. getXmlfile finds the downloaded file for a
 * transaction, encodeFileToBase64Binary reads it whole into Base64 text, and reqJson puts that
 * text together with the share code, email and mobile into the gateway's request body. readFully
 * is also used by ApiResultController to drain response streams.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZoopValidationUtils {

    private ZoopValidationUtils() {
    }

    /*   The newest file that downloadZip saved under <external files>/Download/<transaction id>/   */
    public static File getXmlfile(Activity activity, String transactionId) {
        // listFiles gives null when the transaction folder does not exist or is not a folder. The
        // method then returns null instead of throwing.
        File[] files = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), transactionId).listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Folders are skipped. The comparison is strictly newer, so on equal times the
                // file listed first is kept.
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    public static String encodeFileToBase64Binary(File file) {
        try (InputStream input = new FileInputStream(file)) {
            // The whole file is held in memory, first as bytes and then as text. Base64.DEFAULT
            // wraps the output into lines and pads the end.
            return Base64.encodeToString(readFully(input), Base64.DEFAULT);
        } catch (IOException e) {
            Log.e("QT_SDK_LOGS: ", "reading xml file failed: " + e.getLocalizedMessage());
            // A read failure is logged and turned into an empty string, so no exception reaches
            // the caller.
            return "";
        }
    }

    /*   All the bytes left in the stream, in 10 KiB reads; the caller closes it   */
    public static byte[] readFully(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[10 * 1024];
        int count;
        // The loop ends only when read reports the end of the stream, so a slow stream is read
        // until it closes.
        while ((count = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /*   The gateway's request body for one offline e-KYC file   */
    public static JSONObject reqJson(String base64File, String shareCode, String email, String mobile) {
        JSONObject request = new JSONObject();
        // On Android, putting a null value removes the key, so a missing email or mobile is left
        // out of the body entirely.
        try {
            request.put("xml_file", base64File);
            request.put("share_code", shareCode);
            request.put("email", email);
            request.put("mobile", mobile);
        } catch (JSONException e) {
            Log.e("QT_SDK_LOGS: ", e.getLocalizedMessage());
        }
        return request;
    }
}
