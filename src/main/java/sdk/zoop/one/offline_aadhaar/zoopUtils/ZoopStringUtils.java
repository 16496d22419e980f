/*
 * A single null-safe test that is true only for a string of at least one character. Whitespace
 * counts as a character.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

public final class ZoopStringUtils {

    private ZoopStringUtils() {
    }

    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
