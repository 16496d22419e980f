/*
 * Turns a file into a content URI through androidx FileProvider under one fixed authority. The
 * file must lie under a root that the provider declares, or getUriForFile throws.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ZoopCameraUtils {

    /*   Declared with this authority in the SDK's manifest   */
    private static final String AUTHORITY = "sdk.zoop.one.offline_aadhaar.provider";

    private ZoopCameraUtils() {
    }

    public static Uri getOutputMediaFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
