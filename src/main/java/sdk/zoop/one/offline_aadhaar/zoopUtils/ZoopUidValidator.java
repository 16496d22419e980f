/*
 * Tests a string of digits with the Verhoeff scheme, reading it from the rightmost digit, and
 * passes it only when the running check ends at zero.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

/*   Verhoeff check digit test; an Aadhaar number or VID ends with its check digit   */
public final class ZoopUidValidator {

    /**
     * This table combines the running check with a permuted digit. The next table picks each
     * digit's substitute by its position from the right.
     */
    private static final int[][] MULTIPLICATION = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 2, 3, 4, 0, 6, 7, 8, 9, 5},
            {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
            {3, 4, 0, 1, 2, 8, 9, 5, 6, 7},
            {4, 0, 1, 2, 3, 9, 5, 6, 7, 8},
            {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
            {6, 5, 9, 8, 7, 1, 0, 4, 3, 2},
            {7, 6, 5, 9, 8, 2, 1, 0, 4, 3},
            {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
            {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};

    private static final int[][] PERMUTATION = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {1, 5, 7, 6, 2, 8, 3, 0, 9, 4},
            {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
            {8, 9, 1, 6, 0, 4, 3, 5, 2, 7},
            {9, 4, 5, 3, 1, 2, 6, 8, 7, 0},
            {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
            {2, 7, 9, 3, 8, 0, 6, 4, 1, 5},
            {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    private ZoopUidValidator() {
    }

    public static boolean validateVerhoeff(String number) {
        int check = 0;
        for (int i = 0; i < number.length(); i++) {
            // Counting from the right makes the check digit position 0. Any character that
            // Character.digit rejects fails at once. Note that it also accepts non-ASCII decimal
            // digits.
            int digit = Character.digit(number.charAt(number.length() - 1 - i), 10);
            if (digit < 0) {
                return false;
            }
            // The permutation row repeats every 8 positions, so a 16-digit VID reuses the rows in
            // the same order twice.
            check = MULTIPLICATION[check][PERMUTATION[i % 8][digit]];
        }
        // An empty string never enters the loop and so passes. The tests show that 234123412346
        // passes while 234123412345, which differs only in the check digit, fails.
        return check == 0;
    }
}
