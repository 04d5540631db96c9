/*
 * Static helpers: a check for strings made only of digits, and a check whether the package named
 * in FACEBOOK_PACKAGE is installed on the device.
 */
package com.brinedor.adcommon;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    /**
     * True for a non-empty string of decimal digits only.
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }

    public static boolean isFaceBookInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch turns that into false.
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
