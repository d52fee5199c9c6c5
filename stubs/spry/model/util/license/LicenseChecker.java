/*
 * Stand-in for the maker's licence library, which no registry serves. It keeps the licence check
 * in force: no serial number is ever valid, so FileTask will not run from its main.
 */
package spry.model.util.license;

import java.math.BigInteger;
import java.util.Set;
import java.util.prefs.Preferences;

public class LicenseChecker {

    private static final Preferences prefs = Preferences.userNodeForPackage(LicenseChecker.class);

    /**
     * Always refuses, whatever the number, keys or other arguments.
     */
    public static boolean VerifyValidSerialNumber(BigInteger serialNumber, Set<Long> keys, Object unusedA, Object unusedB) {
        return false;
    }

    public static void saveNewSerialNumber(String product, BigInteger serialNumber) {
        prefs.put(product, serialNumber.toString());
    }

    /**
     * The serial number saved for the product, or null when none was saved.
     */
    public static BigInteger findSerialNumber(String product, boolean unused) {
        String saved = prefs.get(product, null);
        return saved == null ? null : new BigInteger(saved);
    }
}
